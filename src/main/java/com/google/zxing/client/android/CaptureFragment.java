/*
 * Runs a live barcode-scanning camera preview and offers a flash toggle, tap-to-focus, pinch and
 * slider zoom, and a screen capture through MediaProjection. Scanning starts in startScanning,
 * from onResume when the page is visible or from setUserVisibleHint. Frames are decoded once the
 * preview surface exists and initCamera opens the driver and makes a CaptureHandler. releaseCamera
 * tears this down again. A screen capture first prompts for permission under request code 1001,
 * keeps the granted result in static fields, and then starts the capture through the
 * CameraManager. Times and flags in the default SharedPreferences decide whether onPause logs a
 * visit event.
 */
package com.google.zxing.client.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.camera.FrontLightMode;
import com.obmeren.common.utils.EventLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CaptureFragment extends Fragment implements SurfaceHolder.Callback {
  private static final String TAG = CaptureFragment.class.getSimpleName();

  /**
   * Non-null only while a decode pipeline exists. initCamera creates it, and releaseCamera and
   * startScanning set it back to null.
   */
  CaptureHandler captureHandler;
  /**
   * initCamera re-sends this to the new handler as decode_succeeded and then clears it.
   */
  private Result lastResult;
  /**
   * True from the first surfaceCreated or surfaceChanged until surfaceDestroyed. It keeps
   * initCamera to one run per surface and tells startScanning whether to open the camera now or
   * wait for the callback.
   */
  private boolean hasSurface;
  InactivityTimer inactivityTimer;
  BeepManager beepManager;

  private LightSensorListener ambientLightManager;
  CameraManager cameraManager;
  ViewfinderView viewfinderView;

  private MediaProjectionManager projectionManager;
  private View rootView;
  TextView tipsView;
  private ProgressBar screenshotProgressBar;
  private SeekBar zoomSeekBar;
  /**
   * Set again on every initCamera call before the driver opens, and read only by
   * showCameraErrorDialog to choose its message.
   */
  private boolean permissionDenied = false;

  /**
   * Cleared when the screenshot item is used and set again only by SCREENSHOT_ENABLE_ACTION, so a
   * second tap does nothing while a request is pending.
   */
  private boolean screenshotEnabled = true;
  /**
   * Static, so a granted screen-capture result outlives this fragment instance. obtainProjection
   * builds a projection from these only once resultCode is RESULT_OK.
   */
  private static Intent projectionData = null;
  private static int resultCode = 0;
  /**
   * Shared box for the current projection. obtainProjection stops the projection it held before
   * storing the new one.
   */
  private static final ProjectionHolder projectionHolder = new ProjectionHolder();

  /**
   * Both actions are broadcast when the capture prompt is declined or when obtainProjection
   * throws. They hide the progress bar and allow another screenshot tap.
   */
  private BroadcastReceiver screenshotReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("SCREENSHOT_DOWN_ACTION".equals(action)) {
        if (screenshotProgressBar != null) {
          screenshotProgressBar.setVisibility(View.GONE);
        }
      }
      if ("SCREENSHOT_ENABLE_ACTION".equals(action)) {
        screenshotEnabled = true;
      }
    }
  };

  public static CaptureFragment newInstance() {
    return new CaptureFragment();
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setHasOptionsMenu(true);
    // Starts false so that the first surface callback runs initCamera.
    hasSurface = false;
    inactivityTimer = new InactivityTimer(getActivity());
    beepManager = new BeepManager(getActivity());
    ambientLightManager = new LightSensorListener(getActivity());

    // With readAgain false, the XML defaults are written only for keys that have never been set,
    // so user choices survive.
    PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("SCREENSHOT_DOWN_ACTION");
    intentFilter.addAction("SCREENSHOT_ENABLE_ACTION");
    // The matching unregister happens in onDestroy, so the two must stay paired across the
    // lifecycle.
    getActivity().registerReceiver(screenshotReceiver, intentFilter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.capture, container, false);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Only the page that is shown scans; setUserVisibleHint starts it when the page is chosen.
    if (getUserVisibleHint()) {
      startScanning();
    }
    if (getActivity() != null) {
      // Rebuilds the menu so onPrepareOptionsMenu sets the flash icon from the current torch
      // state.
      getActivity().invalidateOptionsMenu();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    releaseCamera();
    // Every flag is read before the resets below, because the event decision depends on values
    // from the visit that is ending.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    long stopTimeForScan = prefs.getLong("pref_scan_invisible_time", 0L);
    long startTimeForScan = prefs.getLong("pref_scan_enter_time", 0L);
    boolean isShowAd = prefs.getBoolean("pref_is_scan_show_ad", false);
    boolean isShowRate = prefs.getBoolean("pref_is_scan_show_rate", false);
    boolean isScanSuccess = prefs.getBoolean("pref_scan_success", false);
    boolean isClickScreenshot =
        prefs.getBoolean("pref_click_screenshot", false);
    // Resets all six keys so that the next visit starts from zero and false.
    prefs.edit().putLong("pref_scan_invisible_time", 0).apply();
    prefs.edit().putLong("pref_scan_enter_time", 0).apply();
    prefs.edit().putBoolean("pref_is_scan_show_ad", false).apply();
    prefs.edit().putBoolean("pref_is_scan_show_rate", false).apply();
    prefs.edit().putBoolean("pref_scan_success", false).apply();
    prefs.edit().putBoolean("pref_click_screenshot", false).apply();
    // The event is logged when the page was never hidden (invisible time 0) or was shown for at
    // least 5000 ms, and no ad, rating, success or screenshot flag is set. For example, enter
    // 10000 and invisible 13000 give 3000, so nothing is logged.
    if ((stopTimeForScan <= 0 || (stopTimeForScan - startTimeForScan) >= 5 * 1000)
        && !isShowAd
        && !isShowRate 
        && !isScanSuccess 
        && !isClickScreenshot) {
      EventLogger.logEvent(getActivity(), "scan_main_all");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    inactivityTimer.shutdown();
    // Setting the field to null after unregistering keeps a second onDestroy from unregistering
    // again, which Android rejects with an exception.
    if (screenshotReceiver != null) {
      getActivity().unregisterReceiver(screenshotReceiver);
      screenshotReceiver = null;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only a successful answer to the 1001 screen-capture prompt with data goes on. A cancel,
    // another request or a null intent broadcasts both actions so the UI resets.
    if (resultCode == Activity.RESULT_OK && requestCode == 1001 && intent != null) {
      if (Build.VERSION.SDK_INT >= 21) {
        // The result is packed into extras and read back out. When the code is RESULT_OK and data
        // is present, both go into the static fields, and obtainProjection builds a projection
        // from them.
        Intent data = new Intent();
        data.putExtra("data", intent);
        data.putExtra("result_code", resultCode);
        FragmentActivity activity = getActivity();
        Bundle extras = data.getExtras();
        if (extras != null) {
          int savedResultCode = extras.getInt("result_code");
          Intent savedData = (Intent) extras.getParcelable("data");
          if (savedResultCode == Activity.RESULT_OK && savedData != null) {
            projectionData = savedData;
            CaptureFragment.resultCode = savedResultCode;
            obtainProjection(activity);
          }
        }
        // With a projection now held, screenshotCaptureRequest replaces it with one built from the
        // same data and starts the capture.
        screenshotCaptureRequest();
      }
    } else {
      Intent intFinish = new Intent("SCREENSHOT_DOWN_ACTION");
      getActivity().sendBroadcast(intFinish);

      Intent intDone = new Intent("SCREENSHOT_ENABLE_ACTION");
      getActivity().sendBroadcast(intDone);
    }
  }
  
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // The hint can arrive before the fragment is attached. It is ignored then, and onResume starts
    // scanning later.
    if (getActivity() == null || !isAdded()) return;
    if (getUserVisibleHint()) {
      // Releasing first drops any handler, sensor listener and open driver, so startScanning
      // always begins from a closed camera.
      releaseCamera();
      startScanning();
    } else {
      releaseCamera();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // Records when the page was hidden. onPause compares this with the enter time.
      prefs.edit().putLong("pref_scan_invisible_time", System.currentTimeMillis()).apply();
      prefs.edit().putLong("pref_scan_visible_time", 0).apply();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_scanner, menu);
    
    menu.removeItem(R.id.main);
    // Screen capture needs MediaProjection, which exists from API 21, so the item is removed below
    // that level.
    if (Build.VERSION.SDK_INT < 21) {
      menu.removeItem(R.id.menu_screenshot);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem item = menu.findItem(R.id.menu_flash);
    if (cameraManager != null) {
      // Without a CameraManager, the icon keeps whatever it had.
      if (cameraManager.isTorchOn()) {
        item.setIcon(R.drawable.ic_flashlight_yellow);
      } else {
        item.setIcon(R.drawable.ic_flashlight);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.menu_screenshot:
        if (screenshotEnabled) {
          screenshotEnabled = false;
          // The progress bar shown next stays visible until a SCREENSHOT_DOWN_ACTION broadcast
          // hides it.
          screenshotCaptureRequest();
          if (screenshotProgressBar != null) {
            screenshotProgressBar.setVisibility(View.VISIBLE);
          }
          Toast
              .makeText(getActivity(),
                  getActivity().getResources().getString(R.string.toast_screenshot),
                  Toast.LENGTH_SHORT)
              .show();

          EventLogger.logEvent(getActivity(), "report_icon");
          SharedPreferences prefs =
              PreferenceManager.getDefaultSharedPreferences(getActivity());
          // This flag stops onPause from logging scan_main_all for this visit.
          prefs.edit().putBoolean("pref_click_screenshot", true).apply();
        }
        break;
      case R.id.menu_flash:
        if (cameraManager != null) {
          // Toggle the flash between off and torch
          CameraManager manager = cameraManager;
          if (manager.cameraHolder != null) {
            Camera.Parameters parameters = manager.cameraHolder.camera.getParameters();
            // Only OFF and TORCH are switched, into each other. Any other flash mode is left
            // untouched, and the icon still follows isTorchOn.
            if (Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())) {
              if (manager.cameraHolder != null) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                try {
                  manager.cameraHolder.camera.setParameters(parameters);
                } catch (RuntimeException e) {
                  // A rejected parameter set is only logged, and the camera keeps its previous
                  // flash mode.
                  Log.w(CameraManager.TAG,
                      "Camera rejected even safe-mode parameters! No configuration");
                }
              }
            } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
                && manager.cameraHolder != null) {
              parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
              try {
                manager.cameraHolder.camera.setParameters(parameters);
              } catch (RuntimeException e) {
                Log.w(CameraManager.TAG,
                    "Camera rejected even safe-mode parameters! No configuration");
              }
            }
          }
          // The icon is set here from the state after the change, matching what
          // onPrepareOptionsMenu would show.
          if (cameraManager.isTorchOn()) {
            item.setIcon(R.drawable.ic_flashlight_yellow);
          } else {
            item.setIcon(R.drawable.ic_flashlight);
          }
          EventLogger.logEvent(getActivity(), "main_flashlight");
        }
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // surfaceCreated and surfaceChanged share this guard, so whichever comes first opens the
    // camera and the other does nothing.
    if (!hasSurface) {
      hasSurface = true;
      initCamera(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Clearing the flag lets the next surface callback open the camera again.
    hasSurface = false;
    if (cameraManager != null) {
      cameraManager.closeDriver();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (!hasSurface) {
      hasSurface = true;
      initCamera(holder);
    }
  }

  /**
   * The permission check does not skip opening the driver. It only decides which dialog text
   * appears if opening throws.
   */
  private void initCamera(SurfaceHolder surfaceHolder) {
    try {
      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED) {
        permissionDenied = false;
      } else {
        permissionDenied = true;
      }
      if (cameraManager != null) {
        cameraManager.openDriver(surfaceHolder);
        // Starts at zoom step 10 when the camera allows more. For example, a max of 30 gives 10,
        // while a max of 8 leaves the zoom as it is.
        int zoom = 10;
        if (cameraManager.getMaxZoom() > zoom) {
          cameraManager.setZoom(zoom);
        }
        if (FrontLightMode.fromPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()))
            == FrontLightMode.ON) {
          // A torch mode of ON from preferences lights the torch as soon as the driver is open.
          cameraManager.setTorch(true);
        }
      }
      if (captureHandler == null) {
        // A handler is built only when none exists, so a repeated call keeps the first one.
        captureHandler = new CaptureHandler(this, cameraManager);
      }
      if (captureHandler == null) {
        lastResult = null;
      } else {
        if (lastResult != null) {
          // A stored result is replayed to the handler as a decode success and then dropped.
          Message message = Message.obtain(captureHandler, R.id.decode_succeeded, lastResult);
          captureHandler.sendMessage(message);
        }
        lastResult = null;
      }
    } catch (IOException ioe) {
      showCameraErrorDialog();
    } catch (RuntimeException e) {
      showCameraErrorDialog();
    }
  }

  private void showCameraErrorDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getString(R.string.app_name));
    // A missing permission gets a button to the app's system settings page. Any other failure asks
    // for a camera restart.
    if (permissionDenied) {
      builder.setMessage(getString(R.string.msg_need_camera_permission));
      builder.setPositiveButton(R.string.go_to_setting_text,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Uri packageUri =
                  Uri.parse("package:" + getActivity().getPackageName());
              Intent intent =
                  new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                      packageUri);
              // Adds FLAG_ACTIVITY_NEW_TASK so the settings screen opens as a separate task.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              getActivity().startActivity(intent);
            }
          });
      EventLogger.logEvent(getActivity(), "scan_need_camera_permission");
    } else {
      builder.setMessage(getString(R.string.msg_need_restart_camera));
      EventLogger.logEvent(getActivity(), "scan_need_restart_camera");
    }

    // Both the close button and cancelling the dialog go to a FinishListener built on the
    // activity.
    builder.setNegativeButton(R.string.close_text, new FinishListener(getActivity()));
    builder.setOnCancelListener(new FinishListener(getActivity()));
    builder.show();
  }

  private void releaseCamera() {
    if (captureHandler != null) {
      // Stop decoding and wait briefly for the decode thread to quit
      CaptureHandler handler = captureHandler;
      // The handler is marked DONE and the preview is stopped before the decode thread is told to
      // quit.
      handler.state = CaptureHandler.State.DONE;
      handler.cameraManager.stopPreview();
      Message.obtain(handler.decodeThread.getHandler(), R.id.quit).sendToTarget();
      try {
        // Waits at most 500 ms. If the thread has not ended by then, or the wait is interrupted,
        // shutdown simply continues.
        handler.decodeThread.join(500L);
      } catch (InterruptedException e) {
        // continue shutting down
      }
      // Drops decode results and tips already queued, so nothing reaches the fragment after
      // release.
      handler.removeMessages(R.id.decode_succeeded);
      handler.removeMessages(R.id.decode_failed);
      handler.removeMessages(R.id.scan_failed_tips);
      captureHandler = null;
    }
    if (inactivityTimer != null) {
      inactivityTimer.onPause();
    }
    if (ambientLightManager != null) {
      LightSensorListener lightManager = ambientLightManager;
      // The listener is registered only in AUTO mode on a device with a light sensor. The null
      // check matches that, and clearing lightSensor makes a second release skip this step.
      if (lightManager.lightSensor != null) {
        ((SensorManager) lightManager.context.getSystemService(Context.SENSOR_SERVICE))
            .unregisterListener(lightManager);
        lightManager.cameraManager = null;
        lightManager.lightSensor = null;
      }
    }
    if (beepManager != null) {
      beepManager.close();
    }
    if (cameraManager != null) {
      cameraManager.closeDriver();
    }

    // The callback is kept while a surface exists, so surfaceDestroyed still clears hasSurface.
    // Once there is no surface, it is removed, and startScanning adds it again.
    if (!hasSurface && rootView != null) {
      SurfaceView surfaceView = rootView.findViewById(R.id.preview_view);
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      surfaceHolder.removeCallback(this);
    }
  }

  private void startScanning() {
    // Takes the CameraManager from getInstance with the application context. If rootView is still
    // null, this is the only step that runs.
    cameraManager = CameraManager.getInstance(getActivity().getApplication());
    if (rootView != null) {
      SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(getActivity());
      // A new visit records enter and visible times and clears the hidden time, which onPause
      // later reads.
      prefs.edit().putLong("pref_scan_enter_time", System.currentTimeMillis()).apply();
      prefs.edit().putLong("pref_scan_invisible_time", 0).apply();
      prefs.edit().putBoolean("pref_has_to_other_page_from_scan", false).apply();
      prefs.edit().putLong("pref_scan_visible_time", System.currentTimeMillis()).apply();
      viewfinderView = rootView.findViewById(R.id.viewfinder_view);
      viewfinderView.setCameraManager(cameraManager);

      // Reset so the following initCamera builds a fresh handler for this CameraManager.
      captureHandler = null;
      tipsView = rootView.findViewById(R.id.tv_tips);
      // Tapping the tip hides it, opens the FAQ screen and logs scan_help.
      tipsView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (tipsView != null) {
            tipsView.setVisibility(View.GONE);
          }
          Intent intent = new Intent(getActivity(), FAQActivity.class);
          getActivity().startActivity(intent);
          EventLogger.logEvent(getActivity(), "scan_help");
        }
      });

      beepManager.updateSettings();
      // Listen to the light sensor only when the front light mode is automatic
      LightSensorListener lightManager = ambientLightManager;
      lightManager.cameraManager = cameraManager;
      if (FrontLightMode.fromPreferences(PreferenceManager.getDefaultSharedPreferences(lightManager.context))
          == FrontLightMode.AUTO) {
        SensorManager sensorManager =
            (SensorManager) lightManager.context.getSystemService(Context.SENSOR_SERVICE);
        lightManager.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // When there is no light sensor, nothing is registered, and the null field keeps
        // releaseCamera from unregistering.
        if (lightManager.lightSensor != null) {
          sensorManager.registerListener(lightManager, lightManager.lightSensor,
              SensorManager.SENSOR_DELAY_NORMAL);
        }
      }
      inactivityTimer.onResume();

      SurfaceView surfaceView = rootView.findViewById(R.id.preview_view);
      surfaceView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          SharedPreferences prefs =
              PreferenceManager.getDefaultSharedPreferences(getActivity());
          boolean isTouchFocus = prefs
              .getBoolean("preferences_touch_focus", true);
          if (isTouchFocus && cameraManager != null) {
            CameraManager manager = cameraManager;
            if (event.getPointerCount() == 1) {
              // One focus pass a tap: the finger down starts it, the move and lift leave it running.
              if (manager.cameraHolder != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Camera camera = manager.cameraHolder.camera;
                DisplayMetrics displayMetrics = manager.context.getResources().getDisplayMetrics();
                int widthPixels = displayMetrics.widthPixels;
                int heightPixels = displayMetrics.heightPixels;
                float touchX = event.getX();
                float touchY = event.getY();
                // The focus square is 300 units wide in the camera's 2000-unit space. On a
                // 1080-pixel-wide display, a tap at x = 540 gives centerX 0 and edges -150 and
                // 150. A tap at x = 1080 gives 1000, with 1150 passed to clampAreaCoordinate. The
                // full display size is used, not the view size.
                int areaSize = 300;
                // Map the touch point to the camera's -1000..1000 area coordinates
                int centerX = (int) (touchX / widthPixels * 2000.0F - 1000.0F);
                int centerY = (int) (touchY / heightPixels * 2000.0F - 1000.0F);
                int halfSize = areaSize / 2;
                RectF areaF = new RectF(CameraManager.clampAreaCoordinate(centerX - halfSize),
                    CameraManager.clampAreaCoordinate(centerY - halfSize),
                    CameraManager.clampAreaCoordinate(centerX + halfSize),
                    CameraManager.clampAreaCoordinate(centerY + halfSize));
                Rect focusRect = new Rect(Math.round(areaF.left), Math.round(areaF.top),
                    Math.round(areaF.right), Math.round(areaF.bottom));
                // Cancels any running focus pass before a new one is configured.
                camera.cancelAutoFocus();
                try {
                  Camera.Parameters parameters = camera.getParameters();
                  if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<>();
                    // Weight 800 on the single area. Camera.Area weights run from 1 to 1000.
                    focusAreas.add(new Camera.Area(focusRect, 800));
                    parameters.setFocusAreas(focusAreas);
                  } else {
                    Log.i(CameraManager.TAG, "focus areas not supported");
                  }
                  // The current mode is saved so the callback can restore it after the macro focus
                  // pass.
                  final String focusMode = parameters.getFocusMode();
                  parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                  camera.setParameters(parameters);
                  camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera focusedCamera) {
                      // Put back the focus mode used before the touch
                      Camera.Parameters focusParameters = focusedCamera.getParameters();
                      focusParameters.setFocusMode(focusMode);
                      focusedCamera.setParameters(focusParameters);
                    }
                  });
                } catch (RuntimeException e) {
                  Log.w(CameraManager.TAG,
                      "Camera rejected even safe-mode parameters! No configuration");
                }
              }
            } else {
              // Two-finger pinch zooms in or out
              switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE: {
                  float spacing = CameraManager.getFingerSpacing(event);
                  // A growing distance zooms in one step and a shrinking one zooms out. An equal
                  // distance does nothing. The new distance is stored either way for the next
                  // move.
                  if (spacing > manager.fingerSpacing) {
                    if (manager.cameraHolder != null) {
                      CameraManager.adjustZoom(true, manager.cameraHolder.camera);
                    }
                  } else if (spacing < manager.fingerSpacing && manager.cameraHolder != null) {
                    CameraManager.adjustZoom(false, manager.cameraHolder.camera);
                  }
                  manager.fingerSpacing = spacing;
                  break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                  // The spacing starts when the second finger lands, so the first move compares
                  // against it.
                  manager.fingerSpacing = CameraManager.getFingerSpacing(event);
                  EventLogger.logEvent(manager.context, "scan_zoom_two_fingers");
                  break;
                default:
                  break;
              }
            }
          }
          // Every touch is consumed, whether or not focus or zoom acted on it.
          return true;
        }
      });
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      // With a surface already present, the camera opens now. Otherwise the callback added here
      // opens it later.
      if (hasSurface) {
        initCamera(surfaceHolder);
      } else {
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      }

      zoomSeekBar = rootView.findViewById(R.id.seekbar);
      // The slider resets to 0 on each start. It gets a max of 10 when the layout gave it none.
      int defaultZoom = 0;
      zoomSeekBar.setProgress(defaultZoom);
      if (zoomSeekBar.getMax() == 0) {
        zoomSeekBar.setMax(10);
      }
      zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          EventLogger.logEvent(getActivity(), "scan_zoom");
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
          if (cameraManager != null) {
            // Each change sets the max to the camera's max zoom, or to 10 when that is 0. The raw
            // progress value then goes to setZoom.
            if (cameraManager.getMaxZoom() != 0) {
              zoomSeekBar.setMax(cameraManager.getMaxZoom());
            } else {
              zoomSeekBar.setMax(10);
            }
            cameraManager.setZoom(progress);
          }
        }
      });
      // The bar is looked up only here, so the receiver's null check covers broadcasts that arrive
      // before the first start.
      screenshotProgressBar = rootView.findViewById(R.id.pb_for_screenshot);
    }
  }

  public void hideTips() {
    if (tipsView != null) {
      tipsView.setVisibility(View.GONE);
    }
  }

  /**
   * Without a projection, obtainProjection either builds one or opens the permission prompt, and
   * no capture starts in this call. With one, it is replaced by a fresh projection,
   * screenshotHandled is reset, and the CameraManager starts the capture with it.
   */
  private void screenshotCaptureRequest() {
    if (projectionHolder.projection == null) {
      obtainProjection(getActivity());
    } else {
      obtainProjection(getActivity());
      CameraManager.screenshotHandled = false;
      if (cameraManager != null) {
        cameraManager.mediaProjection = projectionHolder.projection;
        cameraManager.startScreenshot();
      }
    }
  }

  /**
   * Returns null below API 21 and the shared holder otherwise. It builds a projection only from a
   * stored RESULT_OK result, and otherwise prompts under request code 1001.
   */
  private ProjectionHolder obtainProjection(Context appContext) {
    MediaProjection projection = null;
    if (Build.VERSION.SDK_INT < 21) {
      return null;
    }
    try {
      MediaProjectionManager manager =
          (MediaProjectionManager) appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      if (resultCode == Activity.RESULT_OK) {
        if (manager != null) {
          projection = manager.getMediaProjection(resultCode, projectionData);
        }
      } else if (Build.VERSION.SDK_INT >= 21) {
        // No permission granted yet: ask the user for screen capture
        projectionManager =
            (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager != null) {
          startActivityForResult(projectionManager.createScreenCaptureIntent(),
              1001);
        }
      }
      // The holder is overwritten even when no projection was made, leaving it null while the
      // prompt is open. A projection it held is stopped first.
      if (projectionHolder.projection != null) {
        projectionHolder.projection.stop();
      }
      projectionHolder.projection = projection;
    } catch (Exception e) {
      e.printStackTrace();
      // Without a projection no capture starts: the progress bar is hidden and the item enabled
      // again.
      if (projectionHolder.projection == null) {
        appContext.sendBroadcast(new Intent("SCREENSHOT_DOWN_ACTION"));
        appContext.sendBroadcast(new Intent("SCREENSHOT_ENABLE_ACTION"));
      }
    }
    return projectionHolder;
  }

  /**
   * A mutable box, so the static final field can have its projection replaced.
   */
  public static final class ProjectionHolder {
    MediaProjection projection;
  }
}
