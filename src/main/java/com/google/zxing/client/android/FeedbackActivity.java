/*
 * Collects a problem description and up to three picked images, then hands them to an email
 * chooser as a multi-attachment send. The picked image URIs sit in selectedImages under slot keys
 * 1 to 3, with key 4 used for the crash log; imageCount counts the filled slots and decides
 * whether the add row is shown. Tapping the add icon opens a content picker with request code 0.
 * onActivityResult turns the pick into a thumbnail the size of the add icon and puts it in the
 * first free slot, while the delete buttons empty a slot. The submit button stays disabled while
 * the text field is empty.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.analytics.agent.AnalyticsAgent;
import com.obmeren.common.utils.StatusBarUtils;
import com.obmeren.intent.IntentUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText issueEdit;
    private CheckBox agreeCheck;

    private View addContainer;
    private View addSlot1;
    private View addSlot2;
    private View addSlot3;

    private ImageView addImage;
    private ImageView screenshot1;
    private ImageView screenshot2;
    private ImageView screenshot3;
    private String deviceInfo;
    private String appVersion;
    /**
     * Running count of picked images, at most 3. A pick fills the first free slot: 1, 2 or 3.
     */
    private int imageCount = 0;

    /**
     * Keys 1 to 3 are screenshot slots and key 4 is the crash log. Submit attaches every value in
     * the map's iteration order, and entries persist between taps until removed.
     */
    private HashMap<Integer, Uri> selectedImages = new HashMap<Integer, Uri>();

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_secondary_yellow));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.feedback_title));
        toolbar.setTitleTextAppearance(this, R.style.MainToolbarTitle);
        toolbar.setTitleTextColor(getResources().getColor(R.color.color_black));
        setSupportActionBar(toolbar);
        toolbar.setTitleMarginStart((int) getResources().getDimension(R.dimen.toolbar_title_margin));
        toolbar.setLogo(getResources().getDrawable(R.drawable.ic_return));
        toolbar.setNavigationIcon(null);
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_secondary_yellow));

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        issueEdit = (EditText) findViewById(R.id.et_issue);
        agreeCheck = (CheckBox) findViewById(R.id.cb_agree);

        findViewById(R.id.tv_submit).setOnClickListener(this);
        // Sets the submit button's starting state from the field's current text; the watcher below
        // then updates it on every edit.
        if (TextUtils.isEmpty(issueEdit.getText().toString())) {
            findViewById(R.id.tv_submit).setClickable(false);
            findViewById(R.id.tv_submit).setBackground(getResources().getDrawable(R.drawable.btn_circle_gray_normal));
        } else {
            findViewById(R.id.tv_submit).setClickable(true);
            findViewById(R.id.tv_submit).setBackground(getResources().getDrawable(R.drawable.btn_circle_blue_selector));
        }
        issueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    findViewById(R.id.tv_submit).setClickable(false);
                    findViewById(R.id.tv_submit).setBackground(getResources().getDrawable(R.drawable.btn_circle_gray_normal));
                } else {
                    findViewById(R.id.tv_submit).setClickable(true);
                    findViewById(R.id.tv_submit).setBackground(getResources().getDrawable(R.drawable.btn_circle_blue_selector));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addImage = (ImageView) findViewById(R.id.iv_add);
        addImage.setOnClickListener(this);
        // Measuring with unspecified specs (0, 0) gives the add icon's natural size before layout.
        // That size is used for the screenshot views here and for the decoded thumbnails in
        // loadThumbnail.
        addImage.measure(0, 0);

        addContainer = findViewById(R.id.ll_add);
        addSlot1 = findViewById(R.id.fl_add1);
        addSlot2 = findViewById(R.id.fl_add2);
        addSlot3 = findViewById(R.id.fl_add3);

        screenshot1 = (ImageView) findViewById(R.id.iv_screenshot1);
        screenshot2 = (ImageView) findViewById(R.id.iv_screenshot2);
        screenshot3 = (ImageView) findViewById(R.id.iv_screenshot3);

        // One LayoutParams object is shared by all three screenshot views, so each matches the add
        // icon's measured size.
        FrameLayout.LayoutParams slotParam = new FrameLayout.LayoutParams(addImage.getMeasuredWidth(), addImage.getMeasuredHeight());
        screenshot1.setLayoutParams(slotParam);
        screenshot2.setLayoutParams(slotParam);
        screenshot3.setLayoutParams(slotParam);

        findViewById(R.id.iv_delete1).setOnClickListener(this);
        findViewById(R.id.iv_delete2).setOnClickListener(this);
        findViewById(R.id.iv_delete3).setOnClickListener(this);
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
        if (selectedImages != null) {
            selectedImages.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Deleting a slot hides its frame, drops its URI and shows the add row again; the next
            // pick then finds this key free and refills it.
            case R.id.iv_delete1: {
                addSlot1.setVisibility(View.GONE);
                selectedImages.remove(1);
                imageCount--;
                addContainer.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.iv_delete2: {
                addSlot2.setVisibility(View.GONE);
                selectedImages.remove(2);
                imageCount--;
                addContainer.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.iv_delete3: {
                addSlot3.setVisibility(View.GONE);
                selectedImages.remove(3);
                imageCount--;
                addContainer.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.iv_add: {
                // Request code 0 is the value onActivityResult checks before accepting the picked
                // image.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.tv_submit: {
                try {
                    Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    // The crash log is looked up under a fixed file name in the app cache
                    // directory. It is attached only when the agree box is checked and the file
                    // exists.
                    File logFile = new File(IntentUtils.getCacheDirPath(this) + "/crash_crash.log");
                    email.setType("application/octet-stream");
                    String[] recipients = getResources().getStringArray(R.array.config_Email);
                    // The subject reads "<app name> V<version
                    // name>/<country>/<manufacturer>/<model>/<release>". The device part is built
                    // here and the app part on the next line.
                    deviceInfo = IntentUtils.formatManufacturer(Build.MANUFACTURER) + "/" + Build.MODEL
                            + "/" + Build.VERSION.RELEASE;
                    appVersion = getResources().getString(R.string.app_name) + " V" + IntentUtils.getAppVersionName(this);
                    String subject = appVersion + "/" + IntentUtils.getCountryName(this) + "/" + deviceInfo;
                    Editable mailContent = issueEdit.getText();
                    String value = mailContent != null ? mailContent.toString() : "";
                    String body = value + "\n";
                    email.putExtra(Intent.EXTRA_EMAIL, recipients);
                    email.putExtra(Intent.EXTRA_SUBJECT, subject);
                    email.putExtra(Intent.EXTRA_TEXT, body);
                    // key 4 holds the crash log attachment
                    if (agreeCheck.isChecked()) {
                        // Unchecking the box removes a log added by an earlier submit, because
                        // selectedImages keeps its entries between taps.
                        if (logFile.exists()) {
                            selectedImages.put(4, Uri.fromFile(logFile));
                        }
                    } else {
                        if (selectedImages.containsKey(4)) {
                            selectedImages.remove(4);
                        }
                    }
                    // Collects every value in the map, so the attachments are the remaining
                    // screenshots plus the log, if key 4 is present.
                    ArrayList<Uri> attachedFiles = new ArrayList<>();
                    if (!selectedImages.isEmpty()) {
                        for (Integer key : selectedImages.keySet()) {
                            attachedFiles.add(selectedImages.get(key));
                        }
                    }
                    // EXTRA_STREAM is set only when something is attached; with no images and no
                    // log, the intent carries subject and text alone.
                    if (!attachedFiles.isEmpty()) {
                        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachedFiles);
                    }
                    // A chooser lets the user pick the sending app. An exception while building or
                    // starting the intent is caught below, printed and reported with a short
                    // toast.
                    startActivity(Intent.createChooser(email, getResources().getString(R.string.action_title_mail)));
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, R.string.msg_send_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Only results for the picker request (code 0) that come back OK with an intent are
        // handled; cancelled picks change nothing.
        if (reqCode == 0 && resCode == RESULT_OK && data != null) {
            // Only a decoded picture counts; the third one hides the add row.
            if (imageCount < 3) {
                Bitmap bitmap = loadThumbnail(data.getData());
                if (bitmap != null) {
                    imageCount++;
                    // Counts up from 1 to the first key not in the map; for example, with slots 1
                    // and 3 filled, the new image goes to slot 2.
                    int slot = 1;
                    while (selectedImages.containsKey(slot)) {
                        slot++;
                    }
                    if (slot == 1) {
                        addSlot1.setVisibility(View.VISIBLE);
                        screenshot1.setImageBitmap(bitmap);
                    } else if (slot == 2) {
                        addSlot2.setVisibility(View.VISIBLE);
                        screenshot2.setImageBitmap(bitmap);
                    } else if (slot == 3) {
                        addSlot3.setVisibility(View.VISIBLE);
                        screenshot3.setImageBitmap(bitmap);
                    }
                    // INVISIBLE rather than GONE keeps the add row's space in the layout, so the
                    // screen does not shift when the third image arrives.
                    if (imageCount == 3) {
                        addContainer.setVisibility(View.INVISIBLE);
                    }
                    selectedImages.put(slot, data.getData());
                }
            }
        }
    }

    /**
     * Decodes the image scaled for the add icon's measured size, crops it to exactly that size
     * with ThumbnailUtils.extractThumbnail, and then rounds it. It returns null when decoding
     * throws an IOException or yields nothing, in which case onActivityResult leaves imageCount
     * and the slots as they were.
     */
    private Bitmap loadThumbnail(Uri uri) {
        Bitmap originalImage = null;
        try {
            originalImage = IntentUtils.decodeSampledBitmap(this, uri,
                    addImage.getMeasuredWidth(), addImage.getMeasuredHeight());
        } catch (IOException e1) {
            e1.printStackTrace();
            originalImage = null;
        }

        if (originalImage != null) {
            originalImage = IntentUtils.getRoundedBitmap(ThumbnailUtils.extractThumbnail(originalImage,
                    addImage.getMeasuredWidth(), addImage.getMeasuredHeight()));
        }

        return originalImage;
    }
}
