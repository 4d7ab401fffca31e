package com.jalvitro.movirosario.accesibilidad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.speech.RecognizerIntent;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.app.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Acc_MenuTest {

    private static final String PAQUETE = "com.jalvitro.movirosario.accesibilidad.";

    private static String abre(Activity a, int boton) {
        Accesible.iniciada(a);
        a.findViewById(boton).performClick();
        return Accesible.iniciada(a).getComponent().getClassName();
    }

    @Test
    public void cadaBotonAbreSuPantalla() {
        Acc_Menu menu = Accesible.arrancar();
        int[] botones = {R.id.btnAyudaModoPorVoz, R.id.btnDondeEstoy, R.id.btnCuandoLLega, R.id.btnCuantoTengo,
                R.id.btnPuntosRecarga, R.id.btnRecorridos, R.id.btnCortes, R.id.btnBicis, R.id.btnMedido, R.id.btnTaxis,
                R.id.btnNoticias, R.id.btnConfig, R.id.btnComoLlego, R.id.btnTrayecto};
        String[] pantallas = {"Acc_VozAyuda", "Acc_DondeEstoy", "Acc_CuandoLlegaOpc", "Acc_CuantoTengoIngreso",
                "Acc_PuntosRecarga", "Acc_RecorridosLineas", "Acc_Cortes", "Acc_Bicis", "Acc_Parquimetros", "Acc_Taxis",
                "Acc_Noticias", "Acc_Configuracion", "Acc_ComoLlegoOrigen", "Acc_TrayectoOpc"};
        for (int i = 0; i < botones.length; i++) {
            assertEquals(PAQUETE + pantallas[i], abre(menu, botones[i]));
        }

        Activity opc = Robolectric.buildActivity(Acc_CuandoLlegaOpc.class).setup().get();
        assertEquals(PAQUETE + "Acc_CuandoLlegaFavoritos", abre(opc, R.id.btnFavoritos));
        assertEquals(PAQUETE + "Acc_CuandoLlegaRecientes", abre(opc, R.id.btnRecientes));
        assertEquals(PAQUETE + "Acc_CuandoLlegaPorLinea", abre(opc, R.id.btnPorLinea));
        Activity trayecto = Robolectric.buildActivity(Acc_TrayectoOpc.class).setup().get();
        assertEquals(PAQUETE + "Acc_TrayectoDestino", abre(trayecto, R.id.btnPorDestino));
        assertEquals(PAQUETE + "Acc_TrayectoLineas", abre(trayecto, R.id.btnPorLinea));
    }

    private static Intent decir(Acc_Menu menu, String frase) {
        Accesible.iniciada(menu);
        menu.findViewById(R.id.btnModoPorVoz).performClick();
        Intent pedido = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.getAction());
        Accesible.iniciada(menu);
        shadowOf(menu).receiveResult(pedido, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(frase))));
        return Accesible.iniciada(menu);
    }

    @Test
    public void losComandosDeVozAbrenLaPantallaPedida() {
        Acc_Menu menu = Accesible.arrancar();

        assertEquals(PAQUETE + "Acc_CuantoTengoIngreso", decir(menu, "cuánto tengo en la tarjeta").getComponent().getClassName());

        // line 101's stop at San Juan and Sarmiento (city.sql): the arrivals screen gets the line's service code
        Intent cuandoLlega = decir(menu, "cuándo llega el 101 a San Juan y Sarmiento");
        assertEquals(PAQUETE + "Acc_CuandoLlegaResultado", cuandoLlega.getComponent().getClassName());
        assertEquals("1501", cuandoLlega.getStringExtra("linea"));
        assertEquals("4002", cuandoLlega.getStringExtra("parada"));

        Intent trayecto = decir(menu, "iniciar trayecto en el 115");
        assertEquals(PAQUETE + "Acc_Trayecto", trayecto.getComponent().getClassName());
        assertEquals("115", trayecto.getStringExtra("linea"));
        assertTrue(Acc_Menu.flagAudioTrayecto);

        Intent comoLlego = decir(menu, "cómo llego desde Córdoba y Laprida hasta Mendoza y Sarmiento");
        assertEquals(PAQUETE + "Acc_ComoLlegoOrigen", comoLlego.getComponent().getClassName());
        assertEquals(Arrays.asList("CORDOBA", "LAPRIDA", "MENDOZA", "SARMIENTO"),
                Arrays.asList(Acc_Menu.calleOrigen, Acc_Menu.interseccionOrigen, Acc_Menu.calleDestino, Acc_Menu.interseccionDestino));

        assertEquals(null, decir(menu, "cuándo llega el 101 a Rioja y Sarmiento"));
        assertEquals(Arrays.asList("Sin resultados,Vuelva a intentar"), Accesible.hablado());
    }

    @Test
    public void salirDelModoAccesibleVuelveAlMenuPrincipalTambienAlArrancar() {
        Acc_Menu menu = Accesible.arrancar();
        Activity configuracion = Accesible.abrir(Acc_Configuracion.class, new Intent(menu, Acc_Configuracion.class));

        configuracion.findViewById(R.id.btnFondoBlanco).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("useThemeLight", false));
        Intent reinicio = Accesible.iniciada(configuracion);
        assertEquals("OK", reinicio.getStringExtra("reinicio"));
        Activity nuevo = Accesible.abrir(Acc_Menu.class, reinicio);
        Intent tarea = Accesible.iniciada(nuevo);
        assertEquals(Acc_Menu.class.getName(), tarea.getComponent().getClassName());
        assertTrue((tarea.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        configuracion.findViewById(R.id.btnSalirModoAccesible).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), Accesible.iniciada(configuracion).getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("prefModoAccesibilidad", true));

        menu.findViewById(R.id.btnSalirModo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), Accesible.iniciada(menu).getComponent().getClassName());
        assertTrue(menu.isFinishing());

        Activity inicio = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), Accesible.siguiente(inicio).getComponent().getClassName());
    }
}
