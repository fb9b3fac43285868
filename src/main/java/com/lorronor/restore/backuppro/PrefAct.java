/*
 * Settings screen that applies the stored theme, shows SettingsFragment below its own toolbar and
 * closes on the toolbar's up arrow.
 */
package com.lorronor.restore.backuppro;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lorronor.restore.backuppro.archive.SettingsFragment;

public class PrefAct extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Same Theme rule as the main screen; it runs before setContentView so the layout picks it
        // up.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("Theme", 0) == 0) {
            setTheme(R.style.AppThemeLight);
        } else
            setTheme(R.style.AppThemeDark);

        setContentView(R.layout.setting_lay);


        Toolbar toolbar = (Toolbar) findViewById(R.id.set_toolbar);
        toolbar.setTitle(R.string.action_settings);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Uses the platform fragment manager, not the support one, to place the settings fragment
        // in the content container.
        getFragmentManager().beginTransaction().replace(R.id.settings_content, new SettingsFragment()).commit();


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The up arrow acts as back and closes this screen.
                onBackPressed();

            }
        });

    }


}
