/*
 * Drives a cascade of four spinners (line, day type, direction, control point) whose choices come
 * from JSON fetched over HTTP, then scrapes the upcoming times as HTML and shows them in a dialog.
 * The field seleccion records which step last changed: loadJSON builds the request URL from it,
 * and onTaskCompleted uses it to pick the parser and the spinner to fill. The line, day-type and
 * direction listeners reset every spinner below them to its placeholder before loading new data.
 * One static progress dialog is shown before each background request and dismissed when it ends.
 * Two image buttons swap this fragment for the favourites or recent-stops fragment.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.model.HorariosDestino;
import com.jalvitro.movirosario.model.HorariosLineas;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CuandoLlegaHorarios extends Fragment {

    public static int estado;
    public static double latitudActual;
    public static double longitudActual;

    private Spinner spLinea, spTipo, spDestino, spControl;
    Button btnConsultar;
    /**
     * Values picked in the spinners, later substituted into request URLs; tipoDiaSeleccionado and
     * destinoSeleccionado hold query tokens, not the labels the user sees.
     */
    String idLineaSeleccionada,tipoDiaSeleccionado,destinoSeleccionado,idPuntoSeleccionado,txtPuntoSeleccionado;

    /**
     * Index-aligned with spLinea's items, because parseLinea puts the placeholder at index 0 just
     * as the spinner list does.
     */
    private ArrayList<HorariosLineas> arrayLineas;
    SimpleAdapter adapter;
    ArrayList<HashMap<String, String>> oslist = new ArrayList<>();
    /**
     * Step of the cascade: 0 loads lines, 2 loads directions, 3 loads control points; 1 and 4 only
     * mark that a line or a point was picked.
     */
    private int seleccion = 0;

    private String jsonURL;
    private ArrayList<String> listaLineas = new ArrayList<>();
    JSONArray recientes;
    private DataBase db,db1;

    /**
     * arrayPuntos is index-aligned with spControl's items, since parsePuntos also prepends a
     * placeholder entry.
     */
    private ArrayList<HorariosDestino> arrayDestino,arrayPuntos;
    View view;
    /**
     * Backing lists for the destination and control-point spinners, refilled in place by
     * initDestino, initControl and onTaskCompleted.
     */
    private ArrayList<String> listaDestino = new ArrayList<>();
    private ArrayList<String> listaPuntos = new ArrayList<>();

    EditText buscar;
    String linea, jsonResultado;
    int  errorConexion;
    /**
     * Placeholder labels at position 0 of each spinner; a selected item equal to one of these
     * means nothing has been chosen yet.
     */
    String txtLinea = "Línea";
    String txtTipo = "Tipo día";
    String txtDestino = "Destino";
    String txtControl = "Punto de control";

    TextView lineas;
    ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.cuandollega_horarios, container, false);

        oslist = new ArrayList<>();
        db = new DataBase(getActivity().getApplicationContext(), 1);
        db1 = new DataBase(getActivity().getApplicationContext());
        final TextView texto = (TextView) view.findViewById(R.id.texto);
        texto.setText("Horarios");

        btnConsultar = (Button) view.findViewById(R.id.btnConsultar);

        final ImageView favoritos = (ImageView) view.findViewById(R.id.favoritos);
        // Tints the icon while pressed and clears the tint once the finger moves outside the
        // icon's bounds.
        favoritos.setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    favoritos.setColorFilter(Color.argb(80, 80, 50, 90));
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    favoritos.setColorFilter(Color.argb(250, 260, 10, 50));
                }
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The touch point is view-local, so the view's left and top are added to
                    // compare it with rect, which holds the view's bounds in parent coordinates;
                    // e.g. left 40 and event x 10 test the point 50.
                    if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        favoritos.setColorFilter(Color.argb(0, 0, 0, 0));
                    }
                }
                // Puts the favourites fragment in content_frame; addToBackStack lets Back bring
                // this fragment back.
                android.support.v4.app.FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, new CuandoLlegaFavoritos());
                ft.addToBackStack(null);
                ft.commit();

                // Returning false leaves the event unconsumed, so it still reaches the view's
                // other handling.
                return false;
            }
        });

        final ImageView recientes = (ImageView) view.findViewById(R.id.recientes);
        recientes.setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    recientes.setColorFilter(Color.argb(80, 0, 50, 0));
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    recientes.setColorFilter(Color.argb(0, 0, 0, 0));
                }
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        recientes.setColorFilter(Color.argb(0, 0, 0, 0));
                    }
                }
                android.support.v4.app.FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, new CuandoLlegaRecientes());
                ft.addToBackStack(null);
                ft.commit();

                return false;
            }
        });

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        spLinea = (Spinner) view.findViewById(R.id.spLinea);
        spLinea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Choosing the placeholder clears the line id, so initTipo rebuilds the day-type
                // spinner with only its placeholder.
                if (parentView.getItemAtPosition(position).equals(txtLinea)) {
                    idLineaSeleccionada = "";
                    initControl();
                    initTipo();
                    initDestino();

                }else {
                    parentView.getItemAtPosition(position).toString();
                    // position indexes arrayLineas directly because both lists begin with the same
                    // placeholder.
                    idLineaSeleccionada = arrayLineas.get(position).getId();
                    seleccion = 1;
                    // Each lower spinner is reset before being rebuilt; with a non-empty line id
                    // initTipo now offers the three day types.
                    spTipo.setSelection(0);
                    spTipo.setAdapter(null);
                    initTipo();
                    spDestino.setSelection(0);
                    spDestino.setAdapter(null);
                    initDestino();
                    spControl.setSelection(0);
                    spControl.setAdapter(null);
                    initControl();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        // initTipo assigns spTipo from the layout, so it must run before the listener is attached;
        // initDestino and initControl do the same for their spinners.
        initTipo();

        spTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {

                if (!parentView.getItemAtPosition(position).equals(txtTipo)) {
                    spDestino.setSelection(0);
                    spDestino.setAdapter(null);
                    initDestino();

                    spControl.setSelection(0);
                    spControl.setAdapter(null);
                    initControl();

                    String selectedItem = parentView.getItemAtPosition(position).toString();
                    // Maps the visible label to the token the server expects; e.g. "Sábado" gives
                    // "MEDIO+FESTIVO". Any other label leaves the previous value.
                    if(selectedItem.equals("Día Hábil"))
                        tipoDiaSeleccionado = "NORMAL";
                    else if(selectedItem.equals("Sábado"))
                        tipoDiaSeleccionado = "MEDIO+FESTIVO";
                    else if(selectedItem.equals("Domingo y feriados"))
                        tipoDiaSeleccionado = "FESTIVO";

                    // Fetches the directions of the chosen line; onTaskCompleted then fills
                    // spDestino.
                    seleccion = 2;
                    loadJSON();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                return;
            }
        });

        initDestino();

        spDestino.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {

                if (!parentView.getItemAtPosition(position).equals(txtDestino)) {
                    parentView.getItemAtPosition(position).toString();

                    spControl.setSelection(0);
                    spControl.setAdapter(null);
                    initControl();

                    // Positions count from the placeholder at 0, so only the first two entries of
                    // the direction response map to IDA and VUELTA; other positions keep the
                    // previous direction.
                    if(position == 1)
                        destinoSeleccionado = "IDA";
                    if(position == 2)
                        destinoSeleccionado = "VUELTA";

                    // Fetches the control points for line, day and direction; the null check
                    // avoids building a URL before any line was picked.
                    seleccion = 3;
                    if (idLineaSeleccionada != null) {
                        loadJSON();
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                return;
            }
        });

        initControl();
        spControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {

                if (!parentView.getItemAtPosition(position).equals("Punto de control")) {
                    parentView.getItemAtPosition(position).toString();

                    // Stores both the point id and its description, since the times query sends
                    // both.
                    idPuntoSeleccionado = arrayPuntos.get(position).getIdpto();
                    txtPuntoSeleccionado = arrayPuntos.get(position).getDesc();

                    seleccion = 4;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                return;
            }
        });

        btnConsultar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // spLinea has no item until the line list arrives, hence the null check; the other
                // spinners always hold at least their placeholder.
                if (spLinea.getSelectedItem() == null || spLinea.getSelectedItem().toString().equals(txtLinea) || spControl.getSelectedItem().toString().equals(txtControl) || spDestino.getSelectedItem().toString().equals(txtDestino) || spTipo.getSelectedItem().toString().equals(txtTipo)){
                    Toast.makeText(view.getContext(), "Seleccionar todos los campos", Toast.LENGTH_SHORT).show();

                }
                else
                    obtenerResultados();
            }
        });

        // First request with seleccion still 0, which fetches the list of lines.
        loadJSON();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Callers set seleccion to 0, 2 or 3 first; each of these selects a URL template whose
     * {LINEA}, {DIA} and {DIRECCION} tokens are replaced by the current selections.
     */
    private void loadJSON() {
        if (seleccion == 0) {
            jsonURL = "http://203.0.113.10/movirosario/lineas.json";
        }
        if (seleccion == 2) {
            jsonURL = "http://www.etr.gov.ar/includes/chtupV2/ajax/getSentidoLinea.php?idlinea={LINEA}".replace("{LINEA}",idLineaSeleccionada);
        }
        if (seleccion == 3) {
            jsonURL = "http://www.etr.gov.ar/includes/chtupV2/ajax/getPtosLinea.php?idlinea={LINEA}&temporada=INVIERNO+16&dia={DIA}&direccion={DIRECCION}".replace("{LINEA}",idLineaSeleccionada).replace("{DIA}",tipoDiaSeleccionado).replace("{DIRECCION}",destinoSeleccionado);
        }
        // Shown on the UI thread before the request; onTaskCompleted dismisses it.
        showSimpleProgressDialog(getActivity(), "Espere", "Cargando datos...", false);

        // The download runs on a background thread; onPostExecute hands the text back on the UI
        // thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                StringBuilder result = new StringBuilder();
                URL url = null;
                HttpURLConnection urlConnection = null;

                try {
                    url = new URL(jsonURL);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 10 seconds, raising an IOException
                    // caught below.
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                    int read;
                    char[] buff = new char[1024];
                    // Reads in 1024-char chunks until end of stream.
                    while ((read = in.read(buff)) != -1) {
                        result.append(buff, 0, read);
                    }
                } catch (IOException e) {
                } finally {
                    // Disconnecting in finally releases the connection on success and on failure
                    // alike.
                    if (urlConnection != null){
                        urlConnection.disconnect();
                    }
                }

                return  result.toString();
            }

            @Override
            protected void onPostExecute(String json) {
                onTaskCompleted(json);
            }
        }.execute();
    }

    /**
     * Routing uses the value of seleccion as it stands when the response arrives, not when the
     * request was made.
     */
    public void onTaskCompleted(String json) {
        Log.d("responsejson", json.toString());
        this.removeSimpleProgressDialog();
        switch (seleccion) {
            case 0:
                if (isSuccess(json) ) {
                    listaLineas.clear();
                    // parseLinea's placeholder becomes the first spinner item, so the spLinea
                    // listener can recognise it by text.
                    arrayLineas = parseLinea(json);
                    for (int i = 0; i < arrayLineas.size(); i++) {
                        listaLineas.add(arrayLineas.get(i).getName().toString());
                    }
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listaLineas);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spLinea.setAdapter(spinnerArrayAdapter);
                }
                break;

            case 2:
                if (isSuccess(json)) {
                    listaDestino.clear();
                    // Same pattern for directions: a placeholder plus one description per response
                    // entry.
                    arrayDestino = parseDestino(json);
                    for (int i = 0; i < arrayDestino.size(); i++) {
                        listaDestino.add(arrayDestino.get(i).getDesc().toString());
                    }
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listaDestino);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spDestino.setAdapter(spinnerArrayAdapter);
                }
                break;

            case 3:
                if (isSuccess(json)) {
                    listaPuntos.clear();
                    // The list shown in spControl comes from parsePuntos, keeping arrayPuntos
                    // aligned with the spinner positions.
                    arrayPuntos = parsePuntos(json);
                    for (int i = 0; i < arrayPuntos.size(); i++) {
                        listaPuntos.add(arrayPuntos.get(i).getDesc().toString());
                    }
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listaPuntos);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spControl.setAdapter(spinnerArrayAdapter);
                }
                break;

            case 4:
                if (isSuccess(json) ) {
                }
                break;
        }

    }

    /**
     * Expects a JSON array of objects with id and name, e.g. [{"id":"5","name":"A"}] gives the
     * placeholder (id "0") followed by A (id "5"). On malformed input the entries read before the
     * error are returned.
     */
    public ArrayList<HorariosLineas> parseLinea(String jsonLine) {
        JSONArray jsonArr = null;
        ArrayList<HorariosLineas> linea = new ArrayList<HorariosLineas>();

        try {

            jsonArr = new JSONArray(jsonLine);
            HorariosLineas todasLineas = new HorariosLineas();
            todasLineas.setName(txtLinea);
            todasLineas.setId("0");
            linea.add(todasLineas);

            for (int i = 0; i < jsonArr.length(); i++) {
                HorariosLineas lineas = new HorariosLineas();
                JSONObject jsonObj = jsonArr.getJSONObject(i);

                lineas.setId(jsonObj.getString("id"));
                lineas.setName(jsonObj.getString("name"));
                linea.add(lineas);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return linea;
    }

    /**
     * Expects a JSON array of objects with idpto and desc, returned after a placeholder whose
     * idpto is "0".
     */
    public ArrayList<HorariosDestino> parseDestino(String jsonDestino) {
        JSONArray jsonArr= null;
        ArrayList<HorariosDestino> destino = new ArrayList<HorariosDestino>();

        try {
            jsonArr = new JSONArray(jsonDestino);
            HorariosDestino todosDestinos = new HorariosDestino();
            todosDestinos.setIdpto("0");
            todosDestinos.setDesc(txtDestino);
            destino.add(todosDestinos);

            for (int i = 0; i < jsonArr.length(); i++) {
                HorariosDestino destinos = new HorariosDestino();
                JSONObject jsonObj = jsonArr.getJSONObject(i);

                destinos.setIdpto(jsonObj.getString("idpto"));
                destinos.setDesc(jsonObj.getString("desc"));
                destino.add(destinos);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return destino;
    }

    /**
     * Expects a JSON object whose members are named "0", "1" and so on, each holding idpto and
     * desc; the result keeps key order after the placeholder.
     */
    public ArrayList<HorariosDestino> parsePuntos(String jsonPuntos) {
        JSONObject jsonObj = null;
        ArrayList<HorariosDestino> puntos = new ArrayList<HorariosDestino>();
        try {
            jsonObj = new JSONObject(jsonPuntos);
            HorariosDestino todosPuntos = new HorariosDestino();
            todosPuntos.setIdpto("0");
            todosPuntos.setDesc(txtControl);
            puntos.add(todosPuntos);

            // points are keyed by their index; missing keys are skipped
            for (int i = 0; i < 50; i++) {

                HorariosDestino punto = new HorariosDestino();
                try {
                    // A point is added only when its key exists and both fields read; any
                    // exception skips that key alone.
                    JSONObject jsonObj2 = jsonObj.getJSONObject(String.valueOf(i));
                    punto.setIdpto(jsonObj2.getString("idpto"));
                    punto.setDesc(jsonObj2.getString("desc"));
                    puntos.add(punto);
                } catch (Exception e) {
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return puntos;
    }

    /**
     * Treats any text containing a brace as a usable reply; the empty string from a failed
     * download returns false.
     */
    public boolean isSuccess(String jsonResultado) {
        if (jsonResultado.contains("{"))
            return true;
        return false;
    }

    /**
     * The field is cleared only when the dialog was showing; a hidden one stays and is shown again
     * by showSimpleProgressDialog.
     */
    public static void removeSimpleProgressDialog() {
        try {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();

        } catch (RuntimeException re) {
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so every instance of this fragment shares one dialog.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * Creates the dialog once through ProgressDialog.show, which also displays it, and re-shows an
     * existing one if hidden. Exceptions are printed rather than thrown, so a failed dialog never
     * stops the request.
     */
    public static void showSimpleProgressDialog(Context context, String title,
                                                String msg, boolean isCancelable) {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(context, title, msg);
                mProgressDialog.setCancelable(isCancelable);
            }

            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        } catch (RuntimeException re) {
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the upcoming times for the four selections as HTML and lists each paragraph's text
     * in a dialog; resultados is filled on the background thread and read in onPostExecute.
     */
    private void obtenerResultados() {
        final ArrayList<String> resultados = new ArrayList<String>();

        showSimpleProgressDialog(getActivity(), "Espere", "Cargando datos...",
                false);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Document doc = null;

                // Builds the query from the line, day, direction, point id and the point's
                // description text.
                String urls = "http://www.etr.gov.ar/includes/chtupV2/ajax/getHorariosNow.php?idlinea={LINEA}&tipo={DIA}&temporada=INVIERNO+16&sentido={DIRECCION}&punto={PUNTO}&txtpto={TXTPUNTO}";
                urls = urls.replace("{LINEA}",idLineaSeleccionada).replace("{DIA}",tipoDiaSeleccionado).replace("{DIRECCION}",destinoSeleccionado).replace("{PUNTO}",idPuntoSeleccionado).replace("{TXTPUNTO}",txtPuntoSeleccionado);

                try {
                    // Uri.encode leaves the listed characters as they are, so the URL structure (:
                    // / ? & =) survives and only spaces, accented letters and similar are
                    // percent-encoded; a space becomes %20, and since % is allowed, existing
                    // escapes are not encoded twice.
                    doc = Jsoup.connect(Uri.encode(urls,"@#&=*+-_.,:!?()/~'%")).get();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A failed request leaves resultados empty, and the dialog still opens with an
                // empty list.
                if (doc == null) {
                    return null;
                }

                Elements links = doc.getElementsByTag("p");

                for (Element link : links) {

                    // getElementsByTag on an element includes that element, so links2 holds this
                    // paragraph and any nested ones; its HTML text has p tags and double quotes
                    // stripped.
                    Elements links2 = link.getElementsByTag("p");
                    String linea = links2.toString().replace("<p>", "").replace("</p>", "").replace("\"","");

                    resultados.add(linea);

                }
                // The first paragraph is dropped, so it never appears in the list.
                if (!resultados.isEmpty()) {
                    resultados.remove(0);
                }
                // The results travel through the captured resultados list, not through the return
                // value.
                return null;
            }

            @Override
            protected void onPostExecute(String file_url) {
                removeSimpleProgressDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Próximos horarios");
                ListView lv = new ListView(getActivity());
                // Shows the collected lines in a plain list inside the dialog body.
                lv.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, resultados));

                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

                builder.setView(lv);
                AlertDialog dialog = builder.create();
                dialog.show();

            }

        }.execute();
    }

    public void obtenerResultados1() {
    }

    /**
     * Offers only the placeholder until a non-empty line id is set, then the three day types after
     * it.
     */
    public void initTipo() {
        spTipo = (Spinner) view.findViewById(R.id.spTipo);

        String[] itemsSpinner = new String[] { txtTipo };

        if (idLineaSeleccionada != null) {
            if (!idLineaSeleccionada.equals("")) {
                itemsSpinner = new String[]{txtTipo, "Día Hábil", "Sábado", "Domingo y feriados"};
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemsSpinner);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTipo.setAdapter(spinnerArrayAdapter);

    }

    /**
     * Clears and refills the shared listaDestino, leaving only the placeholder.
     */
    public void initDestino() {
        listaDestino.clear();
        spDestino = (Spinner) view.findViewById(R.id.spDestino);
        listaDestino.add(txtDestino);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listaDestino);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDestino.setAdapter(spinnerArrayAdapter);
    }
    /**
     * Same reset for the control points, leaving only the placeholder.
     */
    public void initControl() {
        listaPuntos.clear();
        spControl = (Spinner) view.findViewById(R.id.spControl);
        listaPuntos.add(txtControl);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listaPuntos);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spControl.setAdapter(spinnerArrayAdapter);
    }

    public void onBackPressed() {
    }

}
