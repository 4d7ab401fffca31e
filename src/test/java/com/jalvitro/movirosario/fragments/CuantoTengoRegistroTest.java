/*
 * Walks through registering a card from the non-personalised screen, starting at txtRegistrar. The
 * test fills in DNI, card and mail, accepts, and waits for CuantoTengoVerificar. It reads the code
 * that standin.Tarjetas recorded as mailed to that address. It first enters a code that must
 * differ and expects the rejection message, then enters the real code on the same screen and
 * expects success.
 */
package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.jalvitro.movirosario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;
import standin.Tarjetas;

@RunWith(RobolectricTestRunner.class)
public class CuantoTengoRegistroTest {

    @Test
    public void aRegisteredCardIsVerifiedWithTheMailedCodeAndNotWithAnother() throws Exception {
        StandIn.start();
        FragmentActivity activity = Pantalla.cuantoTengo(R.id.btnNoPersonalizada);
        activity.findViewById(R.id.txtRegistrar).performClick();
        ShadowLooper.idleMainLooper();

        View registro = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        ((EditText) registro.findViewById(R.id.txtDNI)).setText("28999000");
        ((EditText) registro.findViewById(R.id.txtTarjeta)).setText("60612680006543217");
        ((EditText) registro.findViewById(R.id.txtMail)).setText("ana@correo.example");
        registro.findViewById(R.id.btnAceptar).performClick();
        Pantalla.hasta(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CuantoTengoVerificar);
        // Keeps only the digits of the recorded mail text and takes them as the verification code.
        String codigo = Tarjetas.correo("ana@correo.example").replaceAll("\\D", "");

        CuantoTengoVerificar verificar = (CuantoTengoVerificar) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((EditText) verificar.getView().findViewById(R.id.txtDNI)).setText("28999000");
        ((EditText) verificar.getView().findViewById(R.id.txtTarjeta)).setText("60612680006543217");
        EditText txtVerificacion = verificar.getView().findViewById(R.id.txtVerificacion);
        // Builds a wrong code that is still four digits: code plus one, wrapped at 10000 and
        // zero-padded. For example, 0412 gives 0413 and 9999 gives 0000, so it never equals the
        // real code.
        txtVerificacion.setText(String.format("%04d", (Integer.parseInt(codigo) + 1) % 10000));
        verificar.getView().findViewById(R.id.btnAceptar).performClick();
        Pantalla.hasta(() -> "El código de validación ingresado o alguno de los datos es incorrecto".equals(Pantalla.mensaje()));

        // Reuses the same field: after the rejection the same CuantoTengoVerificar is still in
        // content_frame.
        txtVerificacion.setText(codigo);
        verificar.getView().findViewById(R.id.btnAceptar).performClick();
        Pantalla.hasta(() -> "Su tarjeta ha sido personalizada correctamente".equals(Pantalla.mensaje()));
    }
}
