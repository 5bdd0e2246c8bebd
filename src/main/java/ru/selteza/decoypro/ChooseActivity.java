/*
 * Lists either the distinct song types or the songs of one type from the shared MainActivity.songs
 * catalogue, and saves the tapped entry to default shared preferences before finishing. The mode
 * extra picks which list: the type key lists types, and any other value lists songs whose type
 * equals the type extra. The caller learns only RESULT_OK or RESULT_CANCELED and reads the chosen
 * value back from preferences.
 */
package ru.selteza.decoypro;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseActivity extends ListActivity {

    private Intent result;
    /**
     * Row texts in adapter order; a click position indexes straight into this list, so it must
     * stay in step with the adapter data.
     */
    private ArrayList<String> values;
    private String mode;
    private SharedPreferences preferences;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
            values = new ArrayList<>();

            mode = extras.getString( MainActivity.MODE_KEY );

            // Types are collected once each, in the order they first appear in the catalogue.
            if( mode.equals( MainActivity.TYPE_KEY ) ) {
                for( Song song : MainActivity.songs ) {
                    if( !values.contains( song.typeName ) ) {
                        values.add( song.typeName );
                    }
                }
            } else {
                for( Song song : MainActivity.songs ) {
                    if( song.typeName.equals( extras.getString( MainActivity.TYPE_KEY ) ) ) {
                        values.add( song.name );
                    }
                }
            }

            // SimpleAdapter needs one map per row; each map holds the value under the key name,
            // which is bound to the R.id.name view.
            ArrayList<HashMap<String, String>> data = new ArrayList<>();
            for( String value : values ) {
                HashMap<String, String> m = new HashMap<>();
                m.put( "name", value );
                data.add( m );
            }

            ChooseAdapter adapter = new ChooseAdapter(
                    this,
                    data,
                    R.layout.layout_list_item,
                    new String[] { "name" },
                    new int[] { R.id.name } );

            setListAdapter( adapter );

            getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

                    // commit writes synchronously, so the value is stored before
                    // MainActivity.onActivityResult reads it.
                    if( mode.equals( MainActivity.TYPE_KEY ) ) {
                        preferences.edit().putString( MainActivity.TYPE_KEY, values.get( position ) ).commit();
                    } else {
                        preferences.edit().putString( MainActivity.CHOOSED_SONG_KEY, values.get( position ) ).commit();
                    }

                    result = new Intent();

                    // When this activity is hosted inside a parent activity, the result has to be
                    // set on the parent to reach the caller.
                    if( getParent() == null ) {
                        setResult( RESULT_OK, result );
                    } else {
                        getParent().setResult( RESULT_OK, result );
                    }

                    finish();
                }
            } );
        }

        // Default result set up front: leaving by back press, or arriving without extras, reports
        // RESULT_CANCELED, while a tap later replaces it with RESULT_OK.
        result = new Intent();

        if( getParent() == null ) {
            setResult( RESULT_CANCELED, result );
        } else {
            getParent().setResult( RESULT_CANCELED, result );
        }
    }


    /**
     * Stripes the rows with two alternating translucent ARGB background colours.
     */
    public class ChooseAdapter extends SimpleAdapter {

        private int[] colors = { 0x30FFFFFF, 0x30808080 };


        public ChooseAdapter( Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to ) {
            super( context, data, resource, from, to );
        }


        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            View view = super.getView( position, convertView, parent );

            // Even positions get the first colour and odd positions the second: position 5 gives 5
            // % 2 = 1, the second colour. Setting the colour on every call also repaints recycled
            // views.
            int colorPos = position % colors.length;

            view.setBackgroundColor( colors[colorPos] );

            return view;
        }
    }
}
