/*
 * Shows a dialog-style screen after a crash, carrying the crash text that start passes in under
 * the bug_detail extra. The summary line and the report button both forward that text to
 * ReportBugActivity for a result, and a RESULT_FIRST_USER reply closes this screen too. Cancel
 * simply closes it. The checkbox writes the inverse of its state to the pref_is_show_crash_dialog
 * preference.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class CrashDialogActivity extends AppCompatActivity implements View.OnClickListener{

    private String bugDetail;

    /**
     * NEW_TASK is set because the caller's context may not be an activity, and starting an
     * activity from a non-activity context requires that flag.
     */
    public static void start(Context context, String bugDetail) {
        Intent intent = new Intent(context, CrashDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bug_detail", bugDetail);
        context.startActivity(intent);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_dialog);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.title_crash_dialog, getString(R.string.app_name)));
        findViewById(R.id.tv_summary).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_report).setOnClickListener(this);

        CheckBox checkBox = (CheckBox) findViewById(R.id.chb_show_dialog);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Stored inverted, so checking the box writes false, meaning do not show the
                // dialog again; apply writes it asynchronously.
                PreferenceManager.getDefaultSharedPreferences(CrashDialogActivity.this)
                        .edit()
                        .putBoolean("pref_is_show_crash_dialog", !checked)
                        .apply();
            }
        });

        // This is null if the screen was started without the extra; both report paths then see
        // empty text and do nothing.
        bugDetail = getIntent().getStringExtra("bug_detail");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_summary:
                if (!TextUtils.isEmpty(bugDetail)) {
                    Intent intent = new Intent(CrashDialogActivity.this, ReportBugActivity.class);
                    intent.putExtra("bug_detail", bugDetail);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_report:
                if (!TextUtils.isEmpty(bugDetail)) {
                    Intent intent = new Intent(CrashDialogActivity.this, ReportBugActivity.class);
                    intent.putExtra("bug_detail", bugDetail);
                    startActivityForResult(intent, 0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is used for both ReportBugActivity launches; any other result code, such
        // as cancelled, leaves this screen open.
        if (requestCode == 0) {
            if (resultCode == RESULT_FIRST_USER) {
                finish();
            }
        }
    }
}
