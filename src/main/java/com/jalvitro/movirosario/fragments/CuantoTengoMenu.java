/*
 * Shows a menu whose three buttons each open another screen in the activity's content_frame
 * container, and whose recharge-points text first asks for fine location permission through
 * Dexter. Each button adds its fragment and hides this one in a single back-stack transaction, so
 * pressing Back removes the new screen and shows the menu again. The permission callback decides
 * whether the points screen opens or a message about the permission is shown.
 */
package com.jalvitro.movirosario.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class CuantoTengoMenu extends Fragment {
    /**
     * Holds the layout inflated in onCreateView; the click handlers' parameters named view shadow
     * it rather than use it.
     */
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cuantotengo_menu, container, false);

        Button btnPersonalizada = (Button) view.findViewById(R.id.btnPersonalizada);
        Button btnNoPersonalizada = (Button) view.findViewById(R.id.btnNoPersonalizada);
        TextView txtPuntosRecarga = (TextView) view.findViewById(R.id.txtPuntosRecarga);
        btnPersonalizada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Adding rather than replacing keeps the menu fragment and its view alive
                // underneath; hide makes it invisible, and addToBackStack lets Back undo both
                // steps.
                transaction.add(R.id.content_frame, new CuantoTengoIngreso());
                transaction.hide(CuantoTengoMenu.this);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        btnNoPersonalizada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.content_frame, new CuantoTengoExpress());
                transaction.hide(CuantoTengoMenu.this);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        ImageView txtAcompania = (ImageView) view.findViewById(R.id.ayuda);
        txtAcompania.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.content_frame, new CuantoTengoAyuda());
                transaction.hide(CuantoTengoMenu.this);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // los puntos de recarga requieren permiso de ubicación
        txtPuntosRecarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withActivity(getActivity())
                        .withPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                        .withListener(new MultiplePermissionsListener() {
                            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // Dexter can report after the fragment has left its activity;
                                // without this check getFragmentManager and getResources below
                                // would run on a detached fragment.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (report.areAllPermissionsGranted()) {
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.hide(CuantoTengoMenu.this);
                                    // Replace removes the fragments already added to
                                    // content_frame, including this menu, before adding the points
                                    // screen; the back-stack entry restores them on Back.
                                    transaction.replace(R.id.content_frame, new PuntosRecarga());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                                // Checked separately from the grant, so with the single permission
                                // requested the toast appears only on a permanent denial, while a
                                // plain denial does nothing.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_permisos), Toast.LENGTH_SHORT).show();
                                }
                            }
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Goes straight on to the system prompt without showing any
                                // explanation of why location is needed.
                                token.continuePermissionRequest();
                            }
                        })
                        .onSameThread()
                        .check();
            }
        });
        return view;
    }
}
