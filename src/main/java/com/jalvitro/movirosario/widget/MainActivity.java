/*
 * Started by a tap on a widget row, shows the row's arrival text (or "No Word" if missing) as a
 * long toast, then closes at once.
 */
package com.jalvitro.movirosario.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class MainActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String word = getIntent().getStringExtra(WidgetProvider.EXTRA_WORD);

        Toast.makeText(this, word == null ? "No Word": word, Toast.LENGTH_LONG).show();

        finish();
    }
}
