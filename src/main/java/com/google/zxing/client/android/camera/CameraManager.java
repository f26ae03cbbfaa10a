/*
 * A single instance, built from the application context, controls one camera and a screen capture
 * pipeline. openDriver opens the camera once and, on first use only, computes screen and preview
 * sizes. It then applies settings and works out the display orientation, which startPreview
 * applies. While previewing, requestPreviewFrame and requestAutoFocus hand a caller's Handler to
 * one-shot camera callbacks; stopPreview detaches both. For screenshots, startScreenshot obtains a
 * MediaProjection through requestMediaProjection, which is stored in static fields shared by all
 * callers. scheduleScreenshotCapture then creates a virtual display and grabs an image,
 * ScreenshotTask saves it as a PNG and opens an activity with it, and releaseScreenshotResources
 * tears the display and reader down.
 */
package com.google.zxing.client.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.FeedbackForScreenShotActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.ScreenRecordPermissionPromptActivity;
import com.google.zxing.client.android.camera.open.OpenCamera;
import com.google.zxing.client.android.camera.open.OpenCameraInterface;
import com.obmeren.intent.IntentUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps the Camera service object: opens and configures the camera, drives preview and autofocus,
 * and captures screenshots through MediaProjection.
 */
public final class CameraManager 
{
	public static final String TAG = CameraManager.class.getSimpleName();
	public final Context context;
	public final CameraConfigManager configManager;
	
	private final PreviewCallback previewCallback;
	/**
	 * Holds the caller's handler between requestAutoFocus and the camera's completion callback.
	 */
	private final AutoFocusHandler autoFocusCallback = new AutoFocusHandler();
	
	/**
	 * Volatile so the double-checked locking in getInstance sees a fully built instance.
	 */
	private static volatile CameraManager instance;
	
	/**
	 * Null while the driver is closed. Most methods return or do nothing in that case.
	 */
	public OpenCamera cameraHolder;
	/**
	 * Set on the first openDriver and not cleared by closeDriver, so screen size, preview size and
	 * a pending manual framing rect are worked out only once.
	 */
	private boolean initialized;
	private boolean previewing;
	
	/**
	 * Pending manual framing size, kept until openDriver can apply it.
	 */
	private int requestedWidth;
	private int requestedHeight;
	/**
	 * Computed in openDriver and applied to the camera in startPreview.
	 */
	private int displayOrientation;
	
	private int cameraId = -1;
	public float scale = 1.0f;
	/**
	 * The spacing of the last two-finger touch, compared on each move to zoom in or out.
	 */
	public float fingerSpacing;
	
	
	public MediaProjection mediaProjection;
	private ImageReader imageReader;
	private VirtualDisplay virtualDisplay;
	private String screenshotPath;
	private boolean screenshotEnabled = false;
	/**
	 * Reset to 0 on each scheduleScreenshotCapture, so the retry limit applies per capture.
	 */
	private int retryCount = 0;
	/**
	 * Both handlers have their pending callbacks removed in releaseScreenshotResources.
	 */
	private Handler captureHandler;
	private Handler delayedHandler;
	
	private static int maxScreenshotRetries = 15;
	/**
	 * Static, so the projection it holds is shared by every caller of requestMediaProjection and
	 * startScreenshot.
	 */
	private static final ProjectionHolder projectionHolder = new CameraManager.ProjectionHolder();
	/**
	 * Set by setResultData together with resultCode and used to build each new projection.
	 */
	private static Intent resultData = null;
	/**
	 * Until Activity.RESULT_OK is stored, requestMediaProjection shows the permission prompt instead.
	 */
	private static int resultCode = 0;
	
	
	
	/**
	 * Scanning rectangle on screen.
	 */
	private Rect framingRect;
	private Rect previewFramingRect;

	
	/**
	 * Toggled between 0 and 1 on each auto-focus request to alternate the focus area size.
	 */
	private int focusAreaMode;
	
	/**
	 * startScreenshot(Context) sets this to true, startScreenshot() to false. onPostExecute reads it
	 * to choose the activity that receives the screenshot.
	 */
	public static boolean fromCaptureActivity = false; 	
	public static boolean screenshotHandled = false;
	
	private CameraManager(Context context) 
	{
		this.context = context;
		this.configManager = new CameraConfigManager(context);
		previewCallback = new PreviewCallback(configManager);
	}
	
	/**
	 * Double-checked locking. The application context is stored, so the instance does not keep an
	 * Activity alive. Calls after the first ignore their context argument.
	 */
	public static CameraManager getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (CameraManager.class)
			{
				if (instance == null)
				{
					instance = new CameraManager(context.getApplicationContext());
					
					return instance;
				}
			}
		}
		
		return instance; 
	}

	/**
	 * Opens the camera driver and initializes the hardware parameters.
	 * 
	 * @param holder
	 *            The surface object which the camera will draw preview frames into.
	 * @throws IOException
	 *             Indicates the camera driver failed to open.
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException
	{
		// An already open camera is reused, so repeated calls only reconfigure it.
		OpenCamera theCamera = cameraHolder;

		if (theCamera == null) 
		{
			theCamera = OpenCameraInterface.open(cameraId);
			
			if (theCamera == null) 
			{
				throw new IOException("Camera.open() failed to return object from driver");
			}
			
			cameraHolder = theCamera;
		}

		if (!initialized) 
		{
			initialized = true;
			
			//Read Parameters from Camera
			Camera.Parameters parameters = null;
			
			parameters = theCamera.camera.getParameters();

			// x is zeroed just before the test, so the resolution is always taken from the default
			// display's size.
			Point theScreenResolution = new Point(); 
			Point size = new Point();
			theScreenResolution.x = 0;
            WindowManager wm = (WindowManager) configManager.context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(size);

            //Set appropriate screen size.
            if (theScreenResolution.x == 0) {
                theScreenResolution.x = size.x;
                theScreenResolution.y = size.y;
            }
            configManager.screenResolution = theScreenResolution;
            
            // Must run before setDesiredParameters below, which applies cameraResolution to the
            // camera.
            configManager.cameraResolution = configManager.findBestPreviewSize(parameters);
            
			// A manual framing request made before initialization is applied here, now that the
			// screen size is known. It is then cleared so it applies once.
			if (requestedWidth > 0 && requestedHeight > 0) 
			{
				setManualFramingRect(requestedWidth, requestedHeight);
				requestedWidth = 0;
				requestedHeight = 0;
			}		
			
			
		}

		Camera camera = theCamera.camera;
		Camera.Parameters parameters = camera.getParameters();
		// The flattened snapshot lets the catch block restore the camera's original settings if
		// configuration throws.
		String parametersFlattened = parameters == null ? null : parameters.flatten(); // Save these, temporarily

		try 
		{
			configManager.setDesiredParameters(theCamera);
			
			android.hardware.Camera.CameraInfo info =
	                   new android.hardware.Camera.CameraInfo();
	           // Orientation is computed from the info of camera 0.
	           android.hardware.Camera.getCameraInfo(0, info);
	           WindowManager windowManager =
	                   (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	           int rotation = windowManager.getDefaultDisplay().getRotation();
	           
	           // Maps the display rotation constant to degrees; for example, ROTATION_90 gives 90.
	           int degrees = 0;
	           switch (rotation) {
	               case Surface.ROTATION_0: degrees = 0; break;
	               case Surface.ROTATION_90: degrees = 90; break;
	               case Surface.ROTATION_180: degrees = 180; break;
	               case Surface.ROTATION_270: degrees = 270; break;
	           }


	           // Camera direction
	           if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	               // Compensate for the mirror of the front camera
	               displayOrientation = (info.orientation + degrees) % 360;
	               // Example front camera: sensor 270 with rotation 90 gives (270 + 90) % 360 = 0,
	               // then (360 - 0) % 360 = 0.
	               displayOrientation = (360 - displayOrientation) % 360;
	           } 
	           else 
	           {
	                 // Back-facing
	                 displayOrientation = (info.orientation - degrees + 360) % 360;
	           }			
			
			
		} 
		catch (RuntimeException re) 
		{
			// Restores the saved settings and retries setDesiredParameters once. A second
			// rejection is only logged, and the camera is left as it is.
			Log.w(TAG, "Camera rejected parameters. Setting only minimal safe-mode parameters");
			Log.i(TAG, "Resetting to saved camera params: " + parametersFlattened);
			// Reset:
			if (parametersFlattened != null) 
			{
				parameters = camera.getParameters();
				parameters.unflatten(parametersFlattened);
				try 
				{
					camera.setParameters(parameters);
					configManager.setDesiredParameters(theCamera);
				} 
				catch (RuntimeException re2) 
				{					
					Log.w(TAG, "Camera rejected even safe-mode parameters! No configuration");
				}
			}
		}
		
		// Runs even after a failed configuration. An IOException here propagates to the caller.
		camera.setPreviewDisplay(holder);		
		
	}
	
    /**
     * Euclidean distance between the first two pointers, so the event must carry at least two.
     * Example: pointers at (0,0) and (3,4) give 5.
     */
    public static float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }	
    
    /**
     * Moves zoom by one step, kept within 0..maxZoom. At a limit the same value is set again.
     * Rejected settings are logged and the zoom stays unchanged.
     */
    public static void adjustZoom(boolean zoomIn, Camera camera)
    {
        try 
        {
        	Camera.Parameters parameters = camera.getParameters();
	        
	        if (parameters.isZoomSupported())
	        {
	        	int maxZoom = parameters.getMaxZoom();
	        	int currentZoom = parameters.getZoom();
	        	
	        	if (zoomIn == true && currentZoom < maxZoom)
	        		currentZoom += 1;
	        	
	        	else if(!zoomIn && currentZoom > 0)
	        		currentZoom -= 1;
	        	
	        	parameters.setZoom(currentZoom);
	        	
	        	try 
                {
	        		camera.setParameters(parameters);
                } 
		        catch (RuntimeException re2) 
				{		        	
		        	Log.w(TAG, "Camera rejected even safe-mode parameters! No configuration");
		        	
				}	            	
	        	
	        }
	        
	        else
	        {
	        	Log.i(TAG, "zoom not supported");
	        }
        }
        
        catch (RuntimeException re)
        {
        	Log.w(TAG, "Camera rejected even safe-mode parameters! No configuration");

        }
        
        return;
    }
    
    /**
     * Limits a value to the -1000..1000 range used for camera areas. Example: 1200 becomes 1000,
     * and -1500 becomes -1000.
     */
    public static int clampAreaCoordinate(int value)
    {
	    if (value > 1000) 
	    {
	        value = 1000;
	    } 
	    else if (value < -1000)
	    {
	        value = -1000;
	    }
	    
	    return value; 
    }	

	/**
	 * Closes the camera driver if still in use.
	 */
	public synchronized void closeDriver() 
	{
		if (cameraHolder != null) 
		{
			// Released and nulled so the next openDriver opens a fresh camera. initialized stays
			// true, so sizes are not recomputed then.
			cameraHolder.camera.release();
			cameraHolder = null;
			
			// Make sure to clear these each time we close the camera, so that any scanning rect
			// requested by intent is forgotten.
			framingRect = null;
			previewFramingRect = null;			
		}
	}

	/**
	 * Asks the camera hardware to begin drawing preview frames to the screen.
	 */
	public synchronized void startPreview() 
	{
		OpenCamera theCamera = cameraHolder;
		
		// The previewing flag makes repeated calls do nothing until stopPreview.
		if (theCamera != null && !previewing) 
		{
			//setting camera orientation
			theCamera.camera.setDisplayOrientation(displayOrientation);
			theCamera.camera.startPreview();
			previewing = true;			
		}
	}

	/**
	 * Tells the camera to stop drawing preview frames.
	 */
	public synchronized void stopPreview() 
	{
		if (cameraHolder != null && previewing)
		{
			cameraHolder.camera.stopPreview();
			// Detaches handlers from both callbacks. AutoFocusHandler sends nothing when its
			// handler is null.
			previewCallback.setHandler(null, 0);
			autoFocusCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/**
	 * Turns the torch on or off if it is not already in the requested state.
	 */
	public synchronized void setTorch(boolean newSetting) 
	{
		OpenCamera theCamera = cameraHolder;
		
		if (theCamera != null)
		{
			// The light counts as on in "on" as well as in "torch" mode
			boolean currentSetting = false;
			Camera camera = theCamera.camera;
			
			if (camera != null)
			{
				Camera.Parameters currentParameters = camera.getParameters();
				
				if (currentParameters != null)
				{
					String currentFlashMode = currentParameters.getFlashMode();
					currentSetting = currentFlashMode != null
							&& (Camera.Parameters.FLASH_MODE_ON.equals(currentFlashMode)
							|| Camera.Parameters.FLASH_MODE_TORCH.equals(currentFlashMode));
				}
			}
			
			// Parameters are written only when the requested state differs from the current one.
			if (newSetting != currentSetting) 
			{
				Camera.Parameters parameters = null;
				
				parameters = theCamera.camera.getParameters();
				
	    		String flashMode;
				
	    		if (newSetting) 
	    		{
	    			// Torch is preferred over on. When no mode matches, the flash mode is left as
	    			// it was, but the parameters are still written back.
	    			flashMode = CameraConfigManager.findSettableValue(parameters.getSupportedFlashModes(),
	    					Camera.Parameters.FLASH_MODE_TORCH,
	    					Camera.Parameters.FLASH_MODE_ON);
	    		} 
	    		
	    		else 
	    		{
	    			flashMode = CameraConfigManager.findSettableValue(parameters.getSupportedFlashModes(),
	    					Camera.Parameters.FLASH_MODE_OFF);
	    		}
				
	    		if (flashMode != null) 
	    		{
	    			parameters.setFlashMode(flashMode);
	            }
	    		
	    		theCamera.camera.setParameters(parameters);				
			}
		}
	}

	/**
	 * A single preview frame will be returned to the handler supplied.
	 * 
	 * @param handler
	 *            The handler to send the message to.
	 */
	public synchronized void requestPreviewFrame(Handler handler) 
	{
		OpenCamera theCamera = cameraHolder;
		
		if (theCamera != null && previewing) {
			
			// One-shot callback: each decoded frame needs a new call to this method. Frames reach
			// the handler with what set to R.id.decode.
			previewCallback.setHandler(handler, R.id.decode);
			
			theCamera.camera.setOneShotPreviewCallback(previewCallback);
			
		}
	}

	/**
	 * Calculates the framing rect which the UI should draw to show the user where to place the barcode.
	 * 
	 * @return The rectangle to draw on screen in window coordinates.
	 */
	public synchronized Rect getFramingRect() 
	{
		// The computed rect is cached until closeDriver or setManualFramingRect replaces it.
		if (framingRect == null)
		{
			if (cameraHolder == null) 
			{
				return null;
			}
			
			Point screenResolution = configManager.screenResolution;
			
			if (screenResolution == null) 
			{				
				return null;
			}
			
			
			// A square 75% of the display width, centered horizontally and one third of the free
			// height down. Example: a 1080x1920 screen gives dim 810, left 135, top 370, so the
			// rect is (135,370)-(945,1180).
			int dim = (int)((double)context.getResources().getDisplayMetrics().widthPixels * 0.75);			
			int leftOffset = (screenResolution.x - dim) / 2;
			int topOffset = (screenResolution.y - dim) / 3;			
			framingRect = new Rect(leftOffset, topOffset, leftOffset + dim, topOffset + dim);			

			
		}
		
		return framingRect;
	}
	
	
	  /**
	   * Sets the framing rect manually, clamped to the screen size. If the camera has not been
	   * initialized yet, the size is stored and applied on the next open.
	   *
	   * @param width The desired width of the scanning rect in screen pixels.
	   * @param height The desired height of the scanning rect in screen pixels.
	   */
	private synchronized void setManualFramingRect(int width, int height) 
	{
        // Oversized values are clamped to the screen, then the rect is centered. Example: on
        // 1080x1920, width 2000 becomes 1080, and height 500 gives top (1920 - 500) / 2 = 710.
        if (initialized) 
        {
            Point screenResolution = configManager.screenResolution;
            
            if (width > screenResolution.x) 
            {
                width = screenResolution.x;
            }
            
            if (height > screenResolution.y) 
            {
                height = screenResolution.y;
            }
            
            int leftOffset = (screenResolution.x - width) / 2;
            int topOffset = (screenResolution.y - height) / 2;
            framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
            Log.d(TAG, "Calculated manual framing rect: " + framingRect);
            // Cleared so any rect derived from the old framing rect is recomputed.
            previewFramingRect = null;
        } 
        
        else 
        {
            requestedWidth = width;
            requestedHeight = height;
        }
	}	

	/**
	 * Builds a {@link PlanarYUVLuminanceSource} covering the whole preview frame.
	 * 
	 * @param data
	 *            A preview frame.
	 * @param width
	 *            The width of the image.
	 * @param height
	 *            The height of the image.
	 * @return A PlanarYUVLuminanceSource instance.
	 */
	public static PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) 
	{
		// The crop covers the full frame with no horizontal flip, so the decoder sees every pixel
		// of the preview.
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}	
	
	/**
	 * Builds the same full-frame source as buildLuminanceSource.
	 */
	public static PlanarYUVLuminanceSource buildLuminanceSourceCopy(byte[] data, int width, int height) 
	{
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}	

	/**
	 * The value is passed to the camera without range checks. If the camera rejects it, this is
	 * logged. Nothing happens when the camera is closed or has no zoom.
	 */
	public final void setZoom(int zoom) 
	{
        if (cameraHolder != null)
        {
            Camera.Parameters parameters = cameraHolder.camera.getParameters();
            if (parameters.isZoomSupported())
            {
                parameters.setZoom(zoom);
                try {
                    cameraHolder.camera.setParameters(parameters);
                    } 
                    catch (RuntimeException re2) 
                    {                           
                        Log.w(TAG, "Camera rejected even safe-mode parameters! No configuration");
                    }
            }
        }		
	}
	
	/**
	 * Returns 0 when the camera is closed or has no zoom.
	 */
	public final int getMaxZoom() 
	{
        int maxzoom=0;
        if (cameraHolder != null)
        {
    		Camera.Parameters parameters = cameraHolder.camera.getParameters();
    		
    		if (parameters.isZoomSupported())
            {
    			maxzoom = parameters.getMaxZoom();
            }
        }
		return maxzoom;
	}

    /**
     * Reports true only in torch mode. Unlike setTorch, it does not count "on" mode as lit.
     */
    public final boolean isTorchOn() 
    {
        boolean torchOn = false;
        if (cameraHolder != null)
        {
        	
            Camera.Parameters parameters = cameraHolder.camera.getParameters();
            
            if (!Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode()))
            {
            	if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()))
            	{
            		torchOn = true;
            	}
            }
        }
        
        return torchOn;
    }	
	
	/**
	 * Asks the camera hardware to perform an autofocus.
	 * 
	 * @param handler
	 *            The Handler to notify when the autofocus completes.
	 */
	public final void requestAutoFocus(Handler handler) 
	{	
		// Any exception in this block is swallowed, so that request produces no auto-focus
		// message.
		if (cameraHolder != null) 
		{
			OpenCamera theCamera = cameraHolder;
			
			try
			{
				if (previewing) 
				{
					if (configManager != null) 
					{
						Camera.Parameters parameters = theCamera.camera.getParameters();
					
						if (parameters != null && focusAreaMode == 0) 
						{
				            // Alternates between a tight 150 focus square and the wider 300 square
				            // that setDesiredParameters uses. Metering stays at 100 both ways.
				            // Example: the first call sets 150 and mode 1, and the next call sets
				            // 300 and mode 0.
				            focusAreaMode = 1;		
				        	if ((Build.VERSION.SDK_INT >= 19) && parameters.getMaxNumFocusAreas() > 0) 
			                {
				        		parameters.setFocusAreas(CameraConfigManager.getFocusArea(150));
			                }
		        			if ((Build.VERSION.SDK_INT >= 19) && parameters.getMaxNumMeteringAreas() > 0) 
			                {
		        				parameters.setMeteringAreas(CameraConfigManager.getFocusArea(100));
			                }			
		        			
				        	theCamera.camera.setParameters(parameters);						
								
						} 
						else if (
								
							parameters != null && focusAreaMode == 1) {
		                    focusAreaMode = 0;		
		                	if ((Build.VERSION.SDK_INT >= 19) && parameters.getMaxNumFocusAreas() > 0) 
		                    {
		                		parameters.setFocusAreas(CameraConfigManager.getFocusArea(300));
		                	}
		        			if ((Build.VERSION.SDK_INT >= 19) && parameters.getMaxNumMeteringAreas() > 0) 
		                    {
		        				parameters.setMeteringAreas(CameraConfigManager.getFocusArea(100));
		                    }	        							
		        			
				        	theCamera.camera.setParameters(parameters);               
						}
					}		

					// AutoFocusHandler posts R.id.auto_focus with the success flag 1500 ms after
					// focusing completes, once per request.
					autoFocusCallback.setHandler(handler, R.id.auto_focus);
					theCamera.camera.autoFocus(autoFocusCallback);
				}

			}
		    catch (Exception e) 
			{
				
			}
		}
	}	
	
	
	/**
	 * Two-step timeline: 400 ms after the call the virtual display is created, and 300 ms after
	 * that a screenshot is taken. new Handler() binds to the calling thread's Looper, so this must
	 * run on a thread that has one. Without a projection nothing is scheduled.
	 */
	public void scheduleScreenshotCapture() {
      if (mediaProjection != null)
      {
      	retryCount = 0;
      	captureHandler  = new Handler();
      	captureHandler.postDelayed(new Runnable()
      			{
      				public void run()
      				{
      					createVirtualDisplay();
      					delayedHandler = new Handler();
      					delayedHandler.postDelayed(new Runnable()
      							{
      								public void run()
      								{
      									captureScreenshot();
      								}

							}, 300);
      				}
      			}, 400);
      	
      	
      }		
    }		
	
	

	/**
	 * The display matches the full default display size and density. The reader holds at most one
	 * image and is reused across retries.
	 */
	private void createVirtualDisplay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
  
        // Get display values
        int densityDpi = metrics.densityDpi;
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;  
        
		try {
			if (imageReader == null)
	        {  	       
	            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
	        }
	      
	        Surface surface = imageReader.getSurface();
	        // A retry replaces the display, so the one before it is released first.
	        if (virtualDisplay != null)
	        {
	            virtualDisplay.release();
	        }
	        // On failure, resources are released and SCREENSHOT_ENABLE_ACTION is broadcast, so no
	        // capture follows from this display.
	        virtualDisplay = mediaProjection.createVirtualDisplay("QRReader", width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);		
		}
		catch (Exception e)
		{
			e.printStackTrace();
			enableScreenshotAction();
			return;
		}
    }	
	
	/**
	 * When no image is ready, it recreates the display and retries immediately, up to
	 * maxScreenshotRetries times for each capture; then it releases the capture and enables the
	 * screenshot action again.
	 */
	private void captureScreenshot() 
	{
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }		
		
        try
        {
            Image image = null;
            if (imageReader != null)
            {
                // acquireLatestImage returns null when no frame has arrived yet.
                image = imageReader.acquireLatestImage();
            }
        
            if (image != null)
            {
                ScreenshotTask screenShotTask = new ScreenshotTask();
                Image[] param = new Image[1];
                param[0] = image;
                // The image is saved on the thread pool, and onPostExecute then runs on the main
                // thread.
                screenShotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , param);	                    
            }

            else
            {
                // Retries happen immediately and recursively, with no delay. Each retry rebuilds
                // the display, for up to 15 extra attempts.
                if (retryCount < maxScreenshotRetries)
                {
                    retryCount +=1;
                    createVirtualDisplay();
                    captureScreenshot();
                }
                else
                {
                    enableScreenshotAction();
                }
            }
        }
        
        catch (Exception e)
        {
			enableScreenshotAction();
        	
        }		
	}
	
	/**
	 * Turns a captured screen image into a bitmap, saves it and opens the matching activity with it.
	 */
	public final class ScreenshotTask extends AsyncTask<Image,Integer,Bitmap>
	{

		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
			
			// Releases the display and reader and broadcasts SCREENSHOT_DOWN_ACTION before any
			// activity starts, whether or not saving succeeded.
			releaseScreenshotResources();

	        // screenshotPath is set by saveScreenshot, so a failed or skipped save starts no
	        // activity.
	        if (result != null && new File(screenshotPath).exists())
	        {

	        	if(!fromCaptureActivity)
	        	{
	        		Intent intent = new Intent(context, FeedbackForScreenShotActivity.class);
	        		intent.setData(IntentUtils.saveBitmapToCache(context,result));
	        		// Needed because the stored context is the application context, not an
	        		// Activity.
	        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		context.startActivity(intent);	
	        	}
	        	else
	        	{
	        		Intent intent2 = new Intent(context, CaptureActivity.class);
	        		intent2.setData(IntentUtils.saveBitmapToCache(context,result));
	        		intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		context.startActivity(intent2);	        		
	        	}
	        	
	        }
			
		}

		@Override
		protected Bitmap doInBackground(Image... images)
		{
			return saveScreenshot(images);
		}
		
		private Bitmap saveScreenshot(Image... imageInfo)
		{
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
	        {
	            return null;
	        }		
	        
	        Bitmap bitmap = null;
	        
	        if (imageInfo == null || imageInfo.length <= 0 || imageInfo[0] == null)
	        {
	            return null;  
	        }	        
	        
	        Image image = imageInfo[0];
	        int width = image.getWidth();
	        int height = image.getHeight();
	        final Image.Plane[] planes = image.getPlanes();
	        final ByteBuffer buffer = planes[0].getBuffer();
	        int pixelStride = planes[0].getPixelStride();
	        int rowStride = planes[0].getRowStride();
	        // Rows may be wider than the image. Example: width 1080, pixelStride 4 and rowStride
	        // 4352 leave 32 bytes of padding, so the bitmap is 1088 wide and is then cropped back
	        // to 1080.
	        int rowPadding = rowStride - pixelStride * width;
	        
	        bitmap = Bitmap.createBitmap(width + rowPadding/pixelStride, height, Bitmap.Config.ARGB_8888);
	        bitmap.copyPixelsFromBuffer(buffer);
	        
	        if (rowPadding != 0)
	        {
	            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
	        }
	        
	        // Closing the image lets the reader deliver another one.
	        image.close();
	           
	        File file = null;
	        if (bitmap !=null)
	        {
	        	FileOutputStream fos = null;
	        	BufferedOutputStream bos = null;
				try 
				{
				      // Without mounted external storage, the capture ends, the screenshot action
				      // is enabled and null is returned.
				      if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
				      {
				    	  enableScreenshotAction();
				    	  return null;
				      }
				      
				      File f = new File(Environment.getExternalStorageDirectory().getPath() + "/QRReader/Screenshot/");
				      if(!f.exists())
				      {
				    	  f.mkdirs(); 
				      }
				      
				      long date = System.currentTimeMillis();
				      // Each file is named by the current time in milliseconds.
				      screenshotPath = Environment.getExternalStorageDirectory().getPath() + "/QRReader/Screenshot/"+date+".png";
				      file = new File(screenshotPath);
				      if(!file.exists()){
				    	  file.createNewFile();
				      }
				      fos = new FileOutputStream(file);							
				      bos = new BufferedOutputStream(fos);
				      
				      bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

				      bos.flush();
				      bos.close();
				      fos.flush();
				      fos.close();
				      
				      // Asks the media scanner to index the new file.
				      Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				      Uri uri = Uri.fromFile(file);
				      mediaScanIntent.setData(uri);
				      context.sendBroadcast(mediaScanIntent);							
					
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
					enableScreenshotAction();
					file = null;
				}
			
				catch (IOException e) 
				{
					e.printStackTrace();
					enableScreenshotAction();
					file = null;
				}
				finally
				{
					try
					{
						if (bos != null)
							bos.close();
						if (fos != null)
							fos.close();
					}
					catch (IOException e)
					{
					}
				}
	        }
	        
	        // A failed write leaves file null, so null is returned and onPostExecute starts no
	        // activity.
	        if (file == null)
	        {
				enableScreenshotAction();
				bitmap = null;
	        }
	        
	        return bitmap;			
		
		}	
		
	}	
	

    /**
     * Tears down the capture, then broadcasts SCREENSHOT_ENABLE_ACTION.
     */
    private void enableScreenshotAction() 
    {
        releaseScreenshotResources();
        Intent intent = new Intent("SCREENSHOT_ENABLE_ACTION");
        context.sendBroadcast(intent);
    }	
	
    private void releaseScreenshotResources()
    {
        // Broadcast first, so it is sent even below Lollipop.
        Intent intent = new Intent("SCREENSHOT_DOWN_ACTION");
        context.sendBroadcast(intent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }
        
        try
        {
            if (virtualDisplay != null)
            {
                virtualDisplay.release();
                virtualDisplay = null;
             
            }
            
            if (imageReader != null)
            {
                imageReader.close();
                imageReader = null;
            }
            
            if (captureHandler != null)
            {
                captureHandler.removeCallbacksAndMessages(null);
                captureHandler = null;
            }
            
            if (delayedHandler != null)
            {
                delayedHandler.removeCallbacksAndMessages(null);
                delayedHandler = null;
            }            
            
        }
        
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }	
	
	/**
	 * Reads "result_code" and "data" from the extras. It stores them and builds a projection only
	 * for RESULT_OK with data present. The new projection lands in projectionHolder, and
	 * mediaProjection is copied from it only in startScreenshot(Context).
	 */
	public static void setResultData(final Context ctx, Intent data) {
	    Bundle extras = data.getExtras();
	    if (extras != null) {
	      int theResultCode = extras.getInt("result_code");
	      Intent theData = (Intent)extras.getParcelable("data");
	      
	      if (theResultCode == Activity.RESULT_OK && theData != null){
		        resultData = theData;
		        resultCode = theResultCode;		        
		        requestMediaProjection(ctx);
		  }
	    } 

	}

	  /**
	   * Without a granted result, it launches the permission prompt and leaves the holder's
	   * projection null. Otherwise it builds a new projection from the stored result.
	   * Returns null below Lollipop.
	   */
	  private static ProjectionHolder requestMediaProjection(Context ctx) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	      return null;
	    }
	    
	    MediaProjection projection = null;
	    try {
	    	  
	        MediaProjectionManager mgr = (MediaProjectionManager)ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
	        
	        if (resultCode != Activity.RESULT_OK){
	        	Intent intent = new Intent(ctx, ScreenRecordPermissionPromptActivity.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        ctx.startActivity(intent);	        	
	        }

	        else
	        {
	        	 // With no MediaProjectionManager the projection stays null.
	        	 projection = mgr != null ? mgr.getMediaProjection(resultCode, resultData) : null;
	        }
	        
	        // A projection replaced by a new one is stopped.
	        if (projectionHolder.projection != null)
	        {
	        	projectionHolder.projection.stop();
	        }
	        projectionHolder.projection = projection;
	        	     
	    } catch (Exception e) {
	        e.printStackTrace();

	    } 

	    return projectionHolder;

	  }	
	  
	  /**
	   * Mutable holder, so the static projectionHolder field can keep one instance while its
	   * projection changes.
	   */
	  public static final class ProjectionHolder{
		    MediaProjection projection;
	  }	  
	  
	  /**
	   * Captures with the projection already set in mediaProjection; the screenshot goes to the
	   * feedback screen.
	   */
	  public final void startScreenshot()
	  {
		  fromCaptureActivity = false;
		  scheduleScreenshotCapture();
	  }

	  /**
	   * With no projection, it only requests one and returns, so the user must call again to
	   * capture. Otherwise requestMediaProjection stops the current projection and builds a new
	   * one from the stored result. That new projection is then copied to mediaProjection and
	   * captured.
	   */
	  public final void startScreenshot(Context context)
	  {
		  fromCaptureActivity = true;
		  
		  if (projectionHolder.projection == null)
          {
		        requestMediaProjection(context);
		    	return;
		  }
		     
          else
          {
            requestMediaProjection(context);	 
            mediaProjection = projectionHolder.projection;
		     
            scheduleScreenshotCapture();		     
          }
		  
	  }
	
}
