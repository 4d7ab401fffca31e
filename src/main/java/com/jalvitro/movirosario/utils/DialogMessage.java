/*
 * Builds a plain alert from the two string arguments; setArguments must be called before show, as
 * CuantoTengoIngreso does, or getArguments returns null.
 */
package com.jalvitro.movirosario.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalvitro.movirosario.R;

/**
 * Message dialog: shows the arguments "titulo" and "mensaje" with an OK button.
 */
public class DialogMessage extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null listener lets OK just close the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("titulo"))
                .setMessage(getArguments().getString("mensaje"))
                .setPositiveButton(R.string.aceptar, null)
                .create();
    }
}
