/*
 * Loads recent posts from one Twitter account through twitter4j and lists them; tapping a row
 * opens the first link found in its text. A usage statistic is also recorded in the background
 * when the view is created. The obtenerTweets task shows a progress dialog, fetches the timeline
 * on a worker thread and keeps only posts without '@'. It then binds them with SpecialAdapter, or
 * shows an error dialog when errorConexion is set. onPause cancels an unfinished load and the
 * statistic task, and onResume restarts a cancelled load with a new task.
 */
package com.jalvitro.movirosario.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.SpecialAdapter;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.jalvitro.movirosario.utils.GuardaEstadistica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.util.TimeSpanConverter;

public class NoticiasTwitter extends Fragment {

    View view;
    ListView listview;
    ArrayList<HashMap<String, String>> arraylist;
    ProgressDialog mProgressDialog;
    /**
     * Set to 0 before each fetch and to 1 when anything inside the fetch throws; onPostExecute
     * reads it on the UI thread.
     */
    int errorConexion;
    private obtenerTweets obtenerTweetsAsync = null;
    private guardarEstadistica guardarEstadisticaAsync = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.noticias_twitter, container, false);
        listview = (ListView) view.findViewById(R.id.listview);

        try {
            guardarEstadisticaAsync = new guardarEstadistica();
            guardarEstadisticaAsync.execute();
        }catch (Exception e){}

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The row's descripcion view holds the post text, which the adapter binds from the
                // tweet key.
                TextView tweet = (TextView) view.findViewById(R.id.descripcion);
                String tweetStr = tweet.getText().toString();
                // url stays null when no link matches; the check below then skips opening it.
                String url = null;

                List<String> myUrls = extractUrls(tweetStr);
                // Only the first extracted link is used; the loop stops after one item.
                for(String myUrl : myUrls) {
                    url = myUrl;
                    break;
                }

                // Both checks must pass, so a post whose only links use another accepted scheme,
                // and whose text never contains "http", is not opened.
                if (tweetStr.contains("http") && url != null){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

            }

        });

        obtenerTweetsAsync = new obtenerTweets();
        obtenerTweetsAsync.execute();

        return view;
    }

    public void onBackPressed() {
        if(obtenerTweetsAsync != null) obtenerTweetsAsync.cancel(true);
        if(guardarEstadisticaAsync != null) guardarEstadisticaAsync.cancel(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed together with the cancel because onPostExecute, which normally
        // dismisses it, does not run for a cancelled task.
        if(obtenerTweetsAsync != null && obtenerTweetsAsync.getStatus() != AsyncTask.Status.FINISHED){
            obtenerTweetsAsync.cancel(true);
            mProgressDialog.dismiss();
        }
        if(guardarEstadisticaAsync != null) guardarEstadisticaAsync.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only when onPause stopped an unfinished load; a fresh task is needed since an
        // AsyncTask runs once.
        if(obtenerTweetsAsync != null && obtenerTweetsAsync.isCancelled()){
            obtenerTweetsAsync = new obtenerTweets();
            obtenerTweetsAsync.execute();
        }
    }

    /**
     * Shows a DialogMessage built from the given title and message through the activity's support
     * fragment manager.
     */
    private void Dialog(String titulo, String mensaje) {
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", mensaje);

        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }
    
    private class obtenerTweets extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before the fetch starts; onPostExecute or onPause dismisses
            // it.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("Twitter Movilidad Rosario");
            mProgressDialog.setMessage("Cargando novedades...");
            mProgressDialog.setIcon(R.drawable.icono1);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {


            errorConexion = 0;
            try {
                arraylist = new ArrayList<HashMap<String, String>>();

                // setThreadPolicy affects only the current thread, here the worker thread running
                // this task.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                // The four OAuth values set on this builder configure the client that
                // TwitterFactory creates below.
                ConfigurationBuilder cb = new ConfigurationBuilder();
                cb.setOAuthConsumerKey("YOUR_CONSUMER_KEY");
                cb.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");
                cb.setOAuthAccessToken("YOUR_ACCESS_TOKEN");
                cb.setOAuthAccessTokenSecret("YOUR_ACCESS_TOKEN_SECRET");

                TwitterFactory tf = new TwitterFactory(cb.build());
                Twitter twitter = tf.getInstance();

                List<twitter4j.Status> tweets = null;
                try{
                    // If this throws TwitterException, tweets stays null; the size() call below
                    // then throws, and the outer catch marks the load as failed.
                    tweets = twitter.getUserTimeline("CIOR_Rosario");

                } catch (TwitterException te){
                }

                for (int i = 0; i < tweets.size(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    twitter4j.Status tweet = tweets.get(i);
                    // TimeSpanConverter turns the creation date into a relative time string for
                    // the title, which reads "author name - time".
                    TimeSpanConverter converter = new TimeSpanConverter();
                    map.put("tweet", tweet.getText());
                    map.put("titulo", tweet.getUser().getName() + " - " + converter.toTimeSpanString(tweet.getCreatedAt()));
                    // The map is built for every post, but any post whose text contains '@' is
                    // left out of the list.
                    if (!tweet.getText().contains("@")) arraylist.add(map);
                }

            } catch (Exception e) {
                errorConexion = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (errorConexion == 0){
                // Only titulo and tweet are bound; the post text lands in the descripcion view
                // that the click handler reads back.
                SpecialAdapter adapter = new SpecialAdapter(getActivity(), arraylist,
                        R.layout.noticias_item1, new String[] { "titulo", "tweet" },
                        new int[] { R.id.titulo, R.id.descripcion });

                listview.setAdapter(adapter);
                mProgressDialog.dismiss();
            }
            else {
                mProgressDialog.dismiss();
                Dialog("Noticias", "No se pudo contactar con el servidor. Verifique su conexi\u00f3n a internet");
            }
        }
    }

    /**
     * Returns every match in input order, or an empty list when there is none. The pattern accepts
     * http, https, ftp, gopher, telnet or file in any letter case, then a colon, one or more "//"
     * or backslash separators and a run of link characters. A space is not among those characters,
     * so a link followed by a space is cut off before the space.
     */
    public static List<String> extractUrls(String input)
    {
        List<String> result = new ArrayList<String>();

        Pattern p = Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)",Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find())
        {
            result.add(input.substring(m.start(0),m.end(0)));
        }

        return result;
    }
    /**
     * doInBackground calls GuardaEstadistica.insertarEstadistica with a fixed code on a worker
     * thread and returns null; the pre- and post-execute callbacks do nothing.
     */
    private class guardarEstadistica extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            GuardaEstadistica.insertarEstadistica("12");
            return null;
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
        }

        @Override
        protected void onCancelled() {
            guardarEstadisticaAsync.cancel(true);
        }
    }
}
