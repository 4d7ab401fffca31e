/*
 * Accessible main menu screen: each button opens one accessible feature screen, and a speech
 * button lets the user ask a spoken question instead. The recognizer result comes back in
 * onActivityResult, which sends the query by keyword to one of four branches: arrival time, card
 * balance, route planning, or starting a trip. For arrival queries it matches a line, one or two
 * streets and an intersection against the local DataBase, and buscarIntersecciones then finds the
 * stops. When two stops are found, a second recognition round asks for "ida" or "vuelta", and the
 * resMutiplesParadas field tells the two rounds apart. Route and point-of-interest results are
 * left in public static fields and flags before the next screen starts, and a background task
 * records a usage statistic when the menu is created.
 */
package com.jalvitro.movirosario.accesibilidad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.utils.GuardaEstadistica;
import com.jalvitro.movirosario.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one spoken query. The same activity instance keeps the line, streets,
 * intersection and stop list between the first recognition and the follow-up "ida"/"vuelta"
 * recognition, so these fields must stay valid across both rounds.
 */
public class Acc_Menu extends Activity {

    /**
     * Both the first prompt and the follow-up prompt use this request code, so onActivityResult
     * cannot tell them apart by code. It uses resMutiplesParadas for that.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;


    private CheckBox checkAccesibilidad;

    private TextView txtSpeechInput;

    private TextView txtRegistrar;

    /**
     * Counts buscarIntersecciones calls for the current query. After the fourth call the search
     * stops, and the counter goes back to 0 when a new query starts or the limit is passed.
     */
    private int contBusqueda;

    /**
     * Local database created in onCreate. It is the only source of lines, streets, intersections,
     * stops, trip lines and points of interest used here.
     */
    private DataBase db;


    /**
     * Matched line name in upper case. It is reset to "" at the start of every normal query, and
     * an empty value means no line was heard.
     */
    String resLinea;
    /**
     * Up to two street names heard in the query. Slot 0 takes the first match and slot 1 any later
     * one, and both are null when nothing matched.
     */
    String[] resCalle;
    /**
     * Intersection found by buscarIntersecciones. It stays null until a match is found and is set
     * back to null before each new arrival search.
     */
    String resInterseccion;

    /**
     * Stop number: the text before " > " in the chosen arrayParadas entry.
     */
    String nroParada;
    /**
     * lineaTemp is the line name in the case the database expects and is the key for every
     * database query about that line. calleParada is the street that produced the stops.
     */
    String lineaTemp, calleParada;

    /**
     * Stops from the last search, each written as "parada > destino". It is cleared before each
     * stop lookup.
     */
    ArrayList<String> arrayParadas = new ArrayList<String>();
    /**
     * When true, the next speech result is read as an "ida"/"vuelta" answer rather than a new
     * query. It is set back to false after that answer is handled, whatever the outcome.
     */
    boolean resMutiplesParadas = false;

    /**
     * Replaced by a new engine on every TTS call.
     */
    public static TextToSpeech tts;

    /**
     * Origin and destination streets taken from a spoken route query. They are public static so
     * they can be read outside this activity instance.
     */
    public static String calleOrigen;
    public static String interseccionOrigen;

    public static String calleDestino;
    public static String interseccionDestino;

    /**
     * Set to true only when a route query gives no "DESDE" part and a location provider is on.
     * This class never sets it to false.
     */
    public static  boolean flagOrigenPorGPS;
    /**
     * Name, coordinates and position of a matched point of interest. A latitude of 0 counts as "no
     * point found" in the route branch.
     */
    public static String destinoPuntoInteres;
    public static double longitudPuntoInteres;
    public static double latitudPuntoInteres;
    public static int puntoInteresPosicion;
    public String puntoInteres;

    /**
     * flagAudioComoLlego is true when a route query came from speech and false when it came from
     * the route button. flagAudioTrayecto is set when a trip is started by voice.
     */
    public static boolean flagAudioCuantoTengo = false;
    public static boolean flagAudioComoLlego = false;
    public static boolean flagAudioTrayecto = false;


    /**
     * Used only by the trip branch to check that the GPS provider is enabled.
     */
    LocationManager mlocManager = null;

    private guardarEstadistica guardarEstadisticaAsync = null;



    /**
     * The theme must be chosen before setContentView, or the layout inflates with the default
     * theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference defaults to false, so the dark Holo theme is used until the user turns
        // the light theme on.
        boolean useThemeLight = pref.getBoolean("useThemeLight", false);

        if (useThemeLight){
            setTheme(android.R.style.Theme_Holo_Light);

        }else{
            setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.acc_menu);

        Utils.getPermissions(this, this);


        Button btnAyudaModoPorVoz = (Button) findViewById(R.id.btnAyudaModoPorVoz);

        Button btnModoPorVoz = (Button) findViewById(R.id.btnModoPorVoz);

        Button btnDondeEstoy =(Button) findViewById(R.id.btnDondeEstoy);

        Button btnCuandoLLega = (Button) findViewById(R.id.btnCuandoLLega);

        Button btnCuantoTengo = (Button) findViewById(R.id.btnCuantoTengo);

        Button btnPuntosRecarga = (Button) findViewById(R.id.btnPuntosRecarga);

        Button btnRecorridos = (Button) findViewById(R.id.btnRecorridos);

        Button btnCortes = (Button) findViewById(R.id.btnCortes);

        Button btnBicis = (Button) findViewById(R.id.btnBicis);

        Button btnMedido = (Button) findViewById(R.id.btnMedido);

        Button btnTaxis = (Button) findViewById(R.id.btnTaxis);

        Button btnNoticias = (Button) findViewById(R.id.btnNoticias);

        Button btnConfig = (Button) findViewById(R.id.btnConfig);

        Button btnComoLlego = (Button) findViewById(R.id.btnComoLlego);

        Button btnTrayecto = (Button) findViewById(R.id.btnTrayecto);

        Button btnSalirModo = (Button) findViewById(R.id.btnSalirModo);



        // Location service handle used later by the trip branch.
        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        db = new DataBase(getApplicationContext());

        try {
            String reinicio = getIntent().getStringExtra("reinicio");

            // Without a "reinicio" extra, getStringExtra returns null and equals throws; the empty
            // catch makes that a no-op. With it, the task restarts so no screen keeps the old theme.
            if(reinicio.equals("OK")){
                startActivity(Intent.makeRestartActivityTask(getIntent().getComponent()));
            }
        } catch (Exception e) {
        }

        // Sends one statistics record per menu creation on a background thread. Any exception is
        // ignored so the menu still opens.
        try {
            guardarEstadisticaAsync = new guardarEstadistica();
            guardarEstadisticaAsync.execute();
        } catch (Exception e) {
        }


        // Each button listener below only starts its own accessible screen with no extras. The
        // exceptions are the speech button, which opens the recognizer, and the exit button, which
        // asks for confirmation.
        btnAyudaModoPorVoz.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_VozAyuda.class);
                startActivity(intent);

            }
        });

        // Opens the recognizer. Its answer arrives in onActivityResult with REQ_CODE_SPEECH_INPUT.
        btnModoPorVoz.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                promptSpeechInput();

            }
        });

        btnDondeEstoy.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_DondeEstoy.class);
                startActivity(intent);

            }
        });

        btnCuandoLLega.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_CuandoLlegaOpc.class);
                startActivity(intent);

            }
        });

        btnCuantoTengo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_CuantoTengoIngreso.class);
                startActivity(intent);

            }
        });

        btnPuntosRecarga.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_PuntosRecarga.class);
                startActivity(intent);

            }
        });

        btnRecorridos.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_RecorridosLineas.class);
                startActivity(intent);

            }
        });

        btnCortes.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_Cortes.class);
                startActivity(intent);

            }
        });

        btnBicis.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_Bicis.class);
                startActivity(intent);

            }
        });

        btnMedido.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_Parquimetros.class);
                startActivity(intent);

            }
        });

        btnTaxis.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_Taxis.class);
                startActivity(intent);

            }
        });

        btnNoticias.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_Noticias.class);
                startActivity(intent);

            }
        });

        btnConfig.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_Configuracion.class);
                startActivity(intent);

            }
        });

        btnComoLlego.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                // Cleared so that a true value left by an earlier voice route query does not carry
                // into a route started from the button.
                flagAudioComoLlego = false;
                Intent intent = new Intent(Acc_Menu.this, Acc_ComoLlegoOrigen.class);
                startActivity(intent);

            }
        });

        btnTrayecto.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                Intent intent = new Intent(Acc_Menu.this, Acc_TrayectoOpc.class);
                startActivity(intent);

            }
        });

        //Salir Modo Accesible

        btnSalirModo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                // Leaving accessible mode needs an explicit "SI". "NO" only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(Acc_Menu.this);
                builder.setTitle("Confirmar");
                builder.setMessage("¿ Está seguro que desea salir del modo accesible ? ");
                builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Acc_Menu.this);
                        SharedPreferences.Editor editor = pref.edit();
                        // commit writes the preference to disk synchronously, so the flag is
                        // already false when MainActivity starts.
                        editor.putBoolean("prefModoAccesibilidad",false);
                        editor.commit();

                        Intent intent = new Intent(Acc_Menu.this, MainActivity.class);
                        startActivity(intent);

                        // Removes this menu from the back stack, so Back from the main screen does
                        // not return to accessible mode.
                        finish();


                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

            }
        });




    }


    /**
     * Showing google speech input dialog
     * */
    private void promptSpeechInput() {
        // Opens the platform recognizer with the free-form model and the device locale. If no
        // recognizer app is installed, startActivityForResult throws ActivityNotFoundException and
        // a short toast is shown instead.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,getString(R.string.tts));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.tts_nosoportado),
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Receiving speech input
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles both recognition rounds. If the user cancels or no data comes back, nothing
        // happens and resMutiplesParadas keeps its value, so the next recognition is still read as
        // an "ida"/"vuelta" answer.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && null != data) {

                    // Follow-up round after buscarIntersecciones found more than one stop and
                    // asked the user to pick a direction.
                    if(resMutiplesParadas == true)
                    {

                        ArrayList<String> result = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                        // Only the first, highest-ranked recognition is used, and the rest are
                        // ignored.
                        String res = result.get(0).toString();
                        res  = res.toUpperCase();
                        // The recognizer often mishears "ida"; these substitutions map the common
                        // variants to "IDA". Order matters: "IR A" is replaced before "IR".
                        res = res.replace("IDEA", "IDA");
                        res = res.replace("IR A", "IDA");
                        res = res.replace("IR", "IDA");
                        // "Y A" is replaced before "YA", so "Y A" becomes "IDA" and is not first
                        // split into "Y" plus "A". For example, "YA" on its own also becomes
                        // "IDA".
                        res = res.replace("Y A", "IDA");
                        res = res.replace("YA", "IDA");


                        // The match must be exact after the substitutions, so an answer such as
                        // "IDA POR FAVOR" counts as no result.
                        if(res.equals("IDA") || res.equals("VUELTA")){
                            if(res.equals("IDA")){
                                // The part before " > " in each entry is the stop number, as
                                // built in buscarIntersecciones ("parada > destino"). Index 0 is
                                // taken as the outbound stop and index 1 as the return stop.
                                nroParada = arrayParadas.get(0).split(" > ")[0];
                            }else{
                                if(res.equals("VUELTA")){
                                    // Index 1 always exists here, because this branch runs only
                                    // after buscarIntersecciones stored more than one stop.
                                    nroParada = arrayParadas.get(1).split(" > ")[0];
                                }
                            }
                            // Same extras as the single-stop path in buscarIntersecciones: the
                            // display line from getDescLinea, the stop number, the database line
                            // name, the street and the intersection.
                            Intent intent = new Intent(this, Acc_CuandoLlegaResultado.class);
                            intent.putExtra("linea", db.getDescLinea(lineaTemp).optJSONObject(0).optString("linea"));
                            intent.putExtra("parada", nroParada);
                            intent.putExtra("lineaNombre", lineaTemp);
                            intent.putExtra("calle", calleParada);
                            intent.putExtra("interseccion", resInterseccion);
                            startActivity(intent);
                        }else {

                            TTS("Sin resultados,Vuelva a intentar");
                            // A 400 ms vibration goes with the spoken failure, so the failure is
                            // felt even if speech does not play.
                            Vibrator v = (Vibrator) this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(400);
                        }
                        resMutiplesParadas = false;
                    }else{
                        // reconocer habla
                        ArrayList<String> result = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Lower-case accents are removed before upper-casing. For example
                        // "Córdoba" becomes "CORDOBA", so it can match names stored without
                        // accents.
                        String res = result.get(0).toString();
                        res = res.replace("í","i");
                        res = res.replace("á","a");
                        res = res.replace("é","e");
                        res = res.replace("ó","o");
                        res = res.replace("ú","u");
                        res = res.toUpperCase();
                        res = res.replace("CAFERATA","CAFFERATA");

                        // Cleared on every new query so that no line or street from an earlier
                        // query can be reused.
                        resLinea = "";
                        resCalle = new String[2];

                        //Cuando llega
                        if(res.contains("CUANDO LLEGA") || res.contains("HORA") || res.contains("VIENE")) {

                            // Fixes common mishearings of line and street names, used only for
                            // arrival matching. For example "LINEA ACA" becomes "LINEA K" and
                            // "RONDA CURSOR" becomes "RONDA CUR-SUR".
                            String resMod = res;
                            resMod = resMod.replace("LINEA ACA", "LINEA K");
                            resMod = resMod.replace("YRIGOYEN", "IRIGOYEN");
                            resMod = resMod.replace("IRYGOYEN", "IRIGOYEN");
                            resMod = resMod.replace("YRYGOYEN", "IRIGOYEN");
                            resMod = resMod.replace("EDITION", "IRIGOYEN");
                            resMod = resMod.replace("RONDA EL CENTRO", "RONDA DEL CENTRO");
                            resMod = resMod.replace("RONDA CURIE SUR", "RONDA CUR-SUR");
                            resMod = resMod.replace("RONDA COOL SUR", "RONDA CUR-SUR");
                            resMod = resMod.replace("RONDA CURSOR", "RONDA CUR-SUR");

                            //Buscar Linea en consulta
                            JSONArray jLineas = new JSONArray();


                            // All line names are upper-cased so they compare with the upper-case
                            // query.
                            jLineas = db.getLineas();

                            String[] arrayLineas = new String[jLineas.length()];

                            try {

                                for (int i = 0; i < jLineas.length(); i++) {
                                    JSONObject obj = jLineas.getJSONObject(i);
                                    arrayLineas[i] = obj.getString("linea").toUpperCase();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // The first line in database order whose name occurs anywhere in the
                            // query wins. If one line name is contained in another, the one listed
                            // first is taken even when the user said the longer one.
                            for (int i = 0; i < arrayLineas.length; i++) {
                                if (resMod.contains(arrayLineas[i])) {
                                    resLinea = arrayLineas[i];
                                    break;
                                }
                            }

                            // With no line matched, both resCalle slots stay null and the query
                            // ends with the spoken failure below.
                            if (!resLinea.equals("")) {



                                // Upper-case names of these five lines are mapped back to the
                                // mixed case used in the database. Other names are used as
                                // upper-cased, which leaves number-only names unchanged.
                                lineaTemp = "";

                                lineaTemp = resLinea;

                                JSONArray jCalles = new JSONArray();

                                if(resLinea.equals("ENLACE IRIGOYEN")){
                                    lineaTemp = "Enlace Irigoyen";
                                }

                                if(resLinea.equals("RONDA CUR-SUR")){
                                    lineaTemp = "Ronda CUR-SUR";
                                }

                                if(resLinea.equals("RONDA DEL CENTRO")){
                                    lineaTemp = "Ronda del Centro";
                                }

                                if(resLinea.equals("LINEA DE LA COSTA")){
                                    lineaTemp = "Linea de la Costa";
                                }

                                if(resLinea.equals("ENLACE NOROESTE")){
                                    lineaTemp = "Enlace Noroeste";
                                }

                                //Buscar calle en consulta

                                jCalles = db.getCalles(lineaTemp);

                                // Street names are compared exactly as the database returns them,
                                // while resMod is upper case.
                                String[] arrayCalles = new String[jCalles.length()];

                                try {

                                    for (int i = 0; i < jCalles.length(); i++) {
                                        JSONObject obj = jCalles.getJSONObject(i);
                                        arrayCalles[i] = obj.getString("calle");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                int cantCalles = 0;

                                // A street matches if its full name is in the query, or if any
                                // word of it longer than three letters is. The first match fills
                                // slot 0 and each later match overwrites slot 1, so the last later
                                // match in list order is kept. For example, "SAN" has three
                                // letters and never matches on its own, while "CORDOBA" does.
                                for (int i = 0; i < arrayCalles.length; i++) {
                                    if (resMod.contains(arrayCalles[i])) {
                                        if (cantCalles == 0) {
                                            resCalle[0] = arrayCalles[i];
                                            cantCalles++;
                                        } else {
                                            resCalle[1] = arrayCalles[i];
                                        }
                                    } else {
                                        try {
                                            String[] tempCalle = arrayCalles[i].split(" ");
                                            for (int j = 0; j < tempCalle.length; j++) {
                                                if (resMod.contains(tempCalle[j])) {
                                                    if(tempCalle[j].length()>3) {
                                                        if (cantCalles == 0) {
                                                            resCalle[0] = arrayCalles[i];
                                                            cantCalles++;
                                                        } else {
                                                            resCalle[1] = arrayCalles[i];
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception E) {
                                        }
                                    }
                                }

                            }

                            // Reached both when no line was matched and when the line had no
                            // matching street.
                            if(resCalle[0] == null && resCalle[1] == null){
                                TTS("Sin resultados,Vuelva a intentar");
                            }else {
                                // cada consulta empieza una búsqueda nueva
                                contBusqueda = 0;
                                resInterseccion = null;
                                // The search starts with the first street. buscarIntersecciones
                                // falls back to the second street if the first gives no
                                // intersection.
                                buscarIntersecciones(resMod, lineaTemp, resCalle[0]);


                            }

                        }else{
                            // Balance query: the balance screen is opened directly with no extras.
                            if(res.contains("CUANTO TENGO") || res.contains("SALDO")){

                                Intent intent = new Intent(this, Acc_CuantoTengoIngreso.class);
                                startActivity(intent);

                            }else{
                                // Expected form: "... DESDE A Y B HASTA C Y D". For "COMO LLEGO
                                // DESDE CORDOBA Y ORONO HASTA SAN LUIS Y CORRIENTES", the splits
                                // give origin "CORDOBA"/"ORONO" and destination "SAN
                                // LUIS"/"CORRIENTES" after trim. A missing "HASTA" or " Y " leaves
                                // too few parts, and the index error is caught as the spoken
                                // failure.
                                if((res.contains("COMO LLEGO") || res.contains("COMO") || res.contains("LLEGAR") || res.contains("COMO VOY")) && res.contains("DESDE")){

                                    // Set before parsing, so it stays true even when parsing fails
                                    // below.
                                    flagAudioComoLlego = true;

                                    try {

                                        String[] arrayRes = res.split("DESDE");

                                        String[] arrayLimite = arrayRes[1].split("HASTA");

                                        String origen = arrayLimite[0];

                                        String destino = arrayLimite[1];

                                        String[] arrayOrigen = origen.split(" Y ");

                                        calleOrigen = arrayOrigen[0].trim();

                                        interseccionOrigen = arrayOrigen[1].trim();

                                        String[] arrayDestino = destino.split(" Y ");

                                        calleDestino = arrayDestino[0].trim();

                                        interseccionDestino = arrayDestino[1].trim();


                                        Intent intent = new Intent(this, Acc_ComoLlegoOrigen.class);
                                        startActivity(intent);

                                    } catch (Exception ex) {
                                        TTS("Sin resultados,Vuelva a intentar");
                                    }

                                }else{
                                    // A route query without "DESDE" takes its origin from the
                                    // device location, so it needs either the GPS or the network
                                    // provider to be enabled.
                                    if((res.contains("COMO LLEGO") || res.contains("COMO") || res.contains("LLEGAR") || res.contains("COMO VOY")) && !res.contains("DESDE")){



                                        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                                        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {


                                            // Shows the settings prompt and explains aloud why the
                                            // query could not run. No route state is changed here.
                                            runOnUiThread(new Runnable() {
                                                public void run() {

                                                    alertaGPSInactivo();
                                                    String ttsMensaje = "Debe activar un método de localización para ubicar el origen, o indicar desde que calles quiere realizar la consulta";
                                                    TTS(ttsMensaje);

                                                }
                                            });

                                        }else{

                                            flagAudioComoLlego = true;

                                            flagOrigenPorGPS = true;

                                            try {

                                                // The destination is the text after "HASTA". Without
                                                // "HASTA" there is no element 1, and the exception
                                                // is caught as the spoken failure.
                                                String[] arrayRes = res.split("HASTA");

                                                String destino = arrayRes[1];



                                                // A " Y " in the destination means a street
                                                // intersection. Any other text is looked up as a
                                                // point of interest.
                                                if((destino.contains(" Y "))){

                                                    String[] arrayDestino = destino.split(" Y ");

                                                    calleDestino = arrayDestino[0].trim();

                                                    interseccionDestino = arrayDestino[1].trim();

                                                    Intent intent = new Intent(this, Acc_ComoLlegoOrigen.class);
                                                    startActivity(intent);

                                                }else{



                                                    // The latitude is zeroed first, so a match left from
                                                    // an earlier query cannot count as found.
                                                    puntoInteres = destino;
                                                    latitudPuntoInteres = 0;

                                                    try {

                                                        JSONArray jLineas = db.getPuntosInteres();

                                                        for (int i = 0; i < jLineas.length(); i++) {
                                                            JSONObject obj = jLineas.getJSONObject(i);
                                                            String nombreLugar = obj.getString("lugar");
                                                            String lugar = obj.getString("lugar");
                                                            lugar = lugar.toUpperCase();

                                                            // The query is normalised again on each pass. After
                                                            // the first pass the text no longer changes, because
                                                            // no replacement brings back a pattern an earlier
                                                            // one removes.
                                                            puntoInteres = puntoInteres.replace("Í", "I");
                                                            puntoInteres = puntoInteres.replace("Á", "A");
                                                            puntoInteres = puntoInteres.replace("É", "E");
                                                            puntoInteres = puntoInteres.replace("Ó", "O");
                                                            puntoInteres = puntoInteres.replace("Ú", "U");
                                                            puntoInteres = puntoInteres.toUpperCase();
                                                            puntoInteres = puntoInteres.replace("UNIVERSIDAD", "UNIV.");
                                                            puntoInteres = puntoInteres.replace("SIBERIA", "UNIV. NACIONAL ROSARIO ");

                                                            // Place names containing ROSARIO or ALBERDI are
                                                            // compared whole. Other names lose generic words, so
                                                            // for example "PARQUE INDEPENDENCIA" becomes "
                                                            // INDEPENDENCIA", with the leading space kept. A
                                                            // query then matches if the word follows a space.
                                                            if(lugar.contains("ROSARIO") || lugar.contains("ALBERDI") ) {
                                                            }else{
                                                                lugar = lugar.replace("CLUB", "");
                                                                lugar = lugar.replace("Ó", "O");
                                                                lugar = lugar.replace("CINE", "");
                                                                lugar = lugar.replace("ESTACION", "");
                                                                lugar = lugar.replace("HOTEL", "");
                                                                lugar = lugar.replace("MUSEO", "");
                                                                lugar = lugar.replace("PARQUE", "");
                                                                lugar = lugar.replace("SHOPPING", "");
                                                                lugar = lugar.replace("TERMINAL OMNIBUS", "TERMINAL DE OMNIBUS");
                                                                lugar = lugar.replace("BALNEARIO LA FLORIDA", "LA FLORIDA");
                                                                lugar = lugar.replace("ANFITEATRO HUMBERTO DE NITO", "ANFITEATRO");
                                                            }


                                                            // Every matching place overwrites the stored
                                                            // destination, so the last match in database order
                                                            // wins. Within that place, the last coordinate row
                                                            // returned is kept.
                                                            if(puntoInteres.contains(lugar)){


                                                                try {

                                                                    JSONArray jDatos = db.getCoordenadasPuntosInteres(nombreLugar);

                                                                    for (int j = 0; j < jDatos.length(); j++){
                                                                        JSONObject obj2 = jDatos.getJSONObject(j);
                                                                        destinoPuntoInteres = obj2.getString("lugar");
                                                                        latitudPuntoInteres = obj2.getDouble("latitud");
                                                                        longitudPuntoInteres = obj2.getDouble("longitud");
                                                                    }

                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }


                                                            }

                                                        }
                                                        // Zero latitude is used as "nothing found"; it is
                                                        // cleared before the search.
                                                        if(latitudPuntoInteres == 0){
                                                            TTS("Sin resultados,Vuelva a intentar");
                                                        }else{
                                                            Intent intent = new Intent(this, Acc_ComoLlegoOrigen.class);
                                                            startActivity(intent);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                            } catch (Exception ex) {
                                                TTS("Sin resultados,Vuelva a intentar");
                                            }
                                        }
                                    }else{
                                        // Trip query: it needs the GPS provider specifically, and
                                        // a network-only location is not enough here.
                                        if(res.contains("TRAYECTO") || res.contains("INICIAR")){

                                            if ( mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {

                                                flagAudioTrayecto = true;

                                                JSONArray jLineas = new JSONArray();
                                                jLineas = db.getLineasTrayecto();

                                                // A local flag, separate from the resLinea field,
                                                // that records whether any trip line matched.
                                                boolean resLinea = false;

                                                try {

                                                    // Every line whose name appears in the query starts
                                                    // its own trip screen, so a phrase naming two lines
                                                    // starts two screens. The screen is named by a
                                                    // class-name string.
                                                    for (int i = 0; i < jLineas.length(); i++) {
                                                        JSONObject obj = jLineas.getJSONObject(i);
                                                        String lineaTrayecto = obj.getString("linea");
                                                        String lineaCod = obj.getString("id_linea");
                                                        if(res.contains(lineaTrayecto.toUpperCase())){
                                                            resLinea = true;
                                                            Intent intent = new Intent().setClassName(this, "com.jalvitro.movirosario.accesibilidad.Acc_Trayecto");
                                                            intent.putExtra("linea", lineaTrayecto);
                                                            startActivity(intent);
                                                        }

                                                    }
                                                    if(!resLinea){
                                                        TTS("Sin resultados,Vuelva a intentar");
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }else{
                                                TTS("Debe activar el GPS para poder iniciar un trayecto");
                                            }

                                        } else {
                                            // Resultado erroneo

                                            TTS("Sin resultados,Vuelva a intentar");
                                        }
                                    }
                                }
                            }
                        }
                    }



                }
                break;
            }

        }
    }

    /**
     * Looks up intersections on the given street and then the stops at the first matching
     * intersection. Queries use the lineaTemp field, and the linea parameter is only passed along.
     * When the street has no matching intersection, the method calls itself with resCalle[1], up
     * to four calls per query. Worked case: if neither street matches, calls 1 to 4 run with the
     * first street and then the second street repeatedly, and call 5 exceeds the limit, resets the
     * counter and speaks the failure.
     */
    public void buscarIntersecciones(String res, String linea, String calle){
        contBusqueda++;
        if (contBusqueda <= 4){

            //Buscar intersección en consulta
            JSONArray jInter = new JSONArray();
            jInter = db.getInterseccion( lineaTemp, calle);
            String[] arrayInter = new String[jInter.length()];
            try {
                for (int i = 0; i < jInter.length(); i++) {
                    JSONObject obj2 = jInter.getJSONObject(i);
                    arrayInter[i] = obj2.getString("interseccion");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The same rule as for streets applies: the full name, or a word longer than three
            // letters, must occur in the query. A later match overwrites an earlier one, so the
            // last in list order is kept.
            for (int i = 0; i < arrayInter.length; i++) {
                if (res.contains(arrayInter[i])) {
                    resInterseccion = arrayInter[i];
                } else {
                    try {
                        String[] tempInter = arrayInter[i].split(" ");
                        for (int j = 0; j < tempInter.length; j++) {
                            if (res.contains(tempInter[j])) {

                                if(tempInter[j].length()>3){
                                    resInterseccion = arrayInter[i];
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if(resInterseccion != null){
                // Remembers which of the two streets produced the stops, for the result screen.
                calleParada = calle;
                //Buscar paradas
                arrayParadas.clear();
                try {

                    JSONArray jParadas = db.getParadas(lineaTemp, calle, resInterseccion);

                    for(int k = 0; k < jParadas.length(); k++){
                        JSONObject obj3 = jParadas.getJSONObject(k);
                        String parada = obj3.getString("parada");
                        String destino = obj3.getString("destino");
                        // These replace the two-character texts backslash-r and backslash-n, not
                        // actual line-break characters.
                        destino = destino.replace("\\r"," ");
                        destino = destino.replace("\\n","");
                        arrayParadas.add(parada + " > " + destino);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CharSequence[] items;

                // With several stops, the user is asked for a direction. The follow-up recognizer
                // opens 3500 ms after the question is queued for speech, and the Handler posts the
                // prompt on the main thread.
                if (arrayParadas.size() > 1 ){
                    items = arrayParadas.toArray(new CharSequence[2]);

                    resMutiplesParadas = true;
                    String ttsMensaje = "Diga si el recorrido es de ida o vuelta";
                    TTS(ttsMensaje);
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {

                                    promptSpeechInput();

                                }
                            },
                            3500);


                }else if (arrayParadas.size() == 1){

                    // A single stop needs no question, so the result screen opens at once.
                    nroParada = arrayParadas.get(0).split(" > ")[0];

                    Intent intent = new Intent(this, Acc_CuandoLlegaResultado.class);
                    intent.putExtra("linea", db.getDescLinea(lineaTemp).optJSONObject(0).optString("linea"));
                    intent.putExtra("parada", nroParada);
                    intent.putExtra("lineaNombre", lineaTemp);
                    intent.putExtra("calle", calleParada);
                    intent.putExtra("interseccion", resInterseccion);
                    startActivity(intent);

                }else{
                    TTS("Sin resultados,Vuelva a intentar");
                }

            }else{
                // No intersection was found on this street, so the second street is tried if one
                // was heard.
                if(resCalle[1] != null){
                    buscarIntersecciones(res,linea, resCalle[1]);
                }else{
                    TTS("Sin resultados,Vuelva a intentar");
                }

            }

        }else{
            contBusqueda = 0;
            TTS("Sin resultados,Vuelva a intentar");
        }
    }


    /**
     * Builds a new engine for every message and speaks only once initialisation succeeds. The
     * locale is fixed to Spanish (Spain) whatever the device language. If language data is missing
     * or unsupported, nothing is said.
     */
    private void TTS(final String ttsMensaje){
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    Locale loc = new Locale("es","ES");
                    int result = tts.setLanguage(loc);
                    if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                    }
                    else{
                        tts.speak(ttsMensaje,TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
        });
    }


    /**
     * Asks whether to open location settings. setCancelable(false) means Back does not close it,
     * so the user must choose "Aceptar" or "Cancelar".
     */
    private void alertaGPSInactivo() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("No hay ningún metodo de localización activo. ¿Desea activar alguno?")
                .setCancelable(false)
                .setPositiveButton("Aceptar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();


    }


    /**
     * AsyncTask guardarEstadistica
     */
    private class guardarEstadistica extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {

            GuardaEstadistica.insertarEstadistica("15");


            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }


}
