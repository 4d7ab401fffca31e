package com.jalvitro.movirosario.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.app.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NoticiasTest {

    @Test
    public void listaLasNoticiasYAbreUna() {
        MenuDos menu = new MenuDos();
        menu.tocar(R.id.btn_noticias);

        // stubs/server/noticias.csv: seven news, newest first, over several pages.
        ListView lista = (ListView) menu.main.findViewById(R.id.listview);
        ListAdapter noticias = lista.getAdapter();
        assertEquals(7, noticias.getCount());
        assertEquals("Encuesta de movilidad", ((Map<?, ?>) noticias.getItem(0)).get("descripcion"));

        lista.performItemClick(noticias.getView(2, null, lista), 2, 2);
        Intent intent = shadowOf(menu.main).getNextStartedActivity();
        assertEquals("205", intent.getStringExtra("codNoticia"));

        Post post = Robolectric.buildActivity(Post.class, intent).setup().get();
        menu.esperar();
        assertEquals("Obras en calle Córdoba", ((TextView) post.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Las líneas que circulan por Córdoba se desvían por Santa Fe.",
                ((TextView) post.findViewById(R.id.descripcion)).getText().toString());
    }
}
