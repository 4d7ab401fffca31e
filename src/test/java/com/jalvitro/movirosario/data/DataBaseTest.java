/*
 * Checks DataBase against real SQLite files under Robolectric. The first test builds an empty copy
 * of the app database's schema, fills it with route rows, attaches it, and reads lines and a
 * street abbreviation back. The second test only inflates an activity, which shows the build's
 * layout resources and ids are present.
 */
package com.jalvitro.movirosario.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.accesibilidad.Acc_VozAyuda;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    @Test
    public void routeDataAttachedFromAFileIsReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new DataBase(context).Close(); // creates tup.db with its schema
        File route = context.getDatabasePath("route.db");
        // The attached file needs the same tables as the app database, so the freshly created
        // database is copied instead of building the schema again.
        Files.copy(context.getDatabasePath(Variables.nombreDB).toPath(), route.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase source = SQLiteDatabase.openOrCreateDatabase(route, null);
        source.execSQL("INSERT INTO ramales (id_ramal, empresa, linea, desc_cuandollega) VALUES (?, ?, ?, ?)",
                new Object[]{7, 1, "120", "1640"});
        // Line K has no desc_cuandollega. The single line expected below shows that getLineas
        // leaves such a row out.
        source.execSQL("INSERT INTO ramales (id_ramal, empresa, linea) VALUES (?, ?, ?)", new Object[]{8, 1, "K"});
        // The value is stored with trailing spaces, and "CBA" is expected back, so getCallesAbrev
        // returns it trimmed.
        source.execSQL("INSERT INTO calles_abrev (calle, desc) VALUES (?, ?)", new Object[]{"CORDOBA", "CBA  "});
        source.close();

        DataBase db = new DataBase(context);
        // The route rows are only reachable after this attach, since they were written to route.db
        // and not to the app database.
        db.AttachDB(route.getAbsolutePath());

        JSONArray lineas = db.getLineas();
        assertEquals(1, lineas.length());
        assertEquals("120", lineas.getJSONObject(0).getString("linea"));
        // id_linea comes back as the text of id_ramal 7.
        assertEquals("7", lineas.getJSONObject(0).getString("id_linea"));
        assertEquals("CBA", db.getCallesAbrev("CORDOBA").getJSONObject(0).getString("desc"));
        db.Close();
    }

    @Test
    public void layoutsFromTheBuildsResourcesInflate() {
        // setupActivity runs create, start and resume, so the layout is inflated before the button
        // is looked up.
        Acc_VozAyuda activity = Robolectric.setupActivity(Acc_VozAyuda.class);
        assertNotNull(activity.findViewById(R.id.btnSalirModoAccesible));
    }
}
