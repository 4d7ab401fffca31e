/*
 * Opens the news from MainActivity's MenuTwo page through MenuDos and checks the list of five
 * items and the first description. It then clicks the third item, checks the news code passed in
 * the intent, and starts Post with that intent. After its background load finishes, the title and
 * body must match the chosen news.
 */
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
        // MenuDos alternates idling the main looper and running the paused executor until no task
        // remains queued, so the list is loaded when tocar returns.
        MenuDos menu = new MenuDos();
        menu.tocar(R.id.btn_noticias);

        // stubs/server/accesible/noticias.json: five news, newest first, over two pages.
        ListView lista = (ListView) menu.main.findViewById(R.id.listview);
        ListAdapter noticias = lista.getAdapter();
        assertEquals(5, noticias.getCount());
        assertEquals("Nuevo recorrido de la línea 101 por obras en calle San Juan", ((Map<?, ?>) noticias.getItem(0)).get("descripcion"));

        // Position 2 is zero-based, so this is the third news, whose code is 105.
        lista.performItemClick(noticias.getView(2, null, lista), 2, 2);
        Intent intent = shadowOf(menu.main).getNextStartedActivity();
        assertEquals("105", intent.getStringExtra("codNoticia"));

        // The executor override is static, so Post's own tasks also queue in menu.tareas and
        // esperar runs them.
        Post post = Robolectric.buildActivity(Post.class, intent).setup().get();
        menu.esperar();
        assertEquals("Horarios especiales de transporte para el fin de semana largo", ((TextView) post.findViewById(R.id.titulo)).getText().toString());
        // The blank line between the two paragraphs of the body is kept as "\n\n".
        assertEquals("El sábado y el domingo rigen los horarios de feriado.\n\nEl lunes el servicio vuelve a su horario habitual.",
                ((TextView) post.findViewById(R.id.descripcion)).getText().toString());
    }
}
