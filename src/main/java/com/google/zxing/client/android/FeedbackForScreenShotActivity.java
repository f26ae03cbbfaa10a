/*
 * Collects a feedback report, made of a reason picked from four radio buttons, free text and up to
 * three images, and hands it to a mail app through a chooser. Images come from the launching
 * intent's data URI and from the system content picker. Each one is decoded into a rounded
 * thumbnail sized to the add button and stored in screenshotUris under slot key 1, 2 or 3, and the
 * matching frame is shown. That map is the shared state: the delete buttons remove keys,
 * refreshSubmitState enables submit only while the map has an entry, and submit attaches every URI
 * in it. addButton must be measured in onCreate before any decode, because both the thumbnail
 * layout params and decodeScreenshot use its measured size.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.analytics.agent.AnalyticsAgent;
import com.obmeren.common.utils.StatusBarUtils;
import com.obmeren.intent.IntentUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FeedbackForScreenShotActivity extends AppCompatActivity implements View.OnClickListener {

    private Uri screenshotUri;
    /**
     * Maps a slot number (1 to 3) to the image URI shown in that slot. The key decides which frame
     * is used, and the values become the mail attachments.
     */
    private HashMap<Integer, Uri> screenshotUris = new HashMap<>();
    private Toolbar toolbar;
    private EditText issueEditText;

    private ImageView addButton;
    /**
     * Raised by each decoded image and lowered by each delete. A newly picked image goes into the
     * first free slot.
     */
    private int screenshotCount = 0;
    private View addContainer;
    private View screenshotFrame1;
    private View screenshotFrame2;
    private View screenshotFrame3;
    private ImageView screenshotView1;
    private ImageView screenshotView2;
    private ImageView screenshotView3;
    private RadioGroup reasonGroup;
    private RadioButton reason1Button;
    private RadioButton reason2Button;
    private RadioButton reason3Button;
    private RadioButton reason4Button;
    /**
     * Stays empty until the radio group listener stores the chosen reason's text, and submit
     * checks it for emptiness.
     */
    private String reasonText = "";
    /**
     * Set on the first submit tap made without a reason, so a second tap sends anyway with an
     * empty reason line.
     */
    private boolean reasonWarned;
    private RelativeLayout tipsLayout;
    private ImageView tipsCloseButton;
    private String deviceInfo; // Manufacturer / Model / Android release
    /**
     * The app name, " V" and the version name, rebuilt on every submit and used as the start of
     * the subject.
     */
    private String versionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_for_screenshot);
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_secondary_yellow));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.feedback_reason_title));
        toolbar.setTitleTextAppearance(this, R.style.MainToolbarTitle);
        toolbar.setTitleTextColor(getResources().getColor(R.color.color_black));
        setSupportActionBar(toolbar);
        toolbar.setTitleMarginStart((int) (getResources().getDimension(R.dimen.toolbar_title_margin)));
        toolbar.setLogo(getResources().getDrawable(R.drawable.ic_return));
        toolbar.setNavigationIcon(null);
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_secondary_yellow));
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // From API 23 on, the light status bar flag turns the status bar icons dark against the
        // yellow bar, and the layout flag lets content draw under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        screenshotUri = getIntent().getData();
        issueEditText = (EditText) findViewById(R.id.et_issue);
        findViewById(R.id.tv_submit).setOnClickListener(this);
        addButton = (ImageView) findViewById(R.id.iv_add);
        addButton.setOnClickListener(this);
        // measure(0, 0) passes UNSPECIFIED specs, so the view reports its desired size before any
        // layout pass has run; without it the measured width and height read below would still be
        // 0.
        addButton.measure(0, 0);
        addContainer = findViewById(R.id.ll_add);
        screenshotFrame1 = findViewById(R.id.fl_add1);
        screenshotFrame2 = findViewById(R.id.fl_add2);
        screenshotFrame3 = findViewById(R.id.fl_add3);
        screenshotView1 = (ImageView) findViewById(R.id.iv_screenshot1);
        screenshotView2 = (ImageView) findViewById(R.id.iv_screenshot2);
        screenshotView3 = (ImageView) findViewById(R.id.iv_screenshot3);
        // All three image views share one params object sized to the add button, so each thumbnail
        // fills exactly the space of the add icon.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(addButton.getMeasuredWidth(), addButton.getMeasuredHeight());
        screenshotView1.setLayoutParams(params);
        screenshotView2.setLayoutParams(params);
        screenshotView3.setLayoutParams(params);
        findViewById(R.id.iv_delete1).setOnClickListener(this);
        findViewById(R.id.iv_delete2).setOnClickListener(this);
        findViewById(R.id.iv_delete3).setOnClickListener(this);
        // An image passed as the intent data always lands in slot 1: the count goes from 0 to 1
        // and that 1 becomes its map key. If it fails to decode, nothing is shown and the count
        // stays 0.
        if (screenshotUri != null) {
            Bitmap bitmap = decodeScreenshot(screenshotUri);
            if (bitmap != null) {
                screenshotCount++;
                screenshotFrame1.setVisibility(View.VISIBLE);
                screenshotView1.setImageBitmap(bitmap);
                screenshotUris.put(screenshotCount, screenshotUri);
            }
        }
        // Runs whether or not an image was decoded, so with no image the submit button starts gray
        // and unclickable.
        refreshSubmitState();

        reasonGroup = (RadioGroup) findViewById(R.id.rg_group);
        reason1Button = (RadioButton) findViewById(R.id.rb_reason1);
        reason2Button = (RadioButton) findViewById(R.id.rb_reason2);
        reason3Button = (RadioButton) findViewById(R.id.rb_reason3);
        reason4Button = (RadioButton) findViewById(R.id.rb_reason4);
        // Turns the checked button into its reason string. An id that matches none of the four
        // buttons leaves the previous reasonText in place.
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == (reason1Button.getId())) {
                    reasonText = getResources().getString(R.string.feedback_reason1_text);
                } else if (checkedId == (reason2Button.getId())) {
                    reasonText = getResources().getString(R.string.feedback_reason2_text);
                } else if (checkedId == (reason3Button.getId())) {
                    reasonText = getResources().getString(R.string.feedback_reason3_text);
                } else if (checkedId == (reason4Button.getId())) {
                    reasonText = getResources().getString(R.string.others_text);
                }
            }
        });
        tipsLayout = (RelativeLayout) findViewById(R.id.relative_tips);
        tipsCloseButton = (ImageView) findViewById(R.id.iv_tips_close);
        tipsCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsLayout.setVisibility(View.GONE);
            }
        });
        sendBroadcast(new Intent("SCREENSHOT_ENABLE_ACTION"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the stored URIs as the activity goes away.
        if (screenshotUris != null) {
            screenshotUris.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each delete hides its frame, frees its key, lowers the count and shows the add
            // container again, which onActivityResult hides at three images. For example, with
            // slots 1 to 3 full, deleting 2 leaves a count of 2, and the next pick goes back into
            // slot 2.
            case R.id.iv_delete1:
                screenshotFrame1.setVisibility(View.GONE);
                screenshotUris.remove(1);
                screenshotCount--;
                addContainer.setVisibility(View.VISIBLE);
                refreshSubmitState();
                break;
            case R.id.iv_delete2:
                screenshotFrame2.setVisibility(View.GONE);
                screenshotUris.remove(2);
                screenshotCount--;
                addContainer.setVisibility(View.VISIBLE);
                refreshSubmitState();
                break;
            case R.id.iv_delete3:
                screenshotFrame3.setVisibility(View.GONE);
                screenshotUris.remove(3);
                screenshotCount--;
                addContainer.setVisibility(View.VISIBLE);
                refreshSubmitState();
                break;
            case R.id.iv_add:
                // Request code 0 is the code onActivityResult checks for when the picked image
                // comes back.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
                break;
            case R.id.tv_submit:
                // Submit goes ahead when a reason is chosen or when the user has already been
                // warned once; otherwise it warns and stops.
                if (!TextUtils.isEmpty(reasonText) || reasonWarned) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.setType("application/octet-stream");
                        String[] mailto = getResources().getStringArray(R.array.config_Email);
                        // The subject reads "<app name> V<version name>/<client
                        // info>/<maker>/<model>/<release>".
                        deviceInfo = IntentUtils.formatManufacturer(Build.MANUFACTURER) + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE;
                        versionInfo = getResources().getString(R.string.app_name) + " V" + IntentUtils.getAppVersionName(this);
                        String subject = versionInfo + "/" + IntentUtils.getCountryName(this) + "/" + deviceInfo;
                        Editable issue = issueEditText.getText();
                        String content = "";
                        if (issue != null) {
                            content = issue.toString();
                        }
                        // The body is the reason on one line and the typed text on the next. With
                        // no reason chosen, the body starts with an empty line.
                        String info = reasonText + "\n" + content + "\n";
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                        ArrayList<Uri> attaches = new ArrayList<>();
                        // HashMap iteration order is not slot order, so the attachments may not
                        // follow the order in which the frames appear.
                        if (!screenshotUris.isEmpty()) {
                            Set<Integer> keys = screenshotUris.keySet();
                            Iterator<Integer> iterator = keys.iterator();
                            while(iterator.hasNext()) {
                                int key = iterator.next();
                                attaches.add(screenshotUris.get(key));
                            }
                        }
                        // EXTRA_STREAM is only set when at least one image is attached.
                        if (!attaches.isEmpty()) {
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attaches);
                        }
                        // Any failure while building or launching the chooser is logged and told
                        // to the user.
                        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.action_title_mail)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.msg_send_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    reasonWarned = true;
                    Toast.makeText(this, getResources().getString(R.string.feedback_reason_text), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picks started by the add button (request 0) that come back as RESULT_OK with data
        // are handled; cancelled picks change nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                // At most three images; a pick beyond that shows nothing.
                if (screenshotCount < 3) {
                    Bitmap bitmap = decodeScreenshot(data.getData());
                    if (bitmap != null) {
                        screenshotCount++;
                        // Searches for the lowest free key. With keys {1, 3} taken, the loop stops
                        // at 2, so the image fills the gap left by a delete.
                        int slot = 1;
                        while (screenshotUris.containsKey(slot)) {
                            slot++;
                        }
                        if (slot == 1) {
                            screenshotFrame1.setVisibility(View.VISIBLE);
                            screenshotView1.setImageBitmap(bitmap);
                        } else if (slot == 2) {
                            screenshotFrame2.setVisibility(View.VISIBLE);
                            screenshotView2.setImageBitmap(bitmap);
                        } else if (slot == 3) {
                            screenshotFrame3.setVisibility(View.VISIBLE);
                            screenshotView3.setImageBitmap(bitmap);
                        }
                        // At three images the add container becomes INVISIBLE rather than GONE, so
                        // it keeps its space in the layout.
                        if (screenshotCount == 3) {
                            addContainer.setVisibility(View.INVISIBLE);
                        }
                        // The key is the slot just made visible.
                        screenshotUris.put(slot, data.getData());
                        refreshSubmitState();
                    }
                }
            }
        }
    }

    /**
     * Decodes the image downsampled toward the add button's measured size, center-crops it to
     * exactly that size, then rounds it. It returns null when decoding throws IOException or
     * yields nothing, and callers then skip the image without changing the count or the map.
     */
    private Bitmap decodeScreenshot(Uri uri) {
        Bitmap sampled = null;
        Bitmap thumbnail = null;
        try {
            sampled = IntentUtils.decodeSampledBitmap(this, uri, addButton.getMeasuredWidth(), addButton.getMeasuredHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (sampled != null) {
            thumbnail = ThumbnailUtils.extractThumbnail(sampled, addButton.getMeasuredWidth(), addButton.getMeasuredHeight());
            thumbnail = IntentUtils.getRoundedBitmap(thumbnail);
        }
        return thumbnail;
    }

    /**
     * With an empty map, submit is made unclickable and gray; with at least one image, it is
     * clickable with the yellow selector.
     */
    private void refreshSubmitState() {
        if (screenshotUris != null && screenshotUris.size() > 0) {
            findViewById(R.id.tv_submit).setClickable(true);
            findViewById(R.id.tv_submit).setBackground(getResources().getDrawable(R.drawable.btn_circle_yellow_selector));
        } else {
            findViewById(R.id.tv_submit).setClickable(false);
            findViewById(R.id.tv_submit).setBackground(getResources().getDrawable(R.drawable.btn_circle_gray_normal));
        }
    }

    // Hides the soft keyboard when a touch lands outside the focused EditText.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked, so drags and lifts never hide the
        // keyboard.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            boolean hideKeyboard = false;
            if(view != null && view instanceof EditText) {
                // Window coordinates are used for the field's bounds, to match the event's
                // coordinates as the activity receives them. The comparisons are strict, so a
                // touch exactly on the edge counts as outside.
                int[] location = {0, 0};
                view.getLocationInWindow(location);
                int left = location[0];
                int top = location[1];
                int bottom = top + view.getHeight();
                int right = left + view.getWidth();
                if(ev.getX()> left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                    hideKeyboard = false;
                } else {
                    hideKeyboard = true;
                }
            }

            if(hideKeyboard) {
                // hideKeyboard is true only when the focus is an EditText, so view is non-null here.
                IBinder binder = view.getWindowToken();
                if(binder!= null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(binder,  InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        // The event is always passed on, so the touch still reaches its view after the keyboard is
        // hidden.
        return super.dispatchTouchEvent(ev);
    }
}
