/*
 * Drives the when-does-it-arrive screens under Robolectric and compares the arrival rows with what
 * SWParadas.proximosArribos answers at the same moment. The first test reaches a stop by line,
 * street and corner, checks the screen-reader focus, saves a favourite, opens the other lines and
 * then reopens the stop from favourites and recents. The second checks the row shown when every
 * arrival is filtered out, reached by a spoken query, and a street list whose lookup fails.
 */
package com.jalvitro.movirosario.accesibilidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.SWParadas;

@RunWith(RobolectricTestRunner.class)
public class Acc_CuandoLlegaTest {

    /** Opens the screen the activity starts next and waits until its list shows rows. */
    private static <T extends Activity> T lista(Activity desde, Class<T> pantalla) {
        // Waits for at least one row, so it suits only screens expected to list something.
        T a = Accesible.abrir(pantalla, Accesible.iniciada(desde));
        Accesible.esperar(() -> !Accesible.filas(a, R.id.list).isEmpty());
        return a;
    }

    private static <T extends Activity> T boton(Activity a, int id, Class<T> pantalla) {
        // Read before the click so the intent taken afterwards is the one this click starts.
        Accesible.iniciada(a);
        a.findViewById(id).performClick();
        return lista(a, pantalla);
    }

    /** Taps the row that shows the text. */
    private static void elegir(Activity a, String texto) {
        Accesible.iniciada(a);
        ListView list = a.findViewById(R.id.list);
        // The text must match a row exactly; the assertion message lists all rows to show what was
        // there.
        int i = Accesible.filas(a, R.id.list).indexOf(texto);
        assertTrue(texto + " in " + Accesible.filas(a, R.id.list), i >= 0);
        // The row view is built from the adapter and passed with its position as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static void si() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the button run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows the result screen shows for what the stand-in answers now (same grouping as the app). */
    private static List<String> esperado(String parada, int codigo, String calles) throws Exception {
        // Same grouping as the result screen: arrivals are grouped by line and short flag in
        // first-seen order, and an adapted one gets " - (A)".
        JSONArray arribos = new JSONObject(SWParadas.proximosArribos(parada, codigo, false, System.currentTimeMillis())).getJSONArray("arribos");
        Map<String, List<String>> porBandera = new LinkedHashMap<>();
        for (int i = 0; i < arribos.length(); i++) {
            JSONObject a = arribos.getJSONObject(i);
            String arribo = a.getString("Arribo");
            // Scheduled arrivals are skipped when all their digits, joined, exceed
            // maxHoraProgramada; e.g. a text holding 10:45 is read as 1045.
            if (arribo.contains("Hora Prog") && Integer.parseInt(arribo.replaceAll("\\D+", "")) > MainActivity.maxHoraProgramada) continue;
            porBandera.computeIfAbsent(a.getString("DescripcionLinea") + " " + a.getString("DescripcionCortaBandera"), k -> new ArrayList<>())
                    .add(arribo + ("True".equals(a.getString("EsAdaptado")) ? " - (A)" : ""));
        }
        List<String> filas = new ArrayList<>();
        // Each row is key, streets, first arrival and second arrival without the adapted mark, or
        // "-" when the group has one, then key, & and stop.
        porBandera.forEach((k, v) -> filas.add(k + calles + "Llegada: " + v.get(0) + "Siguiente: " + (v.size() > 1 ? v.get(1).replace(" - (A)", "") : "-") + k + "&" + parada));
        return filas;
    }

    private static void arribos(Activity resultado, String parada, int codigo, String calles) throws Exception {
        // Expected rows are taken before and after reading the screen, and either matches, since
        // the answer depends on the current time and may change in between.
        List<String> antes = esperado(parada, codigo, calles);
        List<String> filas = Accesible.filas(resultado, R.id.list);
        assertTrue(filas.toString(), filas.equals(antes) || filas.equals(esperado(parada, codigo, calles)));
        assertEquals("Parada: " + parada, ((TextView) resultado.findViewById(R.id.texto)).getText().toString());
    }

    @Test
    public void porLineaCalleYEsquinaFavoritoRecienteYOtrasLineas() throws Exception {
        Acc_Menu menu = Accesible.arrancar();
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnCuandoLLega).performClick();
        Acc_CuandoLlegaOpc opc = Accesible.abrir(Acc_CuandoLlegaOpc.class, Accesible.iniciada(menu));
        Acc_CuandoLlegaPorLinea lineas = boton(opc, R.id.btnPorLinea, Acc_CuandoLlegaPorLinea.class);
        elegir(lineas, "1011");
        Acc_CuandoLlegaPorLineaCalle calles = lista(lineas, Acc_CuandoLlegaPorLineaCalle.class);
        elegir(calles, "SAN JUAN");
        Acc_CuandoLlegaPorLineaInters esquinas = lista(calles, Acc_CuandoLlegaPorLineaInters.class);
        elegir(esquinas, "ESPAÑA");

        // the arrivals are shown, and the list is handed to the screen reader once they are in
        Acc_CuandoLlegaResultado resultado = Accesible.abrir(Acc_CuandoLlegaResultado.class, Accesible.siguiente(esquinas));
        AccessibilityManager am = (AccessibilityManager) resultado.getSystemService(Activity.ACCESSIBILITY_SERVICE);
        // Enabling accessibility before the rows arrive lets the focus event be recorded; after
        // five idle seconds a focus event from the ListView must have been sent.
        shadowOf(am).setEnabled(true);
        Accesible.esperar(() -> !Accesible.filas(resultado, R.id.list).isEmpty());
        arribos(resultado, "4005", 1501, "SAN JUAN Y ESPAÑA");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(am).getSentAccessibilityEvents().stream().anyMatch(e ->
                e.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED && ListView.class.getName().equals(e.getClassName())));

        resultado.findViewById(R.id.btnFavrito).performClick();
        // Confirms the dialog the favourite button opens.
        si();
        Acc_CuandoLlegaOtrasLineas otras = boton(resultado, R.id.btnOtrasLineas, Acc_CuandoLlegaOtrasLineas.class);
        assertTrue(Accesible.filas(otras, R.id.list).toString(), Accesible.filas(otras, R.id.list).get(0).startsWith("101 "));

        // the favourite and the recent query reopen the same arrivals
        for (Class<? extends Activity> c : Arrays.asList(Acc_CuandoLlegaFavoritos.class, Acc_CuandoLlegaRecientes.class)) {
            Activity guardadas = boton(opc, c == Acc_CuandoLlegaFavoritos.class ? R.id.btnFavoritos : R.id.btnRecientes, c);
            assertEquals(1, Accesible.filas(guardadas, R.id.list).size());
            assertTrue(Accesible.filas(guardadas, R.id.list).get(0).startsWith("101SAN JUAN Y ESPAÑA (4005)"));
            Accesible.iniciada(guardadas);
            elegir(guardadas, Accesible.filas(guardadas, R.id.list).get(0));
            Acc_CuandoLlegaResultado otra = lista(guardadas, Acc_CuandoLlegaResultado.class);
            arribos(otra, "4005", 1501, "SAN JUAN Y ESPAÑA");
        }
    }

    @Test
    public void sinArribosPorVozYCallesQueNoLlegan() {
        // at the first stop of 102 NEGRA every bus is still scheduled, and scheduled ones are left out
        Acc_Menu menu = Accesible.arrancar();
        // With the limit at 0, any scheduled arrival whose digits are not all zero is left out.
        MainActivity.maxHoraProgramada = 0;
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnModoPorVoz).performClick();
        Intent pedido = shadowOf(menu).getNextStartedActivityForResult().intent;
        shadowOf(menu).receiveResult(pedido, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("cuándo llega el 102 negra a San Juan y Sarmiento"))));
        Acc_CuandoLlegaResultado resultado = lista(menu, Acc_CuandoLlegaResultado.class);
        // The single row carries the line, the corner, the notice, then the numbers after *.
        assertEquals(Arrays.asList("102 NEGRASAN JUAN Y SARMIENTONo se encontraron servicios cerca de la parada ingresada*1502&4002"),
                Accesible.filas(resultado, R.id.list));

        // a street lookup that fails tells so instead of closing the app
        Activity calles = Robolectric.buildActivity(Acc_CuandoLlegaPorLineaCalle.class,
                new Intent().putExtra("linea", "102 NEGRA")).setup().get();
        // Waits until any toast appears, then checks its text and that the screen stays open.
        Accesible.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Se ha producido un error, reintentar", ShadowToast.getTextOfLatestToast());
        assertFalse(calles.isFinishing());
    }
}
