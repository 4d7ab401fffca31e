/*
 * Collects a document type, a document number and a sex from the user, checks that none is empty,
 * and opens FranquiciasMayores with the values in its arguments. The type and sex fields are
 * filled only from pick lists shown on tap, while the number is typed and then reduced to digits.
 * The tipoFranquicia read from this fragment's own arguments is handed on unchanged under the key
 * "tipo". When a field is empty, a DialogMessage names the first missing one and no navigation
 * happens.
 */
package com.jalvitro.movirosario.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.utils.DialogMessage;

public class FranquiciasDatosDis extends Fragment {
    public int cantIntentos;

    EditText txtTipoDocumento, txtDocumento, txtSexo;
    /**
     * Filled from the fields only when Aceptar is pressed, so they keep nothing from one press to
     * the next.
     */
    String tipoDocumento, nroDocumento, sexo;
    String tipoFranquicia;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.franquicias_datos, container, false);

        txtTipoDocumento = view.findViewById(R.id.txtTipoDocumento);
        txtDocumento = view.findViewById(R.id.txtDocumento);
        txtSexo = view.findViewById(R.id.txtSexo);
        Button btnAceptar = view.findViewById(R.id.btnAceptar);

        // The type and sex fields act as buttons that open pick lists, and their text comes from
        // the chosen item.
        txtTipoDocumento.setClickable(true);
        txtSexo.setClickable(true);

        Bundle args = getArguments();
        // Requires the caller to have set an arguments bundle; without one getArguments returns
        // null and this line throws.
        tipoFranquicia = args.getString("tipoFranquicia");

        txtTipoDocumento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen label itself, such as "PAS", is written into the field.
                final CharSequence[] items = {"DNI", "LC", "LE", "PAS"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Tipo documento");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        String itemSelect = (String) items[item];
                        txtTipoDocumento.setText(itemSelect);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        txtSexo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items = {"Masculino", "Femenino"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Sexo");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        String itemSelect = (String) items[item];
                        txtSexo.setText(itemSelect);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipoDocumento = txtTipoDocumento.getText().toString();
                nroDocumento = txtDocumento.getText().toString().trim();
                sexo = txtSexo.getText().toString();

                // Keeps only digits, so " 12.345.678 " becomes "12345678"; input with no digits at
                // all ends up empty and is reported as a missing number below.
                nroDocumento = nroDocumento.replaceAll("\\D+","");

                // All three fields must be non-empty to navigate; otherwise the else-if chain
                // reports only the first empty field, in the order type, number, sex.
                if ((tipoDocumento.length() > 0) && (nroDocumento.length() > 0) && (sexo.length() > 0)){
                    tipoDocumento = tipoDocumento.replace("DNI", "1").replace("LC","2").replace("LE","3").replace("CI","4").replace("PAS","5").replace("DE","7").replace("CF","8");
                    // Sex is sent as a single letter: "Masculino" becomes "M" and "Femenino"
                    // becomes "F".
                    sexo = sexo.replace("Masculino", "M").replace("Femenino", "F");
                    // The form is replaced without adding to the back stack, so Back does not
                    // return to it from FranquiciasMayores.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment mfrag = new FranquiciasMayores();

                    Bundle args = new Bundle();
                    args.putString("tipoDocumento", txtTipoDocumento.getText().toString());
                    args.putString("sexo", sexo);
                    args.putString("nroDocumento", nroDocumento);
                    args.putString("tipo", tipoFranquicia);

                    mfrag.setArguments(args);
                    ft.replace(R.id.content_frame, mfrag);
                    ft.commit();
                } else if (tipoDocumento.length() == 0){
                    Dialog("Franquicias", "Ingrese tipo de documento");
                } else if (nroDocumento.length() == 0){
                    Dialog("Franquicias", "Ingrese n\u00famero de documento");
                } else if (sexo.length() == 0){
                    Dialog("Franquicias", "Ingrese sexo");
                }
            }
        });
        return view;
    }

    /**
     * Shows a DialogMessage titled titulo with text mensaje; any exception while building or
     * showing it is caught and ignored, so the message is then just not shown.
     */
    private void Dialog(String titulo, String mensaje){
        try {
            Bundle args = new Bundle();
            args.putString("titulo",titulo);
            args.putString("mensaje", mensaje);
            DialogFragment newFragment = new DialogMessage();
            newFragment.setArguments(args);
            newFragment.show(getActivity().getSupportFragmentManager(), "TAG");
        } catch (Exception ex){

        }
    }
}
