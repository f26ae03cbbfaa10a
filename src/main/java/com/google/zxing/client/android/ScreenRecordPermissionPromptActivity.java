/*
 * Explains, then requests, MediaProjection screen capture consent. Both the confirm button and
 * back open the system consent dialog with request code 1002, and any result from it leads to
 * finish(). A granted result is kept and handed, during finish, to CameraManager, which stores it
 * and starts a screenshot. A receiver for ACTION_CLOSE_SYSTEM_DIALOGS is registered in onCreate,
 * closes the prompt when the home key is pressed, and is unregistered in onDestroy.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;

/**
 * Asks for screen capture permission. However it closes, finish() passes a grant on exactly
 * once.
 */
public class ScreenRecordPermissionPromptActivity extends Activity {


    private Intent resultData = null;
    private int resultCode = 0;
    /**
     * Makes a second finish() call, for example from the home-key receiver after the dialog
     * result, skip the hand-off.
     */
    private boolean finished = false;
    private HomeKeyReceiver receiver;
    private MediaProjectionManager projectionManager;

    private long startTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_prompt_layout);
        if (receiver == null) {
            receiver = new HomeKeyReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(receiver, filter);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScreenCapture();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        if (!finished) {
            finished = true;
            // Only RESULT_OK with data forwards the grant. Anything else just closes the prompt,
            // so that it does not ask again.
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                sendResult(resultCode, resultData);
            }
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and refusals also reach finish() below; only a granted 1002 result
        // with data is kept.
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    resultData = data;
                    this.resultCode = resultCode;
                }
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the prompt; it opens the consent dialog, just as the confirm button
        // does.
        startScreenCapture();
    }

    private void startScreenCapture() {
        // MediaProjection exists only from Lollipop on. On older versions nothing happens and the
        // prompt stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                startTime = System.currentTimeMillis();
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // If launching the consent dialog throws, the error is printed and the prompt
                // stays open.
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1002);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendResult(int resultCode, Intent data) {
        Intent intent = new Intent();
        // Receivers read the "data" and "result_code" extras.
        intent.putExtra("data", data);
        intent.putExtra("result_code", resultCode);
        // Every CameraManager call gets the application context rather than this activity, which
        // is finishing at this point.
        CameraManager.getInstance(getApplicationContext());
        CameraManager.setResultData(getApplicationContext(), intent);
        CameraManager.getInstance(getApplicationContext()).startScreenshot(getApplicationContext());
    }

    // Closes the prompt when the home key dismisses system dialogs.
    final class HomeKeyReceiver extends BroadcastReceiver {

        /**
         * The system sends "reason" with the value "homekey" when the home key closes system
         * dialogs; other reasons, such as recent apps, are ignored.
         */
        final String reasonExtra = "reason";
        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(reasonExtra);
                if (!TextUtils.isEmpty(reason) && homeKeyValue.equals(reason)) {
                    finish();
                }
            }
        }
    }
}
