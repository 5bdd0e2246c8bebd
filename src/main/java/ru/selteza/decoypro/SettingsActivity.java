package ru.selteza.decoypro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

/**
 * Sets the pause between plays in seconds and the number of plays. Leaving the screen saves each
 * as an int under MainActivity's PAUSE_KEY and REPEATS_KEY; an empty field keeps the saved value.
 */
public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    private EditText pauseField;
    private EditText repeatsField;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_settings );

        preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        pauseField = findViewById( R.id.pause );
        pauseField.setText( String.valueOf( preferences.getInt( MainActivity.PAUSE_KEY, MainActivity.PAUSE_DEFAULT ) ) );

        repeatsField = findViewById( R.id.repeats );
        repeatsField.setText( String.valueOf( preferences.getInt( MainActivity.REPEATS_KEY, MainActivity.REPEATS_DEFAULT ) ) );
    }


    @Override
    protected void onPause() {
        super.onPause();

        saveInt( MainActivity.PAUSE_KEY, pauseField );
        saveInt( MainActivity.REPEATS_KEY, repeatsField );
    }


    /**
     * The field takes digits alone, at most four, so a non-empty text always parses.
     */
    private void saveInt( String key, EditText field ) {
        String value = field.getText().toString();
        if( !value.isEmpty() ) {
            preferences.edit().putInt( key, Integer.parseInt( value ) ).commit();
        }
    }
}
