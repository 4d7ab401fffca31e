/*
 * Wires six buttons of the third menu page: five push a feature screen into R.id.content_frame on
 * the back stack, and the sixth asks for confirmation before switching the app into accessible
 * mode. Confirming stores that mode as the default in shared preferences, starts Acc_Menu and
 * finishes the hosting activity. Each time the view is built, the static
 * Acc_Menu.flagAudioTrayecto is reset to false.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.accesibilidad.Acc_Menu;

/**
 * Third menu page: personalisation, franchises, AeroMovi, MoviJoven, MoviVirtual and the
 * accessible mode.
 */
public class MenuThree extends Fragment {

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.menu_three, container, false);

        context = view.getContext();

        // Reset on every view creation, so the flag is false whenever this page's view has just
        // been built.
        Acc_Menu.flagAudioTrayecto = false;

        Button btn_personalizar =  view.findViewById(R.id.btn_personalizar);
        Button btn_accesible =  view.findViewById(R.id.btn_accesible);
        Button btn_franquicias =  view.findViewById(R.id.btn_franquicias);
        Button btn_aeromovi =  view.findViewById(R.id.btn_aeromovi);
        Button btn_movijoven =  view.findViewById(R.id.btn_movijoven);
        Button btn_movivirtual =  view.findViewById(R.id.btn_movivirtual);

        btn_franquicias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation button replaces the content frame and records the change on the
                // back stack, so Back returns to this menu.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new Franquicias();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_personalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new Personalizacion();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_aeromovi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new AeroMovi();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_movijoven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new MoviJoven();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_movivirtual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new MoviVirtual();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_accesible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog for accessible mode; setCancelable(false) means Back or a
                // tap outside cannot dismiss it, only the two buttons can.
                AlertDialog.Builder buidler = new AlertDialog.Builder(getActivity());
                buidler.setMessage("El modo accesible permite a personas con discapacidad visual hacer un mejor" +
                        " uso de la aplicaci\u00f3n. \u00bf Seguro que quieres configurar este modo de manera predeterminada?")
                        .setCancelable(false).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preference is written with commit, which saves synchronously, so
                        // prefModoAccesibilidad is already stored as true before Acc_Menu is
                        // started.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("prefModoAccesibilidad", true);
                        editor.commit();
                        // Acc_Menu becomes the visible screen and the current activity is
                        // finished, so Back from Acc_Menu does not come back to this menu.
                        Intent intent = new Intent(getActivity(), Acc_Menu.class);
                        startActivity(intent);
                        dialog.dismiss();
                        getActivity().finish();
                    }

                }); buidler.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves the preference unchanged and keeps the user on this
                        // page.
                        dialog.cancel();
                    }

                });
                AlertDialog alert = buidler.create();
                alert.show();
            }
        });

        return view;
    }
}
