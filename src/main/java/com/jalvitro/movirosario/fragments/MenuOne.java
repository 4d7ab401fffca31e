/*
 * Builds the first menu page, whose six buttons each swap the content of R.id.content_frame for
 * another feature and push the change onto the back stack so Back returns here. Before several of
 * those swaps, any fragment still in R.id.txtPickerOutput is removed in a separate transaction
 * through the activity's fragment manager. The arrival-time button is gated by the shared static
 * MainActivity.msjErrorCuandoLlega, and the recharge-points button by a fine-location permission
 * request made through Dexter. A local Dialog helper shows messages in a DialogMessage.
 */
package com.jalvitro.movirosario.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.MainActivity;
import com.jalvitro.movirosario.utils.DialogMessage;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class MenuOne extends Fragment {
    /**
     * Context of the inflated view, kept for the Toast shown from the permission callback.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.menu_one, container, false);

        context = view.getContext();

        View rootView = inflater.inflate(R.layout.menu_one, container, false);

        Button btn_cuandollega = view.findViewById(R.id.btn_cuandollega);
        Button btn_comollego = view.findViewById(R.id.btn_comollego);
        Button btn_cuantotengo = view.findViewById(R.id.btn_cuantotengo);
        Button btn_puntosrecarga = view.findViewById(R.id.btn_puntosrecarga);
        Button btn_recorridos = view.findViewById(R.id.btn_recorridos);
        Button btn_personalizar = view.findViewById(R.id.btn_personalizar);

        btn_cuandollega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty message lets the user through; any other text is shown in a dialog with
                // that message, and no navigation happens.
                if (MainActivity.msjErrorCuandoLlega.equals("")){
                    // Clears any fragment in the R.id.txtPickerOutput container first, committed
                    // in its own transaction before the replace below; the route, balance and
                    // routes buttons do the same.
                    if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null)){
                        FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                        fm.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                        fm.commit();
                    }
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment mfrag = new CuandoLlegaPorLinea();
                    ft.replace(R.id.content_frame, mfrag);
                    // Recorded on the back stack, so Back undoes the replace and shows this menu
                    // again.
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Dialog("\u00bfCuando llega?", MainActivity.msjErrorCuandoLlega);
                }
            }
        });

        btn_comollego.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null)){
                    FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                    fm.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                    fm.commit();
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new ComoLlegoCalles();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_cuantotengo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null)){
                    FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                    fm.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                    fm.commit();
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new CuantoTengoMenu();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_puntosrecarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests ACCESS_FINE_LOCATION on every press; the recharge-points screen opens
                // only from the callback, and only once the permission is granted.
                Dexter.withActivity(getActivity())
                        .withPermissions(
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The callback can arrive after the user has left this fragment; with no
                        // activity attached, getFragmentManager and getResources cannot be used,
                        // so the result is ignored.
                        if (getActivity() == null) {
                            return;
                        }
                        if (report.areAllPermissionsGranted()) {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();

                            // Hides this menu and replaces the content frame in one transaction,
                            // so popping that back-stack entry reverses both.
                            ft.hide(MenuOne.this);
                            Fragment mfrag = new PuntosRecarga();
                            ft.replace(R.id.content_frame, mfrag);
                            ft.addToBackStack(null);
                            ft.commit();
                        }

                        // Checked apart from the grant branch: when the system will no longer
                        // prompt for the permission, the user only gets a toast and stays on this
                        // menu.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Toast.makeText(context, getResources().getString(R.string.error_permisos), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Goes straight on to the system prompt without showing any explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                }).onSameThread()
                        .check();
            }
        });

        btn_recorridos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput) != null)){
                    FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                    fm.remove(getActivity().getSupportFragmentManager().findFragmentById(R.id.txtPickerOutput));
                    fm.commit();
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new RecorridosLineasAdec();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        btn_personalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens personalisation without clearing the txtPickerOutput fragment, unlike the
                // navigation buttons above.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment mfrag = new Personalizacion();
                ft.replace(R.id.content_frame, mfrag);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        return view;
    }

    /**
     * Shows titulo and mensaje in a DialogMessage; it has no try/catch, so it needs the fragment
     * to be attached to an activity.
     */
    private void Dialog(String titulo, String mensaje){
        Bundle args = new Bundle();
        args.putString("titulo",titulo);
        args.putString("mensaje", mensaje);
        DialogFragment newFragment = new DialogMessage();
        newFragment.setArguments(args);
        newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
    }
}
