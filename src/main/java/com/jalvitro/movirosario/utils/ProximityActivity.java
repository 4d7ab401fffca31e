/*
 * On a proximity event delivered as an Intent, plays the bundled parada.mp3 sound, vibrates,
 * speaks the reached corner in Spanish and writes it into a stop banner on entry, and may clear
 * that banner on exit. The street names from the "calle" and "interseccion" extras are first
 * expanded by reemplazarCalles, then stripped of short dotted words by removerAbreviaciones. That
 * cleanup is only for speech, and the banners show the raw names. The banners are static fields of
 * Acc_Trayecto and TrayectoMap, so those screens must have set them first. No layout is set, and
 * the activity finishes at the end of onCreate.
 */
package com.jalvitro.movirosario.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.jalvitro.movirosario.accesibilidad.Acc_Menu;
import com.jalvitro.movirosario.accesibilidad.Acc_Trayecto;
import com.jalvitro.movirosario.fragments.TrayectoMap;

import java.io.IOException;
import java.util.Locale;

public class ProximityActivity extends Activity {

    /**
     * Static, so it outlives each short-lived instance; every tts call replaces it, and onInit
     * reads the engine back through this field.
     */
    public static TextToSpeech t1;

    String notificationContent;
    String notificationTitle;
    String tickerMessage;

    final MediaPlayer mp = new MediaPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception thrown here, such as a null "calle" or a null TrayectoMap view, is
        // logged, and finish() is still called.
        try {
        // Missing extras fall back to defaults: no "entering" counts as an entry, and absent
        // coordinates become 0.0.
        boolean isEntering = getIntent().getBooleanExtra("entering", true);


        double lat = getIntent().getDoubleExtra("lat", 0.0);
        double lng = getIntent().getDoubleExtra("lng", 0.0);
        double orden = getIntent().getDoubleExtra("orden", 0.0);
        String calle = getIntent().getStringExtra("calle");
        String interseccion = getIntent().getStringExtra("interseccion");

        // For example, lat -32.95 and lng -60.65 give "-32.95,-60.65".
        String info = (Double.toString(lat)) + ","
                + (Double.toString(lng));

        if (isEntering) {

            // reset returns the player to the idle state, the only one in which setDataSource is
            // accepted.
            mp.reset();
            AssetFileDescriptor afd = null;
            try {
                // A missing asset throws IOException, which is only logged; the vibration and
                // speech still follow.
                afd = getAssets().openFd("parada.mp3");
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // prepare is synchronous, so start can follow at once, and playback then continues
                // while onCreate goes on.
                mp.prepare();
                mp.start();

            } catch (IOException e) {
                e.printStackTrace();
            }


            Vibrator vib = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(200);


            // Example: "PJE. LOPEZ" and "AV. PELLEGRINI" become "PASAJE LÓPEZ" and "AV.
            // PELLEGRINI", then "PASAJE LÓPEZ " and "PELLEGRINI ", so the spoken text is "Llegando
            // a pasaje lópez  Y pellegrini ".
            String resultCalle = reemplazarCalles(calle);
            String resultInterseccion = reemplazarCalles(interseccion);
            // Expansion must come first so that known abbreviations are spelled out; only the
            // short dotted words left after it are dropped.
            String resultCallePunto = removerAbreviaciones(resultCalle);
            String resultInterseccionPunto = removerAbreviaciones(resultInterseccion);

            tts("Llegando a " + resultCallePunto.toLowerCase() + " Y " + resultInterseccionPunto.toLowerCase());

            notificationTitle = "Proximity - Entry";
            notificationContent = "Entered the region:" + info;
            tickerMessage = "Entered the region:" + info;

            // The accessible trip's alert shows the corner as that screen's current stop. In
            // per-stop mode the map banner shows the current corner. Otherwise it announces the
            // next stop, and evitarListenerTextView is cleared before setText.
            if ("com.jalvitro.movirosario.utils.Acc_ProximityActivity".equals(getIntent().getAction())) {
                Acc_Trayecto.siguienteParada.setText("Parada actual: \n" + calle + " Y " + interseccion);
            } else if (TrayectoMap.informarCadaVariasCuadras == false) {
                TrayectoMap.siguienteParada.setText("Act: " + calle + " Y " + interseccion);
            } else {
                TrayectoMap.evitarListenerTextView = false;
                TrayectoMap.siguienteParada.setText("PRÓXIMA PARADA :\n" + calle + " Y " + interseccion);
            }
        } else {
            notificationTitle = "Proximity - Exit";
            notificationContent = "Exited the region:" + info;
            tickerMessage = "Exited the region:" + info;

            // On exit, only per-block mode clears the banner; in per-stop mode the last corner
            // stays shown, and the accessible screen is left as is.
            if (TrayectoMap.informarCadaVariasCuadras == true)
                TrayectoMap.siguienteParada.setText("");


        }

            // Called once sound and speech have been started, so the activity leaves the back
            // stack straight away.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }


}

    // Drops short words ending in a dot (leftover abbreviations)
    private String removerAbreviaciones(String resultInterseccion) {

        // Splits on runs of whitespace; leading whitespace yields an empty first word, which is
        // kept.
        String[] words = resultInterseccion.split("\\s+");
        String result = "";
        for (int i = 0; i < words.length; i++){

            String palabra = words[i];

            boolean seFinalizaConPunto = false;

            // The length counts the dot, so dotted words of up to five characters go: "AV." and
            // "AVDA." are dropped, while "CORON." is kept.
            if( palabra.endsWith(".") && palabra.length() < 6 )
                seFinalizaConPunto = true;

            // Each kept word is followed by a space, so a non-empty result ends with one.
            if(!seFinalizaConPunto)
                result+= palabra + " ";

        }
        return  result;
    }

    /**
     * Each replace is literal and case-sensitive, and it runs on the output of the one before, so
     * order matters. For example, "PTE. PERON" becomes "PRESIDENTE PERÓN" in the first block, and
     * the later "PERON" rule then finds nothing. The first block spells out abbreviations, and the
     * second adds accents to names written without them. A null argument throws
     * NullPointerException.
     */
    private String reemplazarCalles(String calle) {
        return calle.replace("PJE.","PASAJE")
                    .replace("CNEL.","CORONEL")
                    .replace("1ERA. JUNTA","PRIMERA JUNTA")
                    .replace("ABORIG. ARGENTINOS","ABORIGENES ARGENTINOS")
                    .replace("ARISTOB. DEL VALLE","ARISTOBULO DEL VALLE")
                    .replace("AUT.","AUTOPISTA")
                    .replace("C. ALDAO","CAMILO ALDAO")
                    .replace("CENTEN. R. CENTRAL","CENTENARIO ROSARIO CENTRAL")
                    .replace("CENTENARIO N.O.B.","CENTENARIO NEWELLS OLD BOYS")
                    .replace("D. ALIGHIERI","DANTE ALIGHIERI")
                    .replace("D. MENDOCINAS","DAMAS MENDOCINAS")
                    .replace("EST. DE ISRAEL","ESTADO DE ISRAEL")
                    .replace("EUDORO DIAZ.","EUDORO DIAZ")
                    .replace("F. MORE","FELIPE MORE")
                    .replace("FERN. EL CATOLICO","FERANDO EL CATOLICO")
                    .replace("GRAL. PAZ","GENERAL PAZ")
                    .replace("J. J. PASO", "JUAN JOSÉ PASO")
                    .replace("JUAN M. DE ROSAS","JUAN MANUEL DE ROSAS")
                    .replace("NTRA. SRA. ROSARIO", "NUESTRA SEÑORA DEL ROSARIO")
                    .replace("P. L. FUNES","PEDRO LINO FUNES")
                    .replace("P. ROSAS","PASCUAL ROSAS")
                    .replace("R. DARIO", "RUBEN DARÍO")
                    .replace("R. DE ESCALADA","REMEDIOS DE ESCALADA" )
                    .replace("REP. DE IRAK", "REPUBLICA DE IRAK")
                    .replace("S. DE THOMPSON", "SANCHEZ DE THOMPSON")
                    .replace("SAN FCO. SOLANO","SAN FRANCISCO SOLANO")
                    .replace("SGTO. CABRAL", "SARGENTO CABRAL")
                    .replace("M. FIERRO", "MARTIN FIERRO")
                    .replace("PTE. PERON", "PRESIDENTE PERÓN")
                    .replace("PTE. ROCA", "PRESIDENTE ROCA")
                    .replace("RUTA NAC. 9", "RUTA 9")

                    .replace("LOPEZ","LÓPEZ")
                    .replace("RIOS","RÍOS")
                    .replace("ALVAREZ","ÁLVAREZ")
                    .replace("ARIJON","ARIJÓN")
                    .replace("ASUNCION","ASUNCIÓN")
                    .replace("RODRIGUEZ","RODRÍGUEZ")
                    .replace("BAHIA BLANCA","BAHÍA BLANCA")
                    .replace("BOGOTA","BOGOTÁ")
                    .replace("BOLIVAR","BOLÍVAR")
                    .replace("COLON","COLÓN")
                    .replace("CARRE","CARRÉ")
                    .replace("CHAVEZ","CHÁVEZ")
                    .replace("DOMINGUEZ","DOMÍNGUEZ")
                    .replace("FERNANDEZ","FERNÁNDEZ")
                    .replace("CONCEPCION","CONCEPCION")
                    .replace("CONSTITUCION","CONSTITUCIÓN")
                    .replace("CONVENCION","CONVENCIÓN")
                    .replace("COPAHUE","COPÁHUE")
                    .replace("CORDOBA","CÓRDOBA")
                    .replace("COSQUIN","COSQUÍN")
                    .replace("DIAZ VELEZ","DÍAZ VELEZ")
                    .replace("EDISON","EDISON")
                    .replace("EVA PERON","EVA PERÓN")
                    .replace("F. MORE","F. MORÉ")
                    .replace("GALVEZ","GÁLVEZ")
                    .replace("GARZON","GARZÓN")
                    .replace("GENOVA","GÉNOVA")
                    .replace("HUNGRIA","HUNGRÍA")
                    .replace("JUNIN","JUNÍN")
                    .replace("MAIPU","MAIPÚ")
                    .replace("MARTIN","MARTÍN")
                    .replace("MOSCONI","MOSCONI")
                    .replace("NEUQUEN","NEUQUÉN")
                    .replace("OLIVE","OLIVÉ")
                    .replace("ORTIZ","ORTÍZ")
                    .replace("PANAMA","PANAMÁ")
                    .replace("PARANA","PARANÁ")
                    .replace("PERU","PERÚ")
                    .replace("PERON","PERÓN")
                    .replace("RIO ","RÍO ")
                    .replace("ROLDAN","ROLDÁN")
                    .replace("SANTA FE","SANTA FÉ")
                    .replace("SAN MARTIN","SAN MARTÍN")
                    .replace("SAN LUIS","SAN LUIS")
                    .replace("SEGUI","SEGUI")
                    .replace("UNION","UNIÓN")
                    .replace("TUCUMAN","TUCUMÁN")
                    .replace("RUTA NAC. 34","RUTA 34")






                ;
    }


    /**
     * The engine initialises asynchronously; the text is spoken from onInit, never from here.
     */
    private void tts(final String lineas) {
        t1 = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                if (status != android.speech.tts.TextToSpeech.ERROR) {
                    // Spain Spanish is requested; if its data is missing or unsupported, a toast
                    // asks the user to check the voice packages and nothing is spoken.
                    Locale spanish = new Locale("es", "ES");
                    int result = t1.setLanguage(spanish);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        // Spanish voice not available
                        Toast.makeText(getApplicationContext(), "Verifique la instalación de paquetes de audio", Toast.LENGTH_LONG).show();
                    } else {
                        // Speech needs either the accessibility flag on Acc_Menu or the
                        // "prefTrayectoAudio" setting, which counts as on when never stored;
                        // QUEUE_ADD appends to anything this engine is already saying.
                        if (Acc_Menu.flagAudioTrayecto)
                            t1.speak(lineas, TextToSpeech.QUEUE_ADD, null);
                        else {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ProximityActivity.this);
                            if (sharedPref.getBoolean("prefTrayectoAudio", true))
                                t1.speak(lineas, TextToSpeech.QUEUE_ADD, null);
                        }
                    }

                }
            }
        });
    }
}
