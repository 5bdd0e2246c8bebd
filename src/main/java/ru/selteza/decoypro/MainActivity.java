/*
 * Main screen of a sound player: it loads a song catalogue from a string array resource, lets the
 * user pick a type and a song through ChooseActivity, and plays the chosen asset through Player.
 * Each song repeats a configured number of times with a pause between plays. Picks come back
 * through shared preferences rather than through the result intent. Each played song is pushed
 * into a four-slot history kept in preferences and shown on four buttons that replay it. The
 * camera flash works as a torch, through the legacy Camera API before Lollipop and
 * FlashlightController from Lollipop on.
 */
package ru.selteza.decoypro;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener {

    public final static String SONG_KEY = "song";
    public final static String CHOOSED_SONG_KEY = "choosed";
    public final static String TYPE_KEY = "type";
    public final static String PAUSE_KEY = "pause";
    public final static String MODE_KEY = "mode";
    public final static String REPEATS_KEY = "repeates";

    public final static String SONG1_KEY = "song1";
    public final static String SONG2_KEY = "song2";
    public final static String SONG3_KEY = "song3";
    public final static String SONG4_KEY = "song4";

    private final static int CHOOSE_TYPE_CODE = 1001;
    private final static int CHOOSE_SONG_CODE = 1002;

    public final static int PAUSE_DEFAULT = 3;
    public final static int REPEATS_DEFAULT = 1;

    /**
     * Names of the songs that fill the four history slots. They also serve as fallbacks when a
     * preference is missing or names an unknown song, and initData sets them.
     */
    public String DEFAULT1;
    public String DEFAULT2;
    public String DEFAULT3;
    public String DEFAULT4;

    private ImageButton flashlightButton;
    private TextView chooseTypeButton;
    private TextView chooseSongButton;
    private TextView startButton;
    private TextView stopButton;
    private TextView song1Button;
    private TextView song2Button;
    private TextView song3Button;
    private TextView song4Button;

    private Camera camera1;
    private Camera.Parameters parameters;

    private FlashlightController flashlightController;

    private boolean isFlashOn;
    private SharedPreferences preferences;
    private Player player;
    /**
     * Plays finished in the current run; startPlaying resets it and onCompletion compares it with
     * the repeats setting.
     */
    private int playedTimes;
    private Timer playFileTimer;
    private TimerTask playFileTask;
    private Song currentSong;
    /**
     * Catalogue built in initData and read statically by ChooseActivity, so it is filled only
     * after this activity has been created.
     */
    public static ArrayList<Song> songs;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        // Must run before anything below calls getSongByName, since it fills songs and the
        // defaults.
        initData();

        flashlightButton = findViewById( R.id.flashlight );

        // Without a flash the button stays in the layout but is hidden and gets no listener.
        if( !getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_FLASH ) ) {
            flashlightButton.setVisibility( View.INVISIBLE );
        } else {
            flashlightButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // The icon flips at once on the UI thread while the camera call runs on a
                    // worker thread; turnOnFlashlight puts the icon back if the legacy camera
                    // fails.
                    if( isFlashOn ) {
                        flashlightButton.setImageResource( R.drawable.light_off );
                        new Thread( new Runnable() {
                            @Override
                            public void run() {
                                turnOffFlashlight();
                            }
                        } ).start();
                    } else {
                        flashlightButton.setImageResource( R.drawable.light_on );
                        new Thread( new Runnable() {
                            @Override
                            public void run() {
                                turnOnFlashlight();
                            }
                        } ).start();
                    }
                }
            } );
        }

        chooseTypeButton = findViewById( R.id.choose_type );
        chooseTypeButton.setText( preferences.getString( TYPE_KEY, getResources().getString( R.string.choose_type ) ) );
        chooseTypeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                Intent intent = new Intent( MainActivity.this, ChooseActivity.class );
                intent.putExtra( MODE_KEY, TYPE_KEY );
                startActivityForResult( intent, CHOOSE_TYPE_CODE );
            }
        } );

        chooseSongButton = findViewById( R.id.choose_song );
        // Without a stored pick the song falls back to DEFAULT1, but the button keeps its layout
        // text until the user chooses a song.
        currentSong = getSongByName( preferences.getString( CHOOSED_SONG_KEY, DEFAULT1 ) );
        if( preferences.contains( CHOOSED_SONG_KEY ) ) chooseSongButton.setText( currentSong.name );
        chooseSongButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                Intent intent = new Intent( MainActivity.this, ChooseActivity.class );
                intent.putExtra( MODE_KEY, SONG_KEY );
                // The song list is filtered by the stored type, or by the default song's type if
                // no type has been chosen yet.
                intent.putExtra( TYPE_KEY, preferences.getString( TYPE_KEY, getSongByName( DEFAULT1 ).typeName ) );
                startActivityForResult( intent, CHOOSE_SONG_CODE );
            }
        } );

        startButton = findViewById( R.id.start );
        startButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                startPlaying( currentSong.name );
            }
        } );

        stopButton = findViewById( R.id.stop );
        stopButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Stops the sound and any pending repeat but leaves playedTimes as it is; the next
                // startPlaying resets it.
                player.stopPlaying();
                if( playFileTask != null ) {
                    playFileTask.cancel();
                    playFileTimer.cancel();
                }
            }
        } );

        song1Button = findViewById( R.id.song1 );
        song1Button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                currentSong = getSongByName( preferences.getString( SONG1_KEY, DEFAULT1 ) );
                chooseTypeButton.setText( currentSong.typeName );
                chooseSongButton.setText( currentSong.name );
                startPlaying( currentSong.name );
            }
        } );

        song2Button = findViewById( R.id.song2 );
        song2Button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                currentSong = getSongByName( preferences.getString( SONG2_KEY, DEFAULT2 ) );
                chooseTypeButton.setText( currentSong.typeName );
                chooseSongButton.setText( currentSong.name );
                startPlaying( currentSong.name );
            }
        } );

        song3Button = findViewById( R.id.song3 );
        song3Button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                currentSong = getSongByName( preferences.getString( SONG3_KEY, DEFAULT3 ) );
                chooseTypeButton.setText( currentSong.typeName );
                chooseSongButton.setText( currentSong.name );
                startPlaying( currentSong.name );
            }
        } );

        song4Button = findViewById( R.id.song4 );
        song4Button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                currentSong = getSongByName( preferences.getString( SONG4_KEY, DEFAULT4 ) );
                chooseTypeButton.setText( currentSong.typeName );
                chooseSongButton.setText( currentSong.name );
                startPlaying( currentSong.name );
            }
        } );

        showHistory();
    }


    /**
     * Restarts from scratch. Stopping first leaves Player stopped, so its next playFile resets the
     * MediaPlayer, and cancelling the timer keeps a pending repeat of the previous song from
     * firing. The song enters the history before its first play.
     */
    private void startPlaying( String newSong ) {
        player.stopPlaying();
        if( playFileTask != null ) {
            playFileTask.cancel();
            playFileTimer.cancel();
        }

        playedTimes = 0;

        rotateHistory( newSong );

        showHistory();

        playFile();
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.menu_main, menu );
        return true;
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if( item.getItemId() == R.id.menu_settings ) {
            startActivity( new Intent( this, SettingsActivity.class ) );
        } else if( item.getItemId() == R.id.menu_about ) {
            startActivity( new Intent( this, AboutActivity.class ) );
        }
        return super.onOptionsItemSelected( item );
    }


    /**
     * Opens the legacy camera once and caches its parameters; a failure is only logged and leaves
     * camera1 null.
     */
    private void initCamera1() {
        try {
            if( camera1 == null ) {
                camera1 = Camera.open();
                if( camera1 != null ) {
                    parameters = camera1.getParameters();
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    private void initCamera2() {
        if( flashlightController == null ) {
            flashlightController = new FlashlightController( this );
            flashlightController.initialize();
        }
    }


    /**
     * Camera access is acquired here and given up in onStop, so it is held only while the activity
     * is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            initCamera2();
        } else {
            initCamera1();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            flashlightController.killFlashlight();
        } else {
            if( camera1 != null ) {
                turnOffFlashlight();
                camera1.release();
                camera1 = null;
            }
        }
        // The flag and icon are reset so they match the flash, which is off after the camera is
        // released.
        isFlashOn = false;
        flashlightButton.setImageResource( R.drawable.light_off );
    }


    @Override
    public void onDestroy() {
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            flashlightController.killFlashlight();
        } else {
            if( camera1 != null ) {
                turnOffFlashlight();
                camera1.release();
                camera1 = null;
            }
        }
        // The timer is cancelled before the player is released so a pending repeat cannot reach
        // it; player is then nulled, which playFile checks.
        if( playFileTimer != null ) playFileTimer.cancel();
        if( player != null ) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // After a type is picked the song list opens right away, filtered by that type, so
        // choosing a type always leads into choosing a song.
        if( requestCode == CHOOSE_TYPE_CODE && resultCode == RESULT_OK ) {
            chooseTypeButton.setText( preferences.getString( TYPE_KEY, getResources().getString( R.string.choose_type ) ) );
            Intent intent = new Intent( MainActivity.this, ChooseActivity.class );
            intent.putExtra( MODE_KEY, SONG_KEY );
            intent.putExtra( TYPE_KEY, preferences.getString( TYPE_KEY, getSongByName( DEFAULT1 ).typeName ) );
            startActivityForResult( intent, CHOOSE_SONG_CODE );
        } else if( requestCode == CHOOSE_SONG_CODE && resultCode == RESULT_OK ) {
            // The pick is read from preferences, where ChooseActivity committed it; the result
            // intent carries nothing.
            currentSong = getSongByName( preferences.getString( CHOOSED_SONG_KEY, DEFAULT1 ) );
            chooseSongButton.setText( currentSong.name );
        }
    }


    /**
     * Linear search by exact name that returns the first match; any name not found, including
     * null, resolves to the DEFAULT1 song.
     */
    public Song getSongByName( String name ) {
        Song result = null;

        for( Song song : songs ) {
            if( song.name.equals( name ) ) {
                result = song;
                break;
            }
        }

        if( result == null ) {
            result = getSongByName( DEFAULT1 );
        }

        return result;
    }


    /**
     * Player calls this after each play ends. With repeats 3 and pause 3, the first end gives
     * playedTimes 1 < 3 and schedules playFile 3000 ms later; after the third end 3 < 3 fails and
     * playback stops.
     */
    @Override
    public void onCompletion( MediaPlayer mediaPlayer ) {
        playedTimes++;
        // The previous repeat's Timer has run its task; cancelling it ends its thread.
        if( playFileTimer != null ) playFileTimer.cancel();
        if( playedTimes < preferences.getInt( REPEATS_KEY, REPEATS_DEFAULT ) ) {
            // A fresh Timer is needed each time because a cancelled Timer cannot schedule again.
            playFileTimer = new Timer();
            playFileTask = new TimerTask() {
                @Override
                public void run() {
                    playFile();
                }
            };
            // The pause setting is in seconds and is turned into milliseconds; the task then runs
            // playFile on the timer's own thread.
            playFileTimer.schedule( playFileTask, preferences.getInt( PAUSE_KEY, PAUSE_DEFAULT ) * 1000 );
        }
    }


    /**
     * Plays the asset file of currentSong, and does nothing once onDestroy has released and nulled
     * the player.
     */
    private void playFile() {
        if( player != null ) player.playFile( this, currentSong.fileName );
    }


    /**
     * Runs on a worker thread. The legacy path sets torch mode and starts the preview; isFlashOn
     * becomes true only if no exception occurred.
     */
    private void turnOnFlashlight() {
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            flashlightController.setFlashlight( true );
        } else {
            try {
                parameters.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );
                camera1.setParameters( parameters );
                camera1.startPreview();
            } catch ( Exception e ) {
                e.printStackTrace();
                // The flash did not come on: the icon goes back to off.
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        flashlightButton.setImageResource( R.drawable.light_off );
                    }
                } );
                return;
            }
        }
        isFlashOn = true;
    }


    private void turnOffFlashlight() {
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            flashlightController.setFlashlight( false );
        } else {
            try {
                parameters.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
                camera1.setParameters( parameters );
                camera1.stopPreview();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        // isFlashOn is cleared even if the legacy call throws, so the next tap tries to turn the
        // flash on.
        isFlashOn = false;
    }


    /**
     * Copies the four history slots from preferences onto the buttons, using the defaults for
     * slots never written.
     */
    private void showHistory() {
        song1Button.setText( preferences.getString( SONG1_KEY, DEFAULT1 ) );
        song2Button.setText( preferences.getString( SONG2_KEY, DEFAULT2 ) );
        song3Button.setText( preferences.getString( SONG3_KEY, DEFAULT3 ) );
        song4Button.setText( preferences.getString( SONG4_KEY, DEFAULT4 ) );
    }


    /**
     * Adds a song at the front only if it is in none of the four slots. Writes go from the oldest
     * slot down, so each value is read before it is overwritten: with A, B, C, D, playing E leaves
     * E, A, B, C and drops D, while playing C changes nothing.
     */
    private void rotateHistory( String newSong ) {
        if( !newSong.equals( preferences.getString( SONG1_KEY, DEFAULT1 ) ) &&
                !newSong.equals( preferences.getString( SONG2_KEY, DEFAULT2 ) ) &&
                !newSong.equals( preferences.getString( SONG3_KEY, DEFAULT3 ) ) &&
                !newSong.equals( preferences.getString( SONG4_KEY, DEFAULT4 ) ) ) {
            preferences.edit().putString( SONG4_KEY, preferences.getString( SONG3_KEY, DEFAULT3 ) ).commit();
            preferences.edit().putString( SONG3_KEY, preferences.getString( SONG2_KEY, DEFAULT2 ) ).commit();
            preferences.edit().putString( SONG2_KEY, preferences.getString( SONG1_KEY, DEFAULT1 ) ).commit();
            preferences.edit().putString( SONG1_KEY, newSong ).commit();
        }
    }


    /**
     * Resolves a colour resource through ContextCompat from API 23 on, and through the older
     * Resources.getColor below that.
     */
    public static final int getColor( Context context, int id ) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return ContextCompat.getColor( context, id );
        } else {
            return context.getResources().getColor( id );
        }
    }


    private void initData() {
        player = new Player( this );

        String[] values = getResources().getStringArray( R.array.songs );

        songs = new ArrayList<>();

        // The string array holds flat triples, each making one Song; integer division drops up to
        // two leftover entries, so 10 entries give 3 songs.
        for( int i = 0; i < values.length / 3; i++ ) {
            songs.add( new Song( values[i * 3], values[i * 3 + 1], values[i * 3 + 2] ) );
        }

        // The defaults are fixed catalogue positions, so the array must hold at least 55 triples.
        DEFAULT1 = songs.get( 11 ).name;
        DEFAULT2 = songs.get( 27 ).name;
        DEFAULT3 = songs.get( 38 ).name;
        DEFAULT4 = songs.get( 54 ).name;
    }
}
