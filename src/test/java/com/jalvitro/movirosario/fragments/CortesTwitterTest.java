package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvitro.movirosario.R;
import com.karumi.dexter.Dexter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CortesTwitterTest {

    @Test
    public void listaLosCortesDelServicio() throws Exception {
        // Dexter keeps its one request at a time in a static instance: drop one that an earlier test left
        // open (its permission screen never answered), or this request would be refused.
        Field instancia = Dexter.class.getDeclaredField("instance");
        // If Dexter renames this private field, getDeclaredField throws NoSuchFieldException
        // before the screen is opened.
        instancia.setAccessible(true);
        instancia.set(null, null);
        // Granted up front so Dexter finds the permission already held and no permission screen is
        // left waiting for an answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MenuDos menu = new MenuDos();
        menu.tocar(R.id.btn_cortes);

        // stubs/server/accesible/incidencias.json: two closures; the reduced lane is left out.
        ListAdapter cortes = ((ListView) menu.main.findViewById(R.id.listview)).getAdapter();
        assertEquals(2, cortes.getCount());
        assertEquals("CORTE (Obra de cloacas)", ((Map<?, ?>) cortes.getItem(0)).get("titulo"));
        assertEquals("Corte total de Córdoba entre Laprida y Maipú", ((Map<?, ?>) cortes.getItem(1)).get("descripcion"));
    }
}
