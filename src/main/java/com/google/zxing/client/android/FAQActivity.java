/*
 * Shows a scrolling list of question-and-answer pairs taken from two string-array resources. The
 * screen has a yellow toolbar that closes it when tapped and a button that opens FeedbackActivity.
 * onCreate loads both arrays before attaching FaqAdapter, which reads them directly through the
 * outer instance and caches each row's two TextViews in an ItemViewHolder. The analytics agent is
 * told of every resume and pause.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.analytics.agent.AnalyticsAgent;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.common.utils.StatusBarUtils;

/**
 * Activity displaying the frequently asked questions regarding the barcode scanner.
 * You could also report a problem or send a feedback.
 */
public class FAQActivity extends AppCompatActivity implements View.OnClickListener {

    private String[] answers;
    private String[] questions;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_layout);

        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_secondary_yellow));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.faq_title));
        toolbar.setTitleTextAppearance(this, R.style.MainToolbarTitle);
        toolbar.setTitleTextColor(getResources().getColor(R.color.color_black));
        setSupportActionBar(toolbar);
        toolbar.setTitleMarginStart((int) getResources().getDimension(R.dimen.toolbar_title_margin));
        // The return icon is set as the logo and the navigation icon is cleared, so a tap anywhere
        // on the toolbar, handled below, acts as back.
        toolbar.setLogo(getResources().getDrawable(R.drawable.ic_return));
        toolbar.setNavigationIcon(null);
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_secondary_yellow));

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On API 23 and up, the status bar gets dark icons to suit the light background, and the
        // layout is drawn under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Both arrays must be loaded before the adapter is attached, since getCount and getView
        // index them directly. Row i pairs questions[i] with answers[i].
        answers = getResources().getStringArray(R.array.faq_answer);
        questions = getResources().getStringArray(R.array.faq_question);

        ListView listview = (ListView) findViewById(R.id.faq_listview);
        FaqAdapter adapter = new FaqAdapter();
        listview.setAdapter(adapter);

        findViewById(R.id.faq_btn).setOnClickListener(this);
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
        super.onDestroy();
    }

    /**
     * The row count comes from questions alone, so answers must have at least as many entries for
     * getView to bind every row.
     */
    final class FaqAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return questions.length;
        }

        @Override
        public Object getItem(int position) {
            return questions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when the list passes none to reuse, storing its TextViews in a
         * holder tag so later binds skip findViewById. Each text is prefixed with the faq_q or
         * faq_a string; for example, row 0 shows faq_q followed by questions[0].
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ItemViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.faq_list_item, parent, false);
                holder = new ItemViewHolder();
                holder.questionView = (TextView) view.findViewById(R.id.question_tv);
                holder.answerView = (TextView) view.findViewById(R.id.answer_tv);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            holder.questionView.setText(getResources().getString(R.string.faq_q) +
                    questions[position]);
            holder.answerView.setText(getResources().getString(R.string.faq_a) +
                    answers[position]);

            return view;
        }
    }

    private static final class ItemViewHolder {
        TextView questionView;
        TextView answerView;
    }

    /**
     * Only faq_btn is handled: it logs "setting_faqmore" and then opens the feedback screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.faq_btn:
                EventLogger.logEvent(this, "setting_faqmore");
                Intent intent = new Intent(this, FeedbackActivity.class);
                startActivity(intent);
                break;
        }
    }
}
