/*
 * Checks the card balance screen reached from MenuOne through ¿Cuánto tengo? and
 * btnNoPersonalizada. Before each test, abrir starts StandIn and opens that screen. consultar
 * types a card number and presses Ingresar, and each test reads the outcome from the last dialog
 * still showing, through Pantalla.mensaje. The tests cover a known card's balance, an empty
 * number, and a card saved with the checkbox that is then listed and removed.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvitro.movirosario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CuantoTengoExpressTest {

    FragmentActivity activity;

    @Before
    public void abrir() {
        StandIn.start();
        activity = Pantalla.cuantoTengo(R.id.btnNoPersonalizada);
    }

    /**
     * Only fills txtTarjeta and clicks btnIngresar and never waits, so each caller must idle the
     * looper or poll with Pantalla.hasta before reading a result.
     */
    void consultar(String tarjeta) {
        ((EditText) activity.findViewById(R.id.txtTarjeta)).setText(tarjeta);
        activity.findViewById(R.id.btnIngresar).performClick();
    }

    @Test
    public void aCardNumberGivesItsBalance() throws Exception {
        consultar("60612680001234567");
        // the stand-in's balance of the sample card: 2000 - 700 - 700 + 500 - 700
        Pantalla.hasta(() -> "Su saldo al 11/12/26  19:15 es de $400.00".equals(Pantalla.mensaje()));
    }

    @Test
    public void anEmptyCardNumberIsAskedFor() {
        consultar("");
        // No polling here: the test relies on the empty-number dialog showing as soon as queued
        // main-thread work has run, with no background answer involved.
        ShadowLooper.idleMainLooper();
        assertEquals("Ingrese su número de tarjeta", Pantalla.mensaje());
    }

    @Test
    public void aSavedCardIsListedAndCanBeRemoved() throws Exception {
        ((CheckBox) activity.findViewById(R.id.saveLoginCheckBox)).setChecked(true);
        consultar("60612680006543217");
        // Only waits for some balance message; the amount is not checked, because this test is
        // about the saved-card list.
        Pantalla.hasta(() -> Pantalla.mensaje() != null && Pantalla.mensaje().startsWith("Su saldo"));

        // The card was saved because the checkbox was ticked before the query, so the list dialog
        // must show exactly that one entry.
        activity.findViewById(R.id.recTarjeta).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog guardadas = ShadowAlertDialog.getLatestAlertDialog();
        ListView lista = guardadas.getListView();
        assertEquals(1, lista.getCount());
        assertEquals("Tarjeta: 60612680006543217", lista.getItemAtPosition(0).toString());

        // Calls the long-click listener directly for position 0, with a null view and id 0. The
        // confirmation dialog it opens is then accepted with its positive button, and the list
        // dialog must end up closed.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(guardadas.isShowing());

        // With no saved cards left, the same button shows a toast instead of a dialog.
        activity.findViewById(R.id.recTarjeta).performClick();
        assertEquals("No existen tarjetas guardadas", ShadowToast.getTextOfLatestToast());
    }
}
