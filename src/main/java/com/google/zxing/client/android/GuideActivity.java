/*
 * Shows a guide screen that can only be closed with its "i_know" button, since back is swallowed.
 * Its agreement text view uses LinkMovementMethod so that links inside it can be tapped.
 */
package com.google.zxing.client.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.obmeren.common.utils.StatusBarUtils;

public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_black));

        // This listener's finish() is the only way off the screen.
        findViewById(R.id.i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.agreement_policy)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; the guide is closed with its own button.
    }
}
