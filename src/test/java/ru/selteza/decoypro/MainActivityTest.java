/*
 * Drives MainActivity through its views in Robolectric, as a user would, and checks playback, the
 * history slots, the choice screens, the torch and the menu screens. The shadow media player gives
 * every sound a fixed length and records each data source it prepares in played, so counting
 * entries counts plays and comparing sources tells which asset played. MainActivity reads the
 * shared preferences while it is created, so each test writes its settings before start. Choice
 * screens are opened from the started intent and their result is fed back by hand, standing in for
 * the real round trip between activities.
 */
package ru.selteza.decoypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each job started as its user starts it: from MainActivity, the launcher.
 */
@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {

    /**
     * Gets one entry for each data source the shadow player prepares, in order; its size is the
     * number of plays.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * The application's default preferences, the same store MainActivity and SettingsActivity read
     * and write.
     */
    private SharedPreferences preferences;
    private MainActivity activity;


    @Before
    public void setUp() {
        // Each sound lasts 500 ms; an asset is known by its offset in the resource apk.
        ShadowMediaPlayer.setMediaInfoProvider( dataSource -> {
            played.add( dataSource );
            return new ShadowMediaPlayer.MediaInfo( 500, 0 );
        } );
        // asset builds the very same string from an asset's start offset, so equal data sources
        // mean the same asset file.
        DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset at " + offset );
        preferences = PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() );
    }


    private void start() {
        // setupActivity runs create, start and resume, so everything MainActivity reads in
        // onCreate must be set before this call.
        activity = Robolectric.setupActivity( MainActivity.class );
    }


    private String text( Activity screen, int id ) {
        return ( (TextView) screen.findViewById( id ) ).getText().toString();
    }


    private void tap( int id ) {
        activity.findViewById( id ).performClick();
    }


    private DataSource asset( Song song ) throws Exception {
        return DataSource.toDataSource( "asset at " + activity.getAssets().openFd( song.fileName ).getStartOffset() );
    }


    private ShadowMediaPlayer mediaPlayer() {
        // Reaches by reflection into the activity's field player and its field mediaPlayer;
        // renaming either field breaks every test using this.
        return shadowOf( (MediaPlayer) ReflectionHelpers.getField( ReflectionHelpers.getField( activity, "player" ), "mediaPlayer" ) );
    }


    /**
     * Lets the current sound end, then gives a scheduled repeat the real time its Timer needs.
     */
    private void playOn() throws InterruptedException {
        // Moving the main looper's clock past the 500 ms length fires the completion; the sleep
        // lets a Timer thread post a scheduled repeat, which idle then runs.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
        Thread.sleep( 300 );
        shadowOf( Looper.getMainLooper() ).idle();
    }


    private List<String> history() {
        List<String> names = new ArrayList<>();
        // The four history slots in screen order; a newly played call goes into the first.
        for( int id : new int[] { R.id.song1, R.id.song2, R.id.song3, R.id.song4 } ) {
            names.add( text( activity, id ) );
        }
        return names;
    }


    private List<String> rows( ChooseActivity choose ) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = choose.getListView().getAdapter();
        for( int i = 0; i < adapter.getCount(); i++ ) {
            // Each adapter item is a map, and the shown text sits under the key name.
            rows.add( ( (Map<?, ?>) adapter.getItem( i ) ).get( "name" ).toString() );
        }
        return rows;
    }


    /**
     * Opens the ChooseActivity that MainActivity started last; a null row backs out of it.
     */
    private ChooseActivity choose( String row ) {
        // getNextStartedActivityForResult consumes the intent, so the next call gets the screen
        // started after this one.
        ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
        ChooseActivity choose = Robolectric.buildActivity( ChooseActivity.class, started.intent ).setup().get();
        if( row == null ) {
            choose.finish();
        } else {
            shadowOf( choose.getListView() ).performItemClick( rows( choose ).indexOf( row ) );
        }
        assertTrue( choose.isFinishing() );
        // Passes the chooser's result code and data back to MainActivity as the framework would on
        // return.
        shadowOf( activity ).receiveResult( started.intent, shadowOf( choose ).getResultCode(), shadowOf( choose ).getResultIntent() );
        return choose;
    }


    @Test
    public void mainScreenShowsTypeHistoryAndFlashButtonOnlyWithAFlash() {
        start();
        String[] songs = activity.getResources().getStringArray( R.array.songs );
        assertEquals( activity.getString( R.string.choose_type ), text( activity, R.id.choose_type ) );
        // The string array is read with a stride of three, index i*3 giving the name of song i;
        // the default history holds songs 11, 27, 38 and 54.
        assertEquals( List.of( songs[11 * 3], songs[27 * 3], songs[38 * 3], songs[54 * 3] ), history() );
        // No flash feature is declared yet, so the button stays hidden.
        assertEquals( View.INVISIBLE, activity.findViewById( R.id.flashlight ).getVisibility() );

        preferences.edit().putString( MainActivity.TYPE_KEY, "Deer" ).commit();
        // The feature is set before a fresh start, since the button's visibility is decided while
        // the screen is created.
        shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_CAMERA_FLASH, true );
        start();
        assertEquals( "Deer", text( activity, R.id.choose_type ) );
        assertEquals( View.VISIBLE, activity.findViewById( R.id.flashlight ).getVisibility() );
    }


    @Test
    public void choosingATypeSavesItAndOpensItsCalls() {
        start();
        tap( R.id.choose_type );
        ChooseActivity types = choose( "Deer" );
        List<String> rows = rows( types );
        assertEquals( 8, rows.size() );
        assertEquals( 8, rows.stream().distinct().count() );
        ListAdapter adapter = types.getListView().getAdapter();
        // Neighbouring rows get different background colours.
        assertNotEquals( ( (ColorDrawable) adapter.getView( 0, null, null ).getBackground() ).getColor(),
                ( (ColorDrawable) adapter.getView( 1, null, null ).getBackground() ).getColor() );
        assertEquals( "Deer", preferences.getString( MainActivity.TYPE_KEY, null ) );
        assertEquals( "Deer", text( activity, R.id.choose_type ) );

        // Picking a type at once starts a second chooser for that type's calls; peeking leaves it
        // queued, and it is consumed at the next getNextStartedActivityForResult.
        Intent calls = shadowOf( activity ).peekNextStartedActivityForResult().intent;
        assertEquals( MainActivity.SONG_KEY, calls.getStringExtra( MainActivity.MODE_KEY ) );
        assertEquals( "Deer", calls.getStringExtra( MainActivity.TYPE_KEY ) );

        // Backing out of the list changes nothing.
        shadowOf( activity ).getNextStartedActivityForResult();
        tap( R.id.choose_type );
        choose( null );
        assertEquals( "Deer", text( activity, R.id.choose_type ) );
        // After backing out, no call list is started.
        assertNull( shadowOf( activity ).getNextStartedActivityForResult() );
    }


    @Test
    public void choosingACallOfTheSavedTypeMakesItCurrent() throws Exception {
        // With Geese saved, the call list holds just that type's seven calls in this order.
        preferences.edit().putString( MainActivity.TYPE_KEY, "Geese" ).commit();
        start();
        tap( R.id.choose_song );
        ChooseActivity calls = choose( "Snow goose" );
        assertEquals( List.of( "Greylag goose", "White-fronted goose", "Bean goose", "Canada goose honk",
                "Goose feeding cluck", "Brant goose", "Snow goose" ), rows( calls ) );
        assertEquals( "Snow goose", text( activity, R.id.choose_song ) );

        tap( R.id.start );
        assertEquals( asset( activity.getSongByName( "Snow goose" ) ), mediaPlayer().getDataSource() );
    }


    @Test
    public void startPlaysTheCurrentCallAndPutsANewOneFirstInTheHistory() throws Exception {
        // An unknown saved call falls back to the first default.
        preferences.edit().putString( MainActivity.CHOOSED_SONG_KEY, "No such call" ).commit();
        start();
        List<String> defaults = history();
        tap( R.id.start );
        // The unknown name falls back to song 11, the first history slot.
        assertEquals( asset( MainActivity.songs.get( 11 ) ), mediaPlayer().getDataSource() );
        assertEquals( ShadowMediaPlayer.State.STARTED, mediaPlayer().getState() );
        // Song 11 already fills the first slot, so playing it leaves the history unchanged.
        assertEquals( defaults, history() );

        preferences.edit().putString( MainActivity.CHOOSED_SONG_KEY, "Quail" ).commit();
        start();
        tap( R.id.start );
        assertEquals( asset( activity.getSongByName( "Quail" ) ), mediaPlayer().getDataSource() );
        // Quail goes first, the older entries move down one slot and the fourth default drops out.
        assertEquals( List.of( "Quail", defaults.get( 0 ), defaults.get( 1 ), defaults.get( 2 ) ), history() );
    }


    @Test
    public void aCallPlaysAsManyTimesAsSetWithThePauseBetween() throws Exception {
        // Two plays with no pause: after the first 500 ms the repeat is prepared and playing;
        // after the second, no third is prepared and the player stays completed.
        preferences.edit().putInt( MainActivity.REPEATS_KEY, 2 ).putInt( MainActivity.PAUSE_KEY, 0 ).commit();
        start();
        tap( R.id.start );
        playOn();
        assertEquals( 2, played.size() );
        assertEquals( ShadowMediaPlayer.State.STARTED, mediaPlayer().getState() );
        playOn();
        assertEquals( 2, played.size() );
        assertEquals( ShadowMediaPlayer.State.PLAYBACK_COMPLETED, mediaPlayer().getState() );
    }


    @Test
    public void stopEndsThePlayAndThePendingRepeat() throws Exception {
        preferences.edit().putInt( MainActivity.REPEATS_KEY, 3 ).putInt( MainActivity.PAUSE_KEY, 1 ).commit();
        start();
        tap( R.id.start );
        tap( R.id.stop );
        // Stop during the first play leaves the player stopped.
        assertEquals( ShadowMediaPlayer.State.STOPPED, mediaPlayer().getState() );

        tap( R.id.start );
        // The first play ends and a repeat waits for its pause of 1 s.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
        tap( R.id.stop );
        Thread.sleep( 1300 );
        shadowOf( Looper.getMainLooper() ).idle();
        // One prepared source for each tap of start; the repeat pending when stop came never
        // plays, even after more than its 1 s pause.
        assertEquals( 2, played.size() );
    }


    @Test
    public void aHistorySlotBecomesCurrentAndPlaysWithoutReordering() throws Exception {
        start();
        List<String> before = history();
        // The third slot holds song 38 of the defaults.
        tap( R.id.song3 );
        Song song = MainActivity.songs.get( 38 );
        assertEquals( song.typeName, text( activity, R.id.choose_type ) );
        assertEquals( song.name, text( activity, R.id.choose_song ) );
        assertEquals( asset( song ), mediaPlayer().getDataSource() );
        assertEquals( ShadowMediaPlayer.State.STARTED, mediaPlayer().getState() );
        // Playing a slot neither moves it nor changes the others.
        assertEquals( before, history() );
    }


    @Test
    public void theTorchFollowsTheFlashButtonAndGoesOffWhenTheScreenStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf( context.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_CAMERA_FLASH, true );
        CameraManager cameraManager = (CameraManager) context.getSystemService( Context.CAMERA_SERVICE );
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf( characteristics ).set( CameraCharacteristics.FLASH_INFO_AVAILABLE, true );
        // Camera 0 reports a flash, so FlashlightController finds it and can switch its torch.
        shadowOf( cameraManager ).addCamera( "0", characteristics );
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        activity = controller.get();
        ImageButton button = activity.findViewById( R.id.flashlight );

        for( boolean on : new boolean[] { true, false, true } ) {
            tap( R.id.flashlight );
            // The torch is switched on a thread of its own.
            Thread.sleep( 300 );
            assertEquals( on, shadowOf( cameraManager ).getTorchMode( "0" ) );
            // The button's image follows the torch, light_on while lit and light_off otherwise.
            assertEquals( on ? R.drawable.light_on : R.drawable.light_off, shadowOf( button.getDrawable() ).getCreatedFromResId() );
        }
        // Pausing and stopping the screen must leave the torch off although it was last switched
        // on.
        controller.pause().stop();
        assertFalse( shadowOf( cameraManager ).getTorchMode( "0" ) );
    }


    /**
     * Opens a screen from MainActivity's options menu, checks the intent targets that class and
     * builds the screen with it.
     */
    private <T extends Activity> ActivityController<T> fromMenu( int item, Class<T> screen ) {
        start();
        shadowOf( activity ).clickMenuItem( item );
        Intent intent = shadowOf( activity ).getNextStartedActivity();
        assertEquals( screen.getName(), intent.getComponent().getClassName() );
        return Robolectric.buildActivity( screen, intent ).setup();
    }


    @Test
    public void settingsSaveThePauseAndThePlaysAsIntsAndKeepAClearedValue() {
        preferences.edit().putInt( MainActivity.REPEATS_KEY, 4 ).commit();
        ActivityController<SettingsActivity> settings = fromMenu( R.id.menu_settings, SettingsActivity.class );
        EditText pause = settings.get().findViewById( R.id.pause );
        EditText repeats = settings.get().findViewById( R.id.repeats );
        // No pause was saved, so the field shows the default, 3.
        assertEquals( "3", pause.getText().toString() );
        assertEquals( "4", repeats.getText().toString() );

        pause.setText( "5" );
        repeats.setText( "" );
        // Pausing the screen saves both fields; the cleared repeats field keeps the saved 4.
        settings.pause().stop();
        assertEquals( 5, preferences.getInt( MainActivity.PAUSE_KEY, 0 ) );
        assertEquals( 4, preferences.getInt( MainActivity.REPEATS_KEY, 0 ) );
    }


    @Test
    public void aboutTellsWhatTheAppDoes() {
        AboutActivity about = fromMenu( R.id.menu_about, AboutActivity.class ).get();
        // The about screen shows the about string in its text view.
        assertEquals( about.getString( R.string.about ), text( about, R.id.about ) );
    }
}
