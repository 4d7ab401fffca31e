/*
 * Opens each information screen of the accessible mode from a fresh Acc_Menu and checks what it
 * shows and speaks against the data served by the test start. Screens load in the background, so
 * each check first waits through Accesible.esperar, which idles the main looper until a condition
 * holds or fails after 20 s. Rows are read through Accesible.filas as the concatenated text of
 * each adapter view. Location screens receive repeated fixes from Accesible.ubicar. One test also
 * replaces the platform Geocoder with GeocoderDeLaCiudad, which answers from the local tup.db.
 */
package com.jalvitro.movirosario.accesibilidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.speech.RecognizerIntent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.data.DataBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


@RunWith(RobolectricTestRunner.class)
public class Acc_PantallasTest {

    // San Juan and Entre Ríos (stop 4003 of city.sql)
    private static final double LAT = -32.94890, LNG = -60.64025;

    /**
     * Rebuilt before every test by antes, so each test starts from its own menu.
     */
    private Acc_Menu menu;

    @Before
    public void antes() {
        menu = Accesible.arrancar();
    }

    /** Opens the screen of a menu button and waits until its list shows rows. */
    private <T extends Activity> T abrirLista(int boton, Class<T> pantalla) {
        // Empties the started-intent queue so that abrir receives the intent produced by this
        // click, then waits until at least one row is shown.
        Accesible.iniciada(menu);
        menu.findViewById(boton).performClick();
        T a = Accesible.abrir(pantalla, Accesible.iniciada(menu));
        Accesible.esperar(() -> !Accesible.filas(a, R.id.list).isEmpty());
        return a;
    }

    @Test
    public void bicisYCortesMuestranLoQueSirveElServidor() {
        // The three stations cover the three state texts: in service, no free docks, and out of
        // service.
        List<String> bicis = Accesible.filas(abrirLista(R.id.btnBicis, Acc_Bicis.class), R.id.list);
        assertEquals(3, bicis.size());
        assertTrue(bicis.get(0), bicis.get(0).startsWith("PLAZA SAN MARTÍN\n\nBicicletas disponibles: 5\nAnclajes disponibles: 8"));
        assertTrue(bicis.get(0), bicis.get(0).endsWith("Estado: En servicio"));
        assertTrue(bicis.get(1), bicis.get(1).endsWith("Estado: No hay anclajes disponibles"));
        assertTrue(bicis.get(2), bicis.get(2).endsWith("Estado: Sin servicio"));

        List<String> cortes = Accesible.filas(abrirLista(R.id.btnCortes, Acc_Cortes.class), R.id.list);
        // Each row is a title line followed by a description line.
        assertEquals(Arrays.asList("CORTE (OBRA DE CLOACAS )\nCORTE TOTAL DE SAN JUAN ENTRE SARMIENTO Y MITRE",
                "CORTE (ACTO PÚBLICO )\nCORTE TOTAL DE CÓRDOBA ENTRE LAPRIDA Y MAIPÚ"), cortes);
    }

    @Test
    public void unaListaDejadaMientrasCargaSeCargaAlVolver() {
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnBicis).performClick();
        // Built through a controller instead of abrir so that it can be paused and resumed.
        ActivityController<Acc_Bicis> bicis = Robolectric.buildActivity(Acc_Bicis.class, Accesible.iniciada(menu)).setup();
        // Pausing right after setup leaves the screen while its load may still be running. The
        // wait then requires all three rows after resume, so a load dropped on pause must start
        // again on return.
        bicis.pause().resume();
        Accesible.esperar(() -> Accesible.filas(bicis.get(), R.id.list).size() == 3);
    }

    @Test
    public void puntosDeRecargaCercanosALaUbicacion() {
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnPuntosRecarga).performClick();
        Acc_PuntosRecarga puntos = Accesible.abrir(Acc_PuntosRecarga.class, Accesible.iniciada(menu));
        // The same fix is repeated until rows appear. The two nearest recharge points are expected
        // in this order.
        Accesible.ubicar(puntos, LAT, LNG, () -> !Accesible.filas(puntos, R.id.list).isEmpty());

        assertEquals(Arrays.asList(
                "DIRECCIÓN: SAN JUAN 1102\nTIPO: COMERCIO\nZONA: CENTRO\nHORARIO: LUNES A VIERNES 8 A 20 HORAS",
                "DIRECCIÓN: CÓRDOBA 1450\nTIPO: BMR\nZONA: CENTRO\nHORARIO: LUNES A SÁBADO 7 A 22 HORAS"), Accesible.filas(puntos, R.id.list));
    }

    @Test
    public void recorridoDeUnaLinea() {
        Acc_RecorridosLineas lineas = abrirLista(R.id.btnRecorridos, Acc_RecorridosLineas.class);
        assertEquals(Arrays.asList("101", "102 NEGRA", "115", "AeroMovi"), Accesible.filas(lineas, R.id.list));

        ListView list = lineas.findViewById(R.id.list);
        // Clicks row 0 (line "101") with position 0 and id 0, which starts Acc_RecorridosResultado
        // for that line.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Acc_RecorridosResultado recorrido = Accesible.abrir(Acc_RecorridosResultado.class, Accesible.iniciada(lineas));
        Accesible.esperar(() -> !Accesible.filas(recorrido, R.id.list).isEmpty());
        assertEquals(Arrays.asList("IDA: SAN JUAN", "VUELTA: MENDOZA"), Accesible.filas(recorrido, R.id.list));
    }

    @Test
    public void tarifasDeTaxis() {
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnTaxis).performClick();
        Acc_Taxis taxis = Accesible.abrir(Acc_Taxis.class, Accesible.iniciada(menu));
        TextView diurna = taxis.findViewById(R.id.txtDiurna), nocturna = taxis.findViewById(R.id.txtNocturna);
        // Only the day fare is waited for. The night fare is read straight after and must already
        // be filled.
        Accesible.esperar(() -> diurna.getText().length() > 0);
        assertTrue(diurna.getText().toString().startsWith("Bajada de bandera: $ 1500\n\nFicha cada 100 metros: $ 150"));
        assertTrue(nocturna.getText().toString().startsWith("Bajada de bandera: $ 1800"));
    }

    @Test
    public void parquimetrosYNoticiasSeMuestranYSeLeen() {
        List<String> parquimetros = Accesible.filas(abrirLista(R.id.btnMedido, Acc_Parquimetros.class), R.id.list);
        assertEquals(Arrays.asList("CÓRDOBA 1300, FRENTE A LA PLAZA", "SAN LUIS 1000", "MENDOZA 1500"), parquimetros);
        // The rows are also spoken, one utterance per row, in list order.
        assertEquals(parquimetros, Accesible.hablado());

        // five news over two pages of three, asked from the last id read
        List<String> noticias = Accesible.filas(abrirLista(R.id.btnNoticias, Acc_Noticias.class), R.id.list);
        assertEquals(5, noticias.size());
        assertEquals("Nuevo recorrido de la línea 101 por obras en calle San Juan", noticias.get(0));
        assertEquals("Nuevos refugios en paradas de calle Córdoba", noticias.get(4));
        assertEquals(noticias, Accesible.hablado());
    }

    @Test
    public void cuantoTengoConLaTarjetaGuardada() {
        // Stores a card in the app database before the screen opens. The query button is then
        // pressed without typing anything, so the stored card is what gets queried.
        new DataBase(RuntimeEnvironment.getApplication(), 1).addTarjeta("30111222", "6061268000123456");
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnCuantoTengo).performClick();
        Acc_CuantoTengoIngreso cuanto = Accesible.abrir(Acc_CuantoTengoIngreso.class, Accesible.iniciada(menu));

        cuanto.findViewById(R.id.btnConsultar).performClick();
        Accesible.esperar(() -> !Accesible.filas(cuanto, R.id.list).isEmpty());
        String saldo = "Su saldo al 11/12/26  19:15 es de 400.00 pesos";
        assertEquals(saldo, ((TextView) cuanto.findViewById(R.id.txtSaldo)).getText().toString());
        // Five movements are listed; row 1 is a top-up showing its amount and the balance after
        // it.
        assertEquals(5, Accesible.filas(cuanto, R.id.list).size());
        assertEquals("10/12/26  08:40\nCarga -\nIMPORTE: $ 500.00\nSALDO: $ 1100.00", Accesible.filas(cuanto, R.id.list).get(1));
        assertEquals(Collections.singletonList(saldo), Accesible.hablado());

        ((TextView) cuanto.findViewById(R.id.txtDni)).setText("1");
        cuanto.findViewById(R.id.btnConsultar).performClick();
        Accesible.esperar(() -> Accesible.filas(cuanto, R.id.list).isEmpty());
        assertEquals("Los datos ingresados no corresponden a una tarjeta personalizada", ((TextView) cuanto.findViewById(R.id.txtSaldo)).getText().toString());
    }

    /** The device's geocoder: the corner of the sample city's stop nearest to the point. */
    @Implements(Geocoder.class)
    public static class GeocoderDeLaCiudad {
        /**
         * Opens tup.db read-only at each call and picks the one stop whose squared difference from
         * the given point is smallest. It returns a single address, "<street> Y <street>, Rosario,
         * Santa Fe", whatever max is, or an empty list when no stop exists.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            SQLiteDatabase tup = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("tup.db").getPath(),
                    null, SQLiteDatabase.OPEN_READONLY);
            // The four bind values follow the placeholder order: lat, lat, lng, lng.
            Cursor c = tup.rawQuery("SELECT c1.nombre, c2.nombre FROM paradas p JOIN calles c1 ON c1.id_calle = p.calle_uno"
                    + " JOIN calles c2 ON c2.id_calle = p.calle_dos ORDER BY (punto_x - ?) * (punto_x - ?) + (punto_y - ?) * (punto_y - ?) LIMIT 1",
                    new String[]{"" + lat, "" + lat, "" + lng, "" + lng});
            List<Address> r = new ArrayList<>();
            if (c.moveToFirst()) {
                Address a = new Address(Locale.getDefault());
                a.setAddressLine(0, c.getString(0) + " Y " + c.getString(1) + ", Rosario, Santa Fe");
                r.add(a);
            }
            // The cursor and database are closed on every call, including when no row was found.
            c.close();
            tup.close();
            return r;
        }
    }

    @Test
    @Config(shadows = GeocoderDeLaCiudad.class)
    public void dondeEstoyYComoLlegoDesdeLaUbicacion() throws Exception {
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnDondeEstoy).performClick();
        Acc_DondeEstoy dondeEstoy = Accesible.abrir(Acc_DondeEstoy.class, Accesible.iniciada(menu));
        TextView ubicacion = dondeEstoy.findViewById(R.id.txtUbicacion);
        // Fixes repeat until the text fills. Only the corner from the first address line is shown,
        // without the city part.
        Accesible.ubicar(dondeEstoy, LAT, LNG, () -> ubicacion.getText().length() > 0);
        assertEquals("SU UBICACIÓN ES: \nSAN JUAN Y ENTRE RIOS", ubicacion.getText().toString());

        // spoken "¿cómo llego?" with no origin: the origin is the current location
        menu.findViewById(R.id.btnModoPorVoz).performClick();
        Intent pedido = shadowOf(menu).getNextStartedActivityForResult().intent;
        // Empties the queue before the speech result so that the next intent read is the origin
        // screen.
        Accesible.iniciada(menu);
        shadowOf(menu).receiveResult(pedido, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("cómo llego hasta Mendoza y Sarmiento"))));
        Acc_ComoLlegoOrigen origen = Accesible.abrir(Acc_ComoLlegoOrigen.class, Accesible.iniciada(menu));
        // A one-element array lets the lambda keep the intent. Fixes repeat until the origin
        // screen starts its next screen.
        Intent[] destino = new Intent[1];
        Accesible.ubicar(origen, LAT, LNG, () -> (destino[0] = Accesible.iniciada(origen)) != null);

        assertEquals(Acc_ComoLlegoOrigen.class.getPackage().getName() + ".Acc_ComoLlegoDestino", destino[0].getComponent().getClassName());
        assertEquals("SAN JUAN Y ENTRE RIOS", Acc_ComoLlegoOrigen.origen);
        assertEquals(Arrays.asList("MENDOZA", "SARMIENTO"), Arrays.asList(Acc_Menu.calleDestino, Acc_Menu.interseccionDestino));
        // The origin's geoJson coordinates are joined as "x,y" and split into the two projected
        // values.
        String[] xy = new JSONObject(Acc_ComoLlegoOrigen.origenObject.getString("geoJson")).getJSONArray("coordinates").join(",").split(",");
        // EPSG:22185 (Gauss-Krüger zone 5) puts the centre of Rosario near x 5,439,000 and y 6,356,000
        assertEquals(5439000, Double.parseDouble(xy[0]), 3000);
        // A tolerance of 3000 on each axis accepts any point in central Rosario.
        assertEquals(6356000, Double.parseDouble(xy[1]), 3000);
    }
}
