/*
 * initialize looks up, once, which camera has a flash and stores its id; setFlashlight then acts
 * on that id, so initialize has to run first or nothing is ever switched. On API 23+ a switch is
 * one setTorchMode call. Below that, switching on starts an asynchronous openCamera whose callback
 * builds a texture-backed output surface and a capture session on the main thread, and switching
 * off closes the camera. The controller's own monitor guards torchOn and the camera fields, so a
 * switch-off that lands while the camera is opening is seen by onOpened, which closes the camera
 * at once. Exceptions are printed and swallowed, so state stays as it was.
 */
package ru.selteza.decoypro;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.Collections;

/**
 * Switches the torch of the first camera that has a flash. API 23+ uses
 * CameraManager.setTorchMode; API 21 and 22 open the camera and hold a capture session whose
 * repeating request keeps the flash in torch mode. Without such a camera nothing happens.
 */
@TargetApi( Build.VERSION_CODES.LOLLIPOP )
public class FlashlightController {

    private final CameraManager cameraManager;
    /**
     * The camera2 callbacks of API 21 and 22 run here, since setFlashlight is called off the UI
     * thread, on a thread with no Looper.
     */
    private final Handler handler = new Handler( Looper.getMainLooper() );
    /**
     * Stays null until initialize finds a camera with a flash; while null, setFlashlight only
     * records the wish.
     */
    private String cameraId;
    /**
     * The last requested state, written under the lock before any camera call, so the asynchronous
     * onOpened can tell whether the torch is still wanted.
     */
    private boolean torchOn;
    /**
     * Non-null only from an onOpened that kept the camera until closeCamera; the two surfaces are
     * created with it and released with it, so closeCamera can release them whenever this is set.
     */
    private CameraDevice cameraDevice;
    private SurfaceTexture surfaceTexture;
    private Surface surface;


    public FlashlightController( Context context ) {
        cameraManager = (CameraManager) context.getSystemService( Context.CAMERA_SERVICE );
    }


    public void initialize() {
        try {
            for( String id : cameraManager.getCameraIdList() ) {
                // A missing key reads as null, and Boolean.TRUE.equals counts that as no flash
                // instead of failing on unboxing.
                if( Boolean.TRUE.equals( cameraManager.getCameraCharacteristics( id ).get( CameraCharacteristics.FLASH_INFO_AVAILABLE ) ) ) {
                    cameraId = id;
                    break;
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }


    public synchronized void setFlashlight( boolean enabled ) {
        torchOn = enabled;
        if( cameraId == null ) return;
        try {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                cameraManager.setTorchMode( cameraId, enabled );
            } else if( enabled ) {
                // Opening is skipped while a camera is already held, so a repeated switch-on does
                // not open a second device.
                if( cameraDevice == null ) cameraManager.openCamera( cameraId, cameraCallback, handler );
            } else {
                closeCamera();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }


    /**
     * Turns the torch off and gives the camera up. The controller can be switched on again.
     */
    public void killFlashlight() {
        setFlashlight( false );
    }


    private synchronized void closeCamera() {
        if( cameraDevice != null ) {
            cameraDevice.close();
            cameraDevice = null;
            surface.release();
            surfaceTexture.release();
        }
    }


    private final CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened( final CameraDevice camera ) {
            // Same monitor as setFlashlight and closeCamera, so reading torchOn and storing the
            // camera cannot interleave with a switch-off.
            synchronized( FlashlightController.this ) {
                // Switched off again while the camera was opening.
                if( !torchOn ) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                // The session needs at least one output surface to run a request; the frames
                // written to this texture are never read.
                surfaceTexture = new SurfaceTexture( 0 );
                surface = new Surface( surfaceTexture );
            }
            try {
                camera.createCaptureSession( Collections.singletonList( surface ), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured( CameraCaptureSession session ) {
                        try {
                            CaptureRequest.Builder request = camera.createCaptureRequest( CameraDevice.TEMPLATE_PREVIEW );
                            // A repeating request keeps the flash in torch mode for as long as the
                            // session runs; closing the camera ends the session and so the light.
                            request.set( CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH );
                            request.addTarget( surface );
                            session.setRepeatingRequest( request.build(), null, handler );
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }

                    // On failure the camera stays open and stored, so it is still closed by the
                    // next switch-off.
                    @Override
                    public void onConfigureFailed( CameraCaptureSession session ) {
                    }
                }, handler );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected( CameraDevice camera ) {
            // A disconnect is handled exactly like an error; the error code is not used by
            // onError.
            onError( camera, 0 );
        }

        @Override
        public void onError( CameraDevice camera, int error ) {
            // The camera passed in is closed even if it was never stored; closeCamera then drops
            // and releases whatever camera and surfaces are stored.
            camera.close();
            closeCamera();
        }
    };
}
