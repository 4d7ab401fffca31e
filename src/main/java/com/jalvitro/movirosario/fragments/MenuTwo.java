/*
 * Builds the second menu page, where six buttons each replace R.id.content_frame with a feature
 * screen and add the change to the back stack. The road-closures and parking-meter buttons first
 * request ACCESS_FINE_LOCATION through Dexter and navigate only from the permission callback when
 * it is granted. Before the closures, bike-lane, parking-meter and taxi screens open, any fragment
 * in R.id.txtPickerOutput is removed in its own transaction. When SplashScreen.tarifaTaxi is
 * already set, building the view also opens the taxi screen at once by simulating a tap.
 */
package com.jalvitro.movirosario.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.SplashScreen;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class MenuTwo extends Fragment {
    /**
     * Context of the inflated view, used for the permission-denied toasts.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.menu_two, container, false);

        context = view.getContext();

        Button btn_cortes = view.findViewById(R.id.btn_cortes);
        Button btn_ciclovias =  view.findViewById(R.id.btn_ciclovias);
        Button btn_parquimetros =  view.findViewById(R.id.btn_parquimetros);
        Button btn_taxis =  view.findViewById(R.id.btn_taxis);
        Button btn_tarifas =  view.findViewById(R.id.btn_tarifas);
        Button btn_noticias =  view.findViewById(R.id.btn_noticias);

        btn_cortes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission is checked on every press; the closures screen opens only inside
                // the callback.
                Dexter.withActivity(getActivity())
                        .withPermissions(
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The result may arrive after the fragment is detached; without an
                        // activity the fragment manager and resources are unavailable, so the
                        // result is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        if (report.areAllPermissionsGranted()) {
                            // Removal of the picker fragment is committed on its own, before the
                            // replace transaction below.
                            if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null)){
                                FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                                fm.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                                fm.commit();
                            }
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment mfrag = new CortesTwitter();
                            ft.replace(R.id.content_frame, mfrag);
                            ft.addToBackStack(null);
                            ft.commit();
                        }

                        // Checked apart from the grant branch: a permanently denied permission
                        // only shows a toast and leaves the user on this menu.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Toast.makeText(context, getResources().getString(R.string.error_permisos), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // No explanation is shown; the request goes straight on to the system
                        // prompt.
                        token.continuePermissionRequest();
                    }
                }).onSameThread()
                        .check();
            }
        });

        btn_ciclovias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bike lanes need no permission; only the picker fragment is cleared before
                // navigating.
                if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null)){
                    FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                    fm.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                    fm.commit();
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new BicisMenu();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_parquimetros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission flow as the closures button, opening Parquimetros when granted.
                Dexter.withActivity(getActivity())
                        .withPermissions(
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (report.areAllPermissionsGranted()) {
                            if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null)){
                                FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                                fm.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                                fm.commit();
                            }
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment mfrag = new Parquimetros();
                            ft.replace(R.id.content_frame, mfrag);
                            ft.addToBackStack(null);
                            ft.commit();
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Toast.makeText(context, getResources().getString(R.string.error_permisos), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).onSameThread()
                        .check();
            }
        });

        btn_taxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment manager is fetched before the picker is removed and then used for
                // the taxi transaction; it is the same getFragmentManager result the other buttons
                // obtain inline.
                FragmentManager fragmentManager = getFragmentManager();
                if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null)){
                    FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                    fm.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                    fm.commit();
                }
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment mfrag = new Taxis();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_tarifas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fares and news open without clearing the txtPickerOutput fragment, unlike the
                // other buttons on this page.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new Tarifas();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_noticias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new Noticias();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // A non-null SplashScreen.tarifaTaxi makes this menu open the taxi screen as soon as its
        // view is created, through the listener set above; the click has to come after
        // setOnClickListener, or it would trigger nothing.
        if (SplashScreen.tarifaTaxi != null){
            btn_taxis.performClick();
        }

        return view;
    }
}
