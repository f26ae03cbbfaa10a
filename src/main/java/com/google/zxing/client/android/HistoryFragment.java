/*
 * Shows the scan history held by the host's HistoryManager in a ListView, reloading it on resume
 * and whenever the page becomes visible again while resumed. Tapping a row unpacks its HistoryItem
 * into Intent extras, splitting pipe-joined fields into arrays, and starts a result screen. A long
 * press enters a modal multi-choice mode in which onItemCheckedStateChanged keeps three selection
 * lists in step with each item's delete flag, and onDestroyActionMode resets them all. Deletes go
 * straight to the "history" table through HistoryDatabaseHelper. The adapter reads
 * actionModeActive to draw either selection marks or a per-row delete button.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.history.HistoryDatabaseHelper;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the stored scan history as a list. Tapping a row opens it in ResultActivity, or a created
 * code in CreatorResultActivity. A long press
 * starts a multi-choice action mode, where the selected entries can be deleted or shared as a CSV
 * file. The host is expected to be a CaptureActivity.
 */
public final class HistoryFragment extends Fragment implements AbsListView.MultiChoiceModeListener {

    /**
     * Set by the host and called when the empty placeholder is tapped; while it is null, those
     * taps do nothing.
     */
    public OnEmptyClickListener emptyClickListener;
    private HistoryAdapter adapter;
    /**
     * The adapter holds this same list object, so loadHistory and the delete path clear and refill
     * or prune it in place; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    /**
     * Filled alongside selectedIds and csvItems in onItemCheckedStateChanged; this list drives the
     * title count and the in-memory removal after a delete.
     */
    private List<HistoryItem> selectedItems = new ArrayList<>();
    /**
     * Row ids of the checked items, used by the confirmed delete to remove rows from the database.
     */
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Held so finishActionMode can close the mode from outside, such as when the page is hidden;
     * null when no mode is open.
     */
    private ActionMode actionMode;
    /**
     * The checked items that a CSV export writes out, in the order they were checked.
     */
    private List<HistoryItem> csvItems = new ArrayList<>();
    private ListView listView;
    private LinearLayout emptyView;
    /**
     * Read by the adapter to choose between selection marks and delete buttons; set in
     * onPrepareActionMode and cleared in onDestroyActionMode.
     */
    private boolean actionModeActive = false;
    private View rootView;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the select-all item.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reader_history, container, false);

        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (emptyClickListener != null)
                    emptyClickListener.onEmptyClick();
            }
        });
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The list is still empty here; rows first appear when onResume calls loadHistory.
        adapter = new HistoryAdapter(getActivity(), historyItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((CaptureActivity) getActivity()).onHistoryItemOpened();
                // Adapter positions equal list indexes, since getItemId returns the position
                // itself.
                HistoryItem item = (HistoryItem) adapter.getItem(position);

                // Created codes are stored under the creator's own type names (TEXT_TYPE,
                // CONTACT_TYPE, ...) and open on the created-code screen; scans on the result screen.
                Intent intent = new Intent(getActivity(), item.getType().endsWith("_TYPE")
                        ? CreatorResultActivity.class : ResultActivity.class);
                // The stored bitmap reference is a string, parsed back into a Uri for the
                // receiving screen.
                intent.putExtra("Bitmap", Uri.parse(item.getBarcodeBitmap()));
                intent.putExtra("BarcodeFormat", item.getFormat());
                intent.putExtra("Type", item.getType());
                intent.putExtra("Timestamp", item.getTimestamp());
                intent.putExtra("DisplayContents", item.getDisplay());

                String phoneNumber = item.getPhoneNumber();
                // Multi-valued fields are stored as one string joined by '|', which must be
                // escaped because split takes a regex where '|' means alternation. For example
                // "123|456" becomes ["123", "456"]; null or "" puts a null extra rather than a
                // one-element [""] array.
                intent.putExtra("phoneNumbers", !TextUtils.isEmpty(phoneNumber) ? phoneNumber.split("\\|") : null);
                intent.putExtra("smsBody", item.getSmsBody());

                String emails = item.getEmails();
                intent.putExtra("Emails", !TextUtils.isEmpty(emails) ? emails.split("\\|") : null);

                intent.putExtra("telUri", item.getTelUri());

                intent.putExtra("geoUri", item.getGeoUri());
                intent.putExtra("latitude", item.getLatitude());
                intent.putExtra("longitude", item.getLongitude());

                String tos = item.getEmailTos();
                intent.putExtra("email_getTos", !TextUtils.isEmpty(tos) ? tos.split("\\|") : null);
                String ccs = item.getEmailCcs();
                intent.putExtra("email_getCCs", !TextUtils.isEmpty(ccs) ? ccs.split("\\|") : null);
                String bccs = item.getEmailBccs();
                intent.putExtra("email_getBCCs", !TextUtils.isEmpty(bccs) ? bccs.split("\\|") : null);
                intent.putExtra("email_getSubject", item.getEmailSubject());
                intent.putExtra("email_getBody", item.getEmailBody());

                intent.putExtra("calendar_description", item.getCalendar_description());
                intent.putExtra("calendar_summary", item.getCalendar_summary());
                intent.putExtra("calendar_start_timestamp", item.getCalendar_start_timestamp());
                // The all-day value is a tri-state int: 1 and 0 become a boolean extra, and any
                // other value puts no extra at all.
                int allDay = item.getCalendar_is_start_all_day();

                if (allDay == 1) {
                    intent.putExtra("calendar_is_start_all_day", true);
                } else if (allDay == 0) {
                    intent.putExtra("calendar_is_start_all_day", false);
                }

                intent.putExtra("calendar_end_timestamp", item.getCalendar_end_timestamp());
                intent.putExtra("calendar_location", item.getCalendar_location());
                String attendees = item.getCalendar_attendees();
                intent.putExtra("calendar_attendees", !TextUtils.isEmpty(attendees) ? attendees.split("\\|") : null);

                intent.putExtra("isFromHistory", true);

                String names = item.getAddress_book_names();
                String[] addressBookNames = !TextUtils.isEmpty(names) ? names.split("\\|") : null;
                String nickNames = item.getAddress_book_nick_names();
                String[] addressBookNickNames = !TextUtils.isEmpty(nickNames) ? nickNames.split("\\|") : null;
                String phoneTypes = item.getAddress_book_phone_types();
                String[] addressBookPhoneTypes = !TextUtils.isEmpty(phoneTypes) ? phoneTypes.split("\\|") : null;
                String emailTypes = item.getAddress_book_email_types();
                String[] addressBookEmailTypes = !TextUtils.isEmpty(emailTypes) ? emailTypes.split("\\|") : null;

                intent.putExtra("AddressBookNames", addressBookNames);
                intent.putExtra("AddressBookNickNames", addressBookNickNames);
                intent.putExtra("AddressBookPronunciation", item.getAddress_book_pronunciation());
                intent.putExtra("AddressBookPhoneTypes", addressBookPhoneTypes);
                intent.putExtra("AddressBookEmailTypes", addressBookEmailTypes);

                intent.putExtra("AddressBookNote", item.getAddress_book_note());
                intent.putExtra("AddressBookInstantMessenger", item.getAddress_book_instant_messenger());
                intent.putExtra("AddressBookAddress", item.getAddress_book_address());
                intent.putExtra("AddressBookAddressType", item.getAddress_book_address_type());
                intent.putExtra("AddressBookOrg", item.getAddress_book_org());
                intent.putExtra("AddressBookTitle", item.getAddress_book_title());

                String urls = item.getAddress_book_urls();
                intent.putExtra("AddressBookUrls", !TextUtils.isEmpty(urls) ? urls.split("\\|") : null);
                intent.putExtra("AddressBookBirthday", item.getAddress_book_birthday());

                String geos = item.getAddress_book_geo();
                intent.putExtra("AddressBookGeo", !TextUtils.isEmpty(geos) ? geos.split("\\|") : null);

                getActivity().startActivity(intent);
            }
        });

        // In modal multi-choice mode a long press opens an action mode with this fragment as its
        // listener, and each check change then calls onItemCheckedStateChanged.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);

        return rootView;
    }

    @Override public void onResume() {
        super.onResume();

        // Reloading on every resume makes entries that were added while the fragment was paused
        // appear.
        loadHistory();
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Detaches the listeners that refer back to this fragment before it goes away.
        listView.setMultiChoiceModeListener(null);
        listView.setOnItemClickListener(null);
        if (historyItems != null)
            historyItems.clear();
        if (selectedItems != null)
            selectedItems.clear();
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            // Hiding the page ends any selection, which in turn clears the selection state through
            // onDestroyActionMode.
            finishActionMode();
        } else if (isResumed()) {
            // Codes made on the create page while this page stayed resumed show up once it is shown.
            loadHistory();
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // Toggles selection: if every row is already checked, all are unchecked; otherwise
                // all are checked. With 3 of 5 rows checked, all 5 become checked.
                selectAll(!allItemsChecked());
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishing the mode makes the framework call onDestroyActionMode, which clears the selection
     * lists and flags.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The item's delete flag mirrors its check state, because the adapter draws the selection
        // mark from isDelete. The contains checks keep repeated events from adding duplicates to
        // the three lists.
        HistoryItem item = (HistoryItem) adapter.getItem(position);
        item.setDelete(checked);
        adapter.notifyDataSetChanged();
        if (checked) {
            if (!selectedItems.contains(item))
                selectedItems.add(item);
            if (!selectedIds.contains(item.getId()))
                selectedIds.add(item.getId());
            if (!csvItems.contains(item))
                csvItems.add(item);
        } else {
            if (selectedItems.contains(item))
                selectedItems.remove(item);
            if (selectedIds.contains(item.getId()))
                selectedIds.remove(item.getId());
            if (csvItems.contains(item))
                csvItems.remove(item);
        }
        // The title shows the checked count over the total, for example "2/7" with two of seven
        // rows checked.
        mode.setTitle(selectedItems.size() + "/" + historyItems.size());
    }

    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        mode.getMenuInflater().inflate(R.menu.action_mode_scanned_result, menu);
        return true;
    }

    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The flag is set here, once the mode is shown; returning false tells the framework the
        // menu did not change.
        actionModeActive = true;
        return false;
    }

    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_select_all:
                selectAll(!allItemsChecked());
                break;
            case R.id.action_delete:
                // The delete action does nothing when no row is checked; otherwise a confirmation
                // dialog is shown first.
                if (selectedItems != null && selectedItems.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.msg_sure);
                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // After confirmation each selected id is queried in the id column, and
                            // the row is deleted by the value read back; the database is closed
                            // once the loop ends.
                            if (selectedIds != null && selectedIds.size() > 0) {
                                if (getActivity() != null) {
                                    HistoryManager manager = ((CaptureActivity) getActivity()).historyManager;
                                    List<String> ids = selectedIds;
                                    SQLiteDatabase db = new HistoryDatabaseHelper(manager.context).getWritableDatabase();
                                    // Look up each stored row by id, then delete it
                                    for (int i = 0; i < ids.size(); i++) {
                                        Cursor cursor = db.query("history", HistoryManager.ID_COL_PROJECTION, "id=?",
                                                new String[]{ids.get(i)}, null, null, null, null);
                                        cursor.moveToFirst();
                                        db.delete("history", "id=?", new String[]{cursor.getString(0)});
                                        cursor.close();
                                    }
                                    db.close();
                                }
                            }
                            // The removed entries are pruned from the in-memory list rather than
                            // reloaded, and the list or the empty placeholder is shown depending
                            // on what remains.
                            historyItems.removeAll(selectedItems);
                            if (historyItems.size() > 0) {
                                adapter.notifyDataSetChanged();
                                listView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            // Finishing the mode here lets onDestroyActionMode clear the selection
                            // lists that were just used.
                            finishActionMode();
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
                break;

            case R.id.action_csv:
                // The export runs only when at least one item is checked; the file is rebuilt from
                // csvItems and offered to other apps through a chooser.
                if (csvItems.size() > 0) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    File csv = createCsvFile();
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv));//设置分享内容
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Shared data");
                    // The message body carries the current local time in year-month-day
                    // hours:minutes:seconds form.
                    intent.putExtra(Intent.EXTRA_TEXT, "There is CSV. " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date()));
                    intent.setType("text/comma-separated-values");//文件分享类型为CSV文件
                    startActivity(Intent.createChooser(intent, "share"));//设置分享列表的标题，并且每次都显示分享列表
                    finishActionMode();
                }
                break;
            default:
                // An unrecognised action returns false, so the framework treats it as unhandled.
                result = false;
                break;
        }

        return result;
    }

    @Override public void onDestroyActionMode(ActionMode mode) {
        // All selection lists and every item's delete flag are reset, so the next action mode
        // starts empty and the adapter redraws the per-row delete buttons.
        if (selectedItems != null && !selectedItems.isEmpty())
            selectedItems.clear();
        if (csvItems != null && !csvItems.isEmpty())
            csvItems.clear();
        if (selectedIds != null && !selectedIds.isEmpty())
            selectedIds.clear();
        for (HistoryItem info : historyItems) {
            info.setDelete(false);
        }
        actionModeActive = false;
        adapter.notifyDataSetChanged();
        actionMode = null;
    }

    /**
     * Rebuilds the shown list from the manager. Nothing happens while the fragment is detached,
     * because the host activity is needed to reach historyManager.
     */
    private void loadHistory() {
        if (getActivity() != null) {
            Iterable<HistoryItem> items = ((CaptureActivity) getActivity()).historyManager.buildHistoryItems();
            // The list is cleared and refilled rather than replaced, keeping the adapter's
            // reference valid.
            historyItems.clear();
            for (HistoryItem item : items) {
                historyItems.add(item);
            }
            if (historyItems.size() > 0) {
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * setItemChecked fires onItemCheckedStateChanged for each position, so the selection lists and
     * delete flags are updated through that path rather than here.
     */
    private void selectAll(boolean isSelectAll) {
        for (int i = 0; i < historyItems.size(); i++) {
            listView.setItemChecked(i, isSelectAll);
        }
    }


    private boolean allItemsChecked() {
        // For example, with 4 rows and 4 checked this is true, so select-all then unchecks them
        // all.
        return listView.getCheckedItemCount() == historyItems.size();
    }

    /**
     * Writes the checked items to csv/QRScanner.csv under external storage, creating the directory
     * if needed. An existing file is deleted and recreated first, so the append-mode writer starts
     * from an empty file and each export holds only the current selection.
     */
    private File createCsvFile() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/csv/";
        File qrsFile = new File(path + "QRScanner.csv");
        File fileDir = new File(path);

        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        if (!qrsFile.exists()) {
            try {
                qrsFile.createNewFile();
            } catch (IOException e) {
                // Failures are only printed, and the file object is returned either way.
                e.printStackTrace();
            }
        } else {
            try {
                qrsFile.delete();
                qrsFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(qrsFile, true))) {
            for (HistoryItem item : csvItems) {
                long timestamp = item.getTimestamp();
                // Each line has three single-quoted fields separated by " , ": the timestamp as a
                // short date and time, the type and the display text, such as a time field
                // followed by 'TEXT' , 'hello'. DateFormat.format accepts the boxed long as epoch
                // milliseconds.
                bw.write("'" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(timestamp) + "'" +
                        " , '" + item.getType() + "'" +
                        " , '" + item.getDisplay() + "'");
                bw.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return qrsFile;
    }

    /**
     * Implemented by the host to react when the empty placeholder is tapped.
     */
    public interface OnEmptyClickListener {
        void onEmptyClick();
    }

    /**
     * An inner class rather than a static one, because getView reads the fragment's resources, its
     * actionModeActive flag and calls loadHistory.
     */
    public final class HistoryAdapter extends BaseAdapter {

        public Context context;
        public List<HistoryItem> items;
        public LayoutInflater inflater;

        public HistoryAdapter(Context context, List<HistoryItem> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override public int getCount() {
            // A null or empty list counts as zero rows.
            return items != null && !items.isEmpty() ? items.size() : 0;
        }

        @Override public Object getItem(int i) {
            return items.get(i);
        }

        @Override public long getItemId(int i) {
            // The row id is the position, so ids shift when rows are removed.
            return i;
        }

        /**
         * Recycled rows reuse the view found in the tag, so each lookup by id happens only once
         * per inflated view.
         */
        @Override public View getView(final int position, View view, final ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.history_list_item, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.logo = (ImageView) view.findViewById(R.id.history_logo);
                viewHolder.title = (TextView) view.findViewById(R.id.history_title);
                viewHolder.detail = (TextView) view.findViewById(R.id.history_detail);
                viewHolder.func = (ImageView) view.findViewById(R.id.history_func);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final HistoryItem item = (HistoryItem) getItem(position);

            // Only items with a result have their icon, title, detail and action button bound.
            if (item.getResult() != null) {
                String type = item.getType();

                // Types not listed get the text icon; several contact-like types share one icon.
                switch (type) {
                    case "URI":
                        viewHolder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_weblink));
                        break;
                    case "PRODUCT":
                        viewHolder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_product));
                        break;
                    case "TEL":
                    case "SMS":
                    case "ADDRESSBOOK":
                    case "EMAIL_ADDRESS":
                        viewHolder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact));
                        break;
                    case "GEO":
                        viewHolder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_geo));
                        break;
                    case "CALENDAR":
                        viewHolder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_calendar_gray));
                        break;
                    case "WIFI":
                        viewHolder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi));
                        break;
                    case "ISBN":
                        viewHolder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_isbn));
                        break;
                    default:
                        viewHolder.logo.setImageDrawable(getResources().getDrawable(R.drawable.ic_text));
                        break;
                }

                viewHolder.title.setText(type);
                viewHolder.detail.setText(item.getDisplay());

                // During the action mode the button is made non-clickable and shows whether the
                // item is checked, using the flag set in onItemCheckedStateChanged.
                if (actionModeActive) {
                    viewHolder.func.setClickable(false);
                    if (item.isDelete()) {
                        viewHolder.func.setImageDrawable(getResources().getDrawable(R.drawable.ic_choice_pressed));
                    } else {
                        viewHolder.func.setImageDrawable(getResources().getDrawable(R.drawable.ic_choice_normal));
                    }
                } else {
                    viewHolder.func.setClickable(true);
                    viewHolder.func.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_item_selector));
                    // Outside the action mode the button deletes this single row from the database
                    // at once, with no confirmation.
                    viewHolder.func.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (getActivity() != null) {
                                HistoryManager manager = ((CaptureActivity) getActivity()).historyManager;
                                String id = item.getId();
                                SQLiteOpenHelper helper = new HistoryDatabaseHelper(manager.context);
                                // Try-with-resources closes both the cursor and the database; an
                                // SQLException is logged and the list is still reloaded.
                                try (SQLiteDatabase db = helper.getWritableDatabase();
                                     Cursor cursor = db.query("history", HistoryManager.ID_COL_PROJECTION, "id=?",
                                             new String[]{id}, null, null, null, null)) {
                                    cursor.moveToFirst();
                                    db.delete("history", "id=?", new String[]{cursor.getString(0)});
                                } catch (SQLException e) {
                                    Log.w(HistoryManager.TAG, e);
                                }
                                // The whole list is rebuilt from the database, so the removed row
                                // disappears and the empty placeholder shows if nothing is left.
                                loadHistory();
                            }
                        }
                    });
                }
            }

            return view;
        }

        /**
         * Caches the row's four child views so getView skips findViewById for recycled rows.
         */
        private final class ViewHolder {
            ImageView logo;
            TextView title;
            TextView detail;
            ImageView func;
        }
    }
}
