/*
 * Shows a dialog listing entries from a string-array resource and saves the chosen entry's country
 * code in preferences. EntryParser splits each entry into a display path and a country code.
 * CountryAdapter renders each row as an emoji text, the path, and a marker that is highlighted
 * when the row's code equals the stored preference. A click writes that preference, logs an event
 * named after the path and dismisses the dialog. Each time the window gains focus, its height is
 * capped at 80% of the screen height.
 */
package com.obmeren.intent;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmeren.common.utils.EventLogger;
import com.obmeren.common.utils.PreferenceUtils;

import qr.code.barcode.reader.scanner.R;

public final class CountryPickerDialog extends Dialog {

    private final Context context;
    private ListView listView;
    /**
     * Entries with exactly three '#'-separated parts are split by EntryParser; any other entry
     * passes through unchanged as both path and country code.
     */
    final int countryCodesRes = R.array.country_codes_array;

    public CountryPickerDialog(final Context context) {
        super(context);
        this.context = context;
        final View dialogView = View.inflate(this.context, R.layout.listview_dialog, null);
        this.listView = (ListView) dialogView.findViewById(R.id.lv);

        setContentView(dialogView);
        String[] items = context.getResources().getStringArray(countryCodesRes);
        final CountryAdapter adapter = new CountryAdapter(context, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is the raw entry, so for "86#dial#86" the path is "dial/86" and
                // the country is "86": "86" is stored and the event "setting_dial/86" is logged.
                String key = (String) adapter.getItem(position);
                String path = EntryParser.getKeyPath(key);
                String country = EntryParser.getCountryCode(key);

                // getView reads this same key, so the row picked here is the one drawn as selected
                // the next time the list is shown.
                PreferenceUtils.putValue(context.getApplicationContext(), "preferences_search_country", country);

                // Record event
                EventLogger.logEvent(context.getApplicationContext(), "setting_" + path);
                dismiss();
            }
        });
    }

    /**
     * The decor view has a real height only after layout, so the cap is applied on focus rather
     * than in the constructor; attributes are re-set on every focus gain even when nothing
     * changed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            Window window = getWindow();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            int dialogHeight = window.getDecorView().getHeight();
            // Example: with a 2000 px screen the cap is 1600; an 1800 px dialog is set to 1600,
            // while a 1200 px dialog keeps its height.
            if (dialogHeight >= (int) (displayMetrics.heightPixels * 0.8)) {
                layoutParams.height = (int) (displayMetrics.heightPixels * 0.8);
            }
            window.setAttributes(layoutParams);
        }
    }

    /**
     * This adapter is used for the settings list view
     */
    public final class CountryAdapter extends BaseAdapter {

        public Context context;
        public String[] items;
        public LayoutInflater inflater;

        public CountryAdapter(Context context, String[] items) {
            super();

            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null or empty array gives 0 rows, so getItem and getView are never called with an
            // index.
            return (items == null || items.length <= 0) ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New row views are inflated once and their child views cached in a ViewHolder tag;
            // recycled views reuse that holder instead of looking the children up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_listview_dialog, parent, false);
                holder = new ViewHolder();
                holder.flagView = (TextView) convertView.findViewById(R.id.iv_flag);
                holder.countryView = (TextView) convertView.findViewById(R.id.tv_country);
                holder.selectView = (ImageView) convertView.findViewById(R.id.iv_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String key = items[position];
            holder.flagView.setText(getEmojiString(key));
            final String path = EntryParser.getKeyPath(key);
            final String country = EntryParser.getCountryCode(key);
            holder.countryView.setText(path);
            // The default "-" means no row is marked until a country has been saved, unless an
            // entry's code is itself "-".
            if (country.equals(PreferenceUtils.getValue(context.getApplicationContext(),
                    "preferences_search_country", "-"))) {
                holder.selectView.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_selected_pressed));
            } else {
                holder.selectView.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_selected_normal));
            }

            return convertView;
        }

        /**
         * Turns comma-separated hex code points into text, using the part after '|' when it is
         * present and non-empty.
         */
        private String getEmojiString(String content) {
            String emojiCode;
            try {
                // Limit -1 keeps a trailing empty part, so "41|" yields ["41", ""] and falls back
                // to "41", while "x|41" uses "41".
                String[] codelist = content.split("\\|", -1);
                if (codelist.length > 1) {
                    emojiCode = TextUtils.isEmpty(codelist[1]) ? codelist[0] : codelist[1];
                } else {
                    emojiCode = content;
                }
                StringBuilder emoji = new StringBuilder();
                String[] emojiCodes = emojiCode.split(",");
                for (String codeString : emojiCodes) {
                    // Base 16: "41,42" gives code points 0x41 and 0x42, producing "AB". An entry
                    // such as "86#dial#86" fails to parse, and the raw entry is returned.
                    int codeInt = Integer.parseInt(codeString, 16);
                    emoji.appendCodePoint(codeInt);
                }
                return emoji.toString();
            } catch (NumberFormatException e) {
                // Not a list of hex code points, show the raw entry
            }
            return content;

        }

        private final class ViewHolder {
            TextView flagView;
            TextView countryView;
            ImageView selectView;
        }
    }

}
