package com.obmeren.callflash;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import qr.code.barcode.reader.scanner.R;

/**
 * Shown once, the first time the call screen settings open: tells what the call screen does.
 */
public class CallFlashGuidanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_flash_guidance);
        findViewById(R.id.guidance_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
