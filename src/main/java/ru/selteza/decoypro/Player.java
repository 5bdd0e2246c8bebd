/*
 * Wraps one MediaPlayer that plays asset files on the music stream, tracking playing and stopped
 * flags to decide when the player must be reset. After a stop, a completion or a failed load,
 * stopped is true and the next playFile resets before loading. A call made while a file is playing
 * is ignored. Completion is passed on to the listener given at construction, after the flags are
 * updated.
 */
package ru.selteza.decoypro;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class Player {

    private boolean stopped = false;
    private boolean playing = false;

    private MediaPlayer mediaPlayer;


    public Player( final MediaPlayer.OnCompletionListener completionListener ) {
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );

        // The flags change before the listener is called, so a listener that starts the next play
        // sees playing as false.
        mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mp ) {
                stopped = true;
                playing = false;
                completionListener.onCompletion( mp );
            }
        } );
    }


    /**
     * Synchronized because MainActivity calls it both from the UI thread and from its repeat timer
     * thread.
     */
    public synchronized void playFile( Context context, String fileName ) {
        if( !playing ) {
            try {
                if( stopped ) mediaPlayer.reset();
                mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );

                AssetFileDescriptor afd = context.getAssets().openFd( fileName );
                mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                afd.close();
                mediaPlayer.prepare();
                mediaPlayer.start();

                playing = true;
                stopped = false;
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                stopped = true;
            } catch ( IllegalArgumentException iae ) {
                iae.printStackTrace();
                stopped = true;
            }
        }
    }


    public void stopPlaying() {
        if( !stopped ) {
            mediaPlayer.stop();
            playing = false;
            stopped = true;
        }
    }


    public void release() {
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
