/*
 * Shows a bug description passed in the "bug_detail" extra and, on send, posts it as the "message"
 * form field to a bug report server. Sending first checks the network, then inflates a progress
 * view from a ViewStub and posts with a 15-second timeout. A JSON reply whose "result" is true
 * shows success, sets result code 1 and closes; anything else shows a failure toast. The HTTP
 * client is created on first send, reused later, and cancelled in onDestroy.
 */
package com.google.zxing.client.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.async.BinaryResponseHandler;
import com.net.http.async.HttpRequestClient;
import com.net.http.async.RequestParams;
import com.obmeren.intent.IntentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBugActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView detailView;
    /**
     * Set once the progress stub is inflated, and reused for every later send.
     */
    View loadingView;
    private HttpRequestClient httpClient;
    private String bugDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_bug);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_report_bug);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_return));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_primary_yellow));
        detailView = (TextView) findViewById(R.id.tv_detail);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        // A null or empty extra makes the send button do nothing after the network check.
        bugDetail = getIntent().getStringExtra("bug_detail");
        detailView.setText(bugDetail);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (httpClient != null) {
            httpClient.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_send:
                if (!IntentUtils.isNetworkConnected(this)) {
                    Toast.makeText(this, R.string.net_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.isEmpty(bugDetail)) {
                    // findViewById finds the stub only before its first inflate; later sends get
                    // null and fall back to the stored loadingView.
                    ViewStub vs = (ViewStub) findViewById(R.id.viewstub_progress);
                    if (vs != null) {
                        vs.inflate();
                        loadingView = findViewById(R.id.loading);
                    }
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    if (httpClient == null) {
                        httpClient = new HttpRequestClient();
                    }
                    httpClient.setTimeout(15 * 1000);
                    RequestParams params = new RequestParams();
                    params.put("message", bugDetail);
                    // Both callbacks hide the progress view, so a send either finishes the
                    // activity or leaves it ready for another try.
                    httpClient.post("http://bugreport.example:7080/android_qrscanner_bug_report/bug_report.php", params, new BinaryResponseHandler() {
                        @Override
                        public void onSuccess(byte[] binaryData) {
                            // An empty response body counts as a failure.
                            if (binaryData.length > 0) {
                                String result = new String(binaryData);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // getBoolean throws JSONException when "result" is missing or
                                    // not a boolean, which the catch below also reports as a
                                    // failure.
                                    boolean success = jsonObject.getBoolean("result");
                                    if (success) {
                                        Toast.makeText(ReportBugActivity.this, R.string.msg_send_successfully, Toast.LENGTH_SHORT).show();
                                        // Result code 1 tells the launching activity that the
                                        // report was accepted.
                                        setResult(1);
                                        finish();
                                    } else {
                                        Toast.makeText(ReportBugActivity.this, R.string.msg_send_failed, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(ReportBugActivity.this, R.string.msg_send_failed, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ReportBugActivity.this, R.string.msg_send_failed, Toast.LENGTH_SHORT).show();
                            }
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            Toast.makeText(ReportBugActivity.this, R.string.msg_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }
}
