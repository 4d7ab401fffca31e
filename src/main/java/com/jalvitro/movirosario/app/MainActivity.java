package com.jalvitro.movirosario.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.jalvitro.movirosario.R;

/**
 * Main screen: three buttons choose the menu page shown in content_frame (MenuOne first); each
 * menu button replaces content_frame with its screen on the back stack, so Back returns to the
 * menu. The statics are filled by SplashScreen from the configuration file.
 */
public class MainActivity extends FragmentActivity {
    public static int contModoAccesible;
    public static String msjErrorCuandoLlega = "";
    public static String msjPuntosRecarga = "";
    public static int maxHoraProgramada;
    public static String direccionIP;

    // The menu pages by class name (MenuOne first), as they stay out of the build until the
    // screens they open come in; the page buttons carry the index as their tag.
    private static final String[] MENUS = {"com.jalvitro.movirosario.fragments.MenuOne",
            "com.jalvitro.movirosario.fragments.MenuTwo", "com.jalvitro.movirosario.fragments.MenuThree"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, Fragment.instantiate(this, MENUS[0])).commit();
        }
    }

    public void mostrarMenu(View v) {
        Fragment menu = Fragment.instantiate(this, MENUS[Integer.parseInt((String) v.getTag())]);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, menu).commit();
    }
}
