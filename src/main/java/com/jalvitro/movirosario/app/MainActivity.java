/*
 * Builds a drawer with three entries, each a title and an icon. A tap on an entry calls
 * mostrarMenu with its position and then closes the drawer. mostrarMenu empties the back stack and
 * swaps content_frame to the matching menu page. The public statics are shared values that the
 * launcher fills and other screens read. Until the launcher sets them, the two message strings are
 * empty strings rather than null.
 */
package com.jalvitro.movirosario.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvitro.movirosario.R;
import com.jalvitro.movirosario.adapters.NavigationAdapter;
import com.jalvitro.movirosario.fragments.MenuOne;
import com.jalvitro.movirosario.fragments.MenuThree;
import com.jalvitro.movirosario.fragments.MenuTwo;
import com.jalvitro.movirosario.model.ItemsMenu;

import java.util.ArrayList;

/**
 * Main screen: the navigation menu (a drawer) chooses the menu page shown in content_frame (MenuOne first); each
 * menu button replaces content_frame with its screen on the back stack, so Back returns to the
 * menu. The statics are filled by SplashScreen from the configuration file.
 */
public class MainActivity extends FragmentActivity {
    public static int contModoAccesible;
    public static String msjErrorCuandoLlega = "";
    public static String msjPuntosRecarga = "";
    public static int maxHoraProgramada;
    public static String direccionIP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ArrayList<ItemsMenu> items = new ArrayList<ItemsMenu>();
        items.add(new ItemsMenu(getString(R.string.menu_uno), R.drawable.menu_viajes));
        items.add(new ItemsMenu(getString(R.string.menu_dos), R.drawable.menu_ciudad));
        items.add(new ItemsMenu(getString(R.string.menu_tres), R.drawable.menu_mas));
        ListView lista = (ListView) findViewById(R.id.lista_menu);
        lista.setAdapter(new NavigationAdapter(this, items));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mostrarMenu(position);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
            }
        });
        // Only on first creation: after a recreation the fragment manager restores content_frame
        // itself, and adding here again would stack a second MenuOne over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new MenuOne()).commit();
        }
    }

    public void mostrarMenu(int pagina) {
        // Position 0 gives MenuOne and 1 gives MenuTwo. Any other position, including 2, falls
        // through to MenuThree.
        Fragment menu = pagina == 0 ? new MenuOne() : pagina == 1 ? new MenuTwo() : new MenuThree();
        // A null name with the inclusive flag pops every entry, so screens opened from the
        // previous page are dropped and Back cannot return into them after the switch.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, menu).commit();
    }
}
