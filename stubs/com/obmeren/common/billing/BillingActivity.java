// Stand-in for the billing screen com.obmeren.common.billing.BillingActivity (the "no ads"
// purchase) and its billing SDK. It answers unpaid: it says purchases are unavailable, records no
// purchase (the billing_prime preference is never written) and finishes on its button.
package com.obmeren.common.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import qr.code.barcode.reader.scanner.R;

public class BillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.billing_title);
        title.setTextSize(22);
        layout.addView(title);

        TextView message = new TextView(this);
        message.setText(R.string.billing_unavailable);
        message.setTextSize(16);
        message.setPadding(0, padding, 0, padding);
        layout.addView(message);

        Button close = new Button(this);
        close.setText(R.string.billing_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);

        setContentView(layout);
    }
}
