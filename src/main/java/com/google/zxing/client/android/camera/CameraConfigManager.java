/*
 * Chooses and applies camera settings for scanning. CameraManager.openDriver first stores the
 * screen size in screenResolution and fills cameraResolution from findBestPreviewSize. It then
 * calls setDesiredParameters, which sets the focus mode, the center focus and metering areas and
 * that preview size. Finally, setDesiredParameters reads back the preview size the camera actually
 * kept. findSettableValue returns the first preferred option a camera supports and is also used by
 * CameraManager for flash modes.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.WindowManager;

import com.google.zxing.client.android.camera.open.OpenCamera;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CameraConfigManager {

    final Context context;
    /**
     * Set by CameraManager.openDriver from the default display's size.
     */
    public Point screenResolution;
    /**
     * Must be set before setDesiredParameters runs. That method overwrites it with the preview
     * size the camera reports after configuration.
     */
    Point cameraResolution;
	
	/**
	 * 307,200 pixels; smaller supported preview sizes are skipped.
	 */
	private static final int MIN_PREVIEW_PIXELS = 640 * 480;
	/**
	 * 2,073,600 pixels; larger supported preview sizes are skipped.
	 */
	private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    public CameraConfigManager(Context context) {
        this.context = context;
    }

    /**
     * Runs two independent attempts: focus settings, then preview size. A failure in either is
     * printed and does not stop the other. It ends by syncing cameraResolution with the camera's
     * real preview size.
     */
    final void setDesiredParameters(OpenCamera theCamera) {
        Camera.Parameters parameters = theCamera.camera.getParameters();

        if (parameters == null) {
            return;
        }

        try
        {
        	// Auto is preferred over macro. When neither is supported, the result is null and the
        	// focus mode stays as it was.
        	String focusMode = findSettableValue(parameters.getSupportedFocusModes(),
                    Camera.Parameters.FOCUS_MODE_AUTO,
                    Camera.Parameters.FOCUS_MODE_MACRO);


            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
            }
        	
        	
        	//set center area focus
        	
        		if ((Build.VERSION.SDK_INT >= 19) && parameters.getMaxNumFocusAreas() > 0) {
        		    // Both area calls need API 19 and a camera that accepts at least one area. The
        		    // focus square is wider than the metering square, which is 200 wide.
        		    parameters.setFocusAreas(getFocusArea(300));
        		}
	        	if ((Build.VERSION.SDK_INT >= 19) && parameters.getMaxNumMeteringAreas() > 0) {
	        	    parameters.setMeteringAreas(getFocusArea(100));
	        	}
        	
        	theCamera.camera.setParameters(parameters);
            
        } 
        catch (Exception e) {
        	
        	e.printStackTrace();
			
		}
      
     	// Separate try, so a rejected preview size does not skip the read-back below. Fresh
     	// parameters are fetched so the focus changes already committed are kept.
     	try 
     	{
     		Camera.Parameters parameters2 = theCamera.camera.getParameters();
     		parameters2.setPreviewSize(cameraResolution.x, cameraResolution.y);
     		theCamera.camera.setParameters(parameters2);
     	}
     	
     	catch (Exception e)
     	{
     		e.printStackTrace();
     	
     	}
     	
 		Camera.Parameters newParameters  = theCamera.camera.getParameters();
     	Camera.Size size = newParameters.getPreviewSize();
     	if (size != null)
     	{
     		// The camera may keep a different size than requested. Afterwards cameraResolution
     		// always holds the size frames will actually have.
     		if (cameraResolution.x != size.width || cameraResolution.y != size.height)
     		{
     			cameraResolution.x = size.width;
     			cameraResolution.y = size.height;
     		}
     	}

    }

    /**
     * Aspect ratios are compared as short side over long side, so portrait and landscape sizes
     * match. Exceptions while scanning the list leave the choice as it stood.
     */
    final Point findBestPreviewSize(Camera.Parameters parameters) {
        float minarea = MIN_PREVIEW_PIXELS;// min value
        float maxarea = MAX_PREVIEW_PIXELS; // max value
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        // Example: a 1080x1920 screen gives 1080/1920 = 0.5625, the same as a 1280x720 preview
        // size.
        double screenAr = (double) size.x / size.y;
        if (size.x > size.y) {
            screenAr = (double) size.y / size.x;
        }


        Camera.Size szPreview = parameters.getPreviewSize();
        int pww = szPreview.width;
        int phh = szPreview.height;        	

        // Prefer the largest supported preview size within the limits whose aspect ratio matches the screen.
        boolean ratioMatched = false;
        try {
            for (Camera.Size sz : parameters.getSupportedPreviewSizes()) {
                if ((float) sz.height * (float) sz.width > maxarea) continue;
                if ((float) sz.height * (float) sz.width < minarea) continue;
                double thisAr = (double) sz.width / sz.height;
                if (sz.width > sz.height) thisAr = (double) sz.height / sz.width;
                // Exact double equality, so a size matches only when its ratio computes to the
                // identical value.
                if (thisAr != screenAr) continue;
                // A candidate replaces the running choice when it has more pixels, or when the
                // running choice exceeds MAX_PREVIEW_PIXELS. The running choice starts as the
                // current preview size. Example: a current size of 2560x1440 (3,686,400 pixels) is
                // over the limit, so an in-range 1280x720 replaces it even though it is smaller.
                if ((float) sz.height * (float) sz.width > pww * phh) {
                    pww = sz.width;
                    phh = sz.height;
                } else if (pww * phh > (float) maxarea) {
                    pww = sz.width;
                    phh = sz.height;
                }
                ratioMatched = true;
            }
        } catch (Exception e) {
        }

        // ratioMatched stays false only if no size passed the ratio test, so the fallback below starts
        // again from the camera's current preview size.
        Point bestSize;
        if (ratioMatched) {
            bestSize = new Point(pww, phh);
        } else {
            // No size matches the screen's aspect ratio: take the largest one within the limits.
            try {
                for (Camera.Size sz : parameters.getSupportedPreviewSizes()) {
                    if ((float) sz.height * (float) sz.width > maxarea) continue;
                    if ((float) sz.height * (float) sz.width < minarea) continue;
                    // Same replacement rule as above, but without the aspect ratio test.
                    if ((float) sz.height * (float) sz.width > pww * phh) {
                        pww = sz.width;
                        phh = sz.height;
                        continue;
                    }
                    if (pww * phh > (float) maxarea) {
                        pww = sz.width;
                        phh = sz.height;
                    } else
                        continue;
                }
            } catch (Exception e) {
            }

            bestSize = new Point(pww, phh);
        }

        return bestSize;
    }

    /**
     * The order of desiredValues is the priority: the first one the camera lists wins. Returns
     * null when supportedValues is null or none of the desired values match.
     */
    static String findSettableValue(Collection<String> supportedValues,
                                            String... desiredValues) {
        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * areaType is the half side of the square with weight 1. For example, 300 gives a 600 by 600
     * square in the 2000-wide area range.
     */
    static List<Camera.Area> getFocusArea(int areaType) {
        // Square around the center of the view, in the camera's -1000..1000 area coordinates.
        return Collections.singletonList(new Camera.Area(new Rect(-areaType, -areaType, areaType, areaType), 1));
    } 

}
