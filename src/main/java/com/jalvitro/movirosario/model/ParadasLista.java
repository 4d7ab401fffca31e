/*
 * Lists the stops of a line's route and hands the tapped row back to the calling activity.
 * onCreate loads the stop names from DataBase for the line number held by TrayectoMap, or by
 * RecorridosMap when TrayectoMap's is empty. It then builds one Country row per name, gives the
 * current stop a different drawable and scrolls near it. A tap sets RESULT_OK and finishes. The
 * loading methods fill countrynames and seleccionParada, which populateCountryList reads right
 * after, so loading has to come first.
 */
package com.jalvitro.movirosario.model;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.ParadasListaAdapter;
import com.jalvitro.movirosario.data.DataBase;
import com.jalvitro.movirosario.fragments.RecorridosMap;
import com.jalvitro.movirosario.fragments.TrayectoMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParadasLista extends ListActivity
{
    /**
     * Rows shown by ParadasListaAdapter, in the same order as countrynames.
     */
    private List<Country> countryList;
    public  static String RESULT_CONTRYCODE = "countrycode";
    public  String[] countrycodes;
    public String[] countrynames ;
    /**
     * Kept as a field so the click handler can recycle it after the rows have taken their
     * drawables.
     */
    private TypedArray imgs;
    private DataBase db;

    /**
     * Index of the row that matched the stop shown in TrayectoMap. It stays 0 when nothing
     * matched.
     */
    int seleccionParada;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        db = new DataBase(getApplicationContext());
        populateCountryList();

        // With no stops, the activity sets no adapter and no click listener.
        if (countryList.size() > 0)
        {
            setListAdapter(new ParadasListaAdapter(this,countryList));


            // Scrolls so that two rows sit above the selected stop. For example, seleccionParada 7
            // puts row 5 at the top. Indexes below 3 leave the list at its start.
            if ( seleccionParada>= 3 )
                getListView().setSelection(seleccionParada -2 ); //Posiciono el listView en la parada que venimos


            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
                {
                    Country countryData = countryList.get(position);

                    Intent returnIntent = new Intent();
                    // Every row is built with countrycodes[0], so the same code is returned
                    // whichever row is tapped.
                    returnIntent.putExtra(RESULT_CONTRYCODE,countryData.getCode());
                    setResult(RESULT_OK,returnIntent);
                    // The drawables were already pulled out in populateCountryList, so the
                    // TypedArray can be released here. finish follows at once, so the recycle runs
                    // only once.
                    imgs.recycle();
                    finish();

                }
            });
        }
    }
    private void populateCountryList()
    {
        countryList = new ArrayList<Country>();

        // An empty TrayectoMap.nroLinea switches to RecorridosMap.nroLinea, and that path never
        // highlights a row.
        if (TrayectoMap.nroLinea.equals(""))
            obtenerParadasRecorrido1();
        else
            obtenerParadasRecorrido();


        countrycodes = getResources().getStringArray(R.array.country_codes);
        imgs = getResources().obtainTypedArray(R.array.country_flags);
        // countrynames stays null when the query returned no rows, which leaves countryList empty.
        if (countrynames!= null)
        {
            for (int i = 0; i < countrynames.length; i++)
            {
                // The matched row gets drawable 1 and every other row gets drawable 0. Index 0 is
                // excluded because 0 also means "no match", so a first stop can never be
                // highlighted.
                if (seleccionParada == i   && seleccionParada!= 0)
                    countryList.add(new Country(countrynames[i],countrycodes[0],imgs.getDrawable(1)) );
                else

                    countryList.add(new Country(countrynames[i],countrycodes[0],imgs.getDrawable(0)) );
            }
        }
    }
    /**
     * Row model for the adapter: a display name, a code and a drawable.
     */
    public class Country
    {
        private String name;
        private String code;
        private Drawable flag;
        public Country(String name,String code,Drawable flag)
        {
            this.name = name;
            this.code = code;
            this.flag = flag;
        }

        public String getName() {return name; }
        public Drawable getFlag() {return flag;}
        public String getCode() { return code; }
    }


    /**
     * Builds one "calle Y interseccion" label per row from db.getParadasRecorrido and finds which
     * row TrayectoMap is currently showing.
     */
    private void obtenerParadasRecorrido() {

        JSONArray retorno;
        retorno = db.getParadasRecorrido(TrayectoMap.nroLinea);

        // With no rows, countrynames keeps its previous value (null on a first run), and the loop
        // body never runs.
        if (retorno.length() > 0)
            countrynames  = new String[retorno.length()];

        try {
            for (int i = 0; i < retorno.length(); i++) {
                JSONObject obj = retorno.getJSONObject(i);
                String calle = obj.getString("calle");
                String interseccion = obj.getString("interseccion");

                countrynames[i] = calle + " Y " + interseccion ;

                // The comparison text adds the "Act: " prefix so it matches the siguienteParada
                // label. For example, "Act: MITRE Y CORDOBA" matches row i. If several rows match,
                // the last one wins.
                String prueba =  "Act: " + countrynames[i];
                String tv = TrayectoMap.siguienteParada.getText().toString();

                if (prueba.equals(tv) )
                {
                    seleccionParada = i;
                }
            }
        }catch (Exception ex){

        }

        // The database is closed even when a JSON error stopped the loop early. A stop in the
        // middle leaves the remaining names null.
        db.Close();
    }


    /**
     * Same loading as obtenerParadasRecorrido, but for RecorridosMap's line, and seleccionParada
     * is forced to 0 so no row is highlighted.
     */
    private void obtenerParadasRecorrido1() {

        JSONArray retorno;
        retorno = db.getParadasRecorrido(RecorridosMap.nroLinea);

        if (retorno.length() > 0)
            countrynames  = new String[retorno.length()];

        try {
            for (int i = 0; i < retorno.length(); i++) {
                JSONObject obj = retorno.getJSONObject(i);
                String calle = obj.getString("calle");
                String interseccion = obj.getString("interseccion");

                countrynames[i] = calle + " Y " + interseccion ;

                seleccionParada = 0;
                
            }
        }catch (Exception ex){

        }

        db.Close();
    }
   
}
