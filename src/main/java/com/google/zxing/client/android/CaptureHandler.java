/*
 * Runs the scan loop and handles its results on the handler's thread. It owns a decode thread,
 * asks the camera manager for preview frames and autofocus, and reacts to the message ids that
 * come back. While the state is PREVIEW, each decode_failed requests another frame and each
 * auto_focus requests focus again, until decode_succeeded sets SUCCESS. A success records
 * statistics and history, then either shows a short notice and restarts in bulk mode or opens
 * ResultActivity with the result's fields as extras. restartPreview resumes the loop from SUCCESS
 * and arms a 10 second timer that shows failure tips.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.obmeren.common.utils.AppUtils;
import com.obmeren.common.utils.EventLogger;
import com.obmeren.intent.IntentUtils;

/**
 * Uses Handler's no-argument constructor, so every message below is handled on the looper of the
 * thread that creates this object. requestAutoFocus is given this handler, so auto_focus messages
 * come back here.
 */
public final class CaptureHandler extends Handler
{

    private static final String TAG = CaptureHandler.class.getSimpleName();
    private final CaptureFragment fragment;
    /**
     * Started in the constructor. Its handler is the target of every preview frame requested here,
     * so decoding runs off this thread.
     */
    final DecodeThread decodeThread;
    /**
     * Decides whether restartPreview does anything and whether an incoming auto_focus is repeated.
     */
    State state;
    final CameraManager cameraManager;

    /**
     * The order matters: the decode thread is started, then the preview is started, and only then
     * does restartPreview request the first frame into that thread's handler.
     */
    CaptureHandler(CaptureFragment captureFragment, CameraManager cameraManager)
    {
        fragment = captureFragment;
        decodeThread = new DecodeThread(captureFragment, new ResultPointAdder(captureFragment.viewfinderView));
        decodeThread.start();
        // Starts as SUCCESS only so that the restartPreview call below passes its SUCCESS check
        // and requests the first frame (and autofocus, when on). With PREVIEW here, nothing would be
        // requested.
        state = State.SUCCESS;
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        restartPreview();
    }

    /**
     * Dispatches on message.what. Unknown ids fall into default and are ignored.
     */
    public final void handleMessage(Message message)
    {
        switch (message.what)
        {
        default:
            break;

        // Posted by the bulk mode branch below one second after a success. It does nothing unless
        // the state is still SUCCESS.
        case R.id.restart_preview:
            restartPreview();
            return;

        // Keeps the loop going: the next preview frame goes back to the decode thread. The tips
        // timer is left running, so ten seconds of failures still show the tips.
        case R.id.decode_failed:
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler());
            return;

        case R.id.decode_succeeded:
        {
            // A result arrived in time, so the pending failure tips are cancelled.
            if(hasMessages(R.id.scan_failed_tips))
            {
                removeMessages(R.id.scan_failed_tips);
            }
            // SUCCESS ends the loop. A later auto_focus message is dropped, and restartPreview acts
            // only from this state.
            state = State.SUCCESS;
            Bundle bundle = message.getData();
            Bitmap bitmap = null;
            if(bundle != null)
            {
                // The decoded frame comes as compressed bytes under "barcode_bitmap". It is
                // decoded and then copied into a mutable ARGB_8888 bitmap. If there is no bundle
                // or no bytes, bitmap stays null.
                byte bitmapBytes[] = bundle.getByteArray("barcode_bitmap");
                if(bitmapBytes != null)
                {
                    bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, null);
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                } else
                {
                    bitmap = null;
                }
            }


            CaptureFragment captureFragment = fragment;
            // The decoder's Result travels in message.obj.
            Result result = (Result)message.obj;
            
            
            // Hides any failure tips that the timer already made visible.
            if(captureFragment.tipsView != null)
            {
                captureFragment.tipsView.setVisibility(View.GONE);
            }
            // Statistics are recorded only while an activity and a camera manager exist. The
            // event name records whether the torch was on during the scan.
            if(captureFragment.getActivity() != null && captureFragment.cameraManager != null)
            {
                String eventName = "scan_success_scan";
                if(captureFragment.cameraManager.isTorchOn())
                {
                    eventName = "scan_success_flashlight";
                }
                EventLogger.logEvent(captureFragment.getActivity().getApplicationContext(), eventName);
                EventLogger.logEvent(captureFragment.getActivity(), "scan_success_main_all");
                EventLogger.logEvent(captureFragment.getActivity(), "scan_main_all");
                SharedPreferences scanPreferences = PreferenceManager.getDefaultSharedPreferences(captureFragment.getActivity());
                scanPreferences.edit().putBoolean("pref_scan_success", true).apply();
                AppUtils.countToday(scanPreferences, "pref_statistics_scan");
            }
            // Resets the inactivity timer on each successful scan.
            captureFragment.inactivityTimer.onActivity();
            
            if(captureFragment.getActivity() != null)
            {
                // Parses the raw result into a typed handler. Its parsedResult chooses which
                // extras are added below.
                ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(captureFragment.getActivity(), result);
                boolean hasBitmap = true;
                if(bitmap == null)
                {
                    hasBitmap = false;
                }
                // A history entry and the beep happen only when a frame image came with the
                // result. Without one, bulk mode is also skipped and ResultActivity always opens.
                if(hasBitmap)
                {
                    if(((CaptureActivity)captureFragment.getActivity()).historyManager != null)
                    {
                        ((CaptureActivity)captureFragment.getActivity()).historyManager.addHistoryItem(result, resultHandler, bitmap);
                    }
                    captureFragment.beepManager.playBeepSoundAndVibrate();
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(captureFragment.getActivity());
                if(hasBitmap && preferences.getBoolean("preferences_bulk_mode", false))
                {
                    // In bulk mode only a short notice is shown and scanning resumes
                    Toast.makeText(captureFragment.getActivity(), captureFragment.getResources().getString(R.string.msg_bulk_mode_scanned) + " (" + result.getText() + ')', Toast.LENGTH_SHORT).show();
                    if(captureFragment.captureHandler != null)
                    {
                        // The state stays SUCCESS for that second, so the delayed restart_preview
                        // passes restartPreview's check and scanning resumes.
                        captureFragment.captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000L);
                    }
                }
                else
                {
                    ((CaptureActivity)captureFragment.getActivity()).onScanHandled();
                    // Outside bulk mode, the host activity is notified and the full result goes to
                    // ResultActivity.
                    Intent intent = new Intent(captureFragment.getActivity(), ResultActivity.class);
                    Uri bitmapPath = null;
                    // The bitmap travels as a cache file Uri, not in the intent. The extra is
                    // null when no image was decoded.
                    if(bitmap != null)
                    {
                        bitmapPath = IntentUtils.saveBitmapToCache(captureFragment.getActivity(), bitmap);
                    }
                    intent.putExtra("Bitmap", bitmapPath);
                    // Basic fields used for every result type. Format and type are sent as their
                    // enum names.
                    intent.putExtra("BarcodeFormat", result.getBarcodeFormat().toString());
                    intent.putExtra("Type", resultHandler.parsedResult.getType().toString());
                    intent.putExtra("Timestamp", result.getTimestamp());
                    intent.putExtra("DisplayContents", resultHandler.getDisplayContents().toString());
                    ParsedResult parsedResult = resultHandler.parsedResult;
                    // SMS, address book and tel are checked as one else-if chain, so at most one
                    // of them adds extras. Geo, email and calendar are each checked on their own
                    // afterwards.
                    if(parsedResult instanceof SMSParsedResult)
                    {
                        intent.putExtra("phoneNumbers", ((SMSParsedResult)parsedResult).getNumbers());
                        intent.putExtra("smsBody", ((SMSParsedResult)parsedResult).getBody());
                    } else
                    if(parsedResult instanceof AddressBookParsedResult)
                    {
                        intent.putExtra("phoneNumbers", ((AddressBookParsedResult)parsedResult).getPhoneNumbers());
                        intent.putExtra("Emails", ((AddressBookParsedResult)parsedResult).getEmails());
                        intent.putExtra("AddressBookNames", ((AddressBookParsedResult)parsedResult).getNames());
                        intent.putExtra("AddressBookNickNames", ((AddressBookParsedResult)parsedResult).getNicknames());
                        intent.putExtra("AddressBookPronunciation", ((AddressBookParsedResult)parsedResult).getPronunciation());
                        intent.putExtra("AddressBookPhoneTypes", ((AddressBookParsedResult)parsedResult).getPhoneTypes());
                        intent.putExtra("AddressBookEmailTypes", ((AddressBookParsedResult)parsedResult).getEmailTypes());
                        intent.putExtra("AddressBookNote", ((AddressBookParsedResult)parsedResult).getNote());
                        intent.putExtra("AddressBookInstantMessenger", ((AddressBookParsedResult)parsedResult).getInstantMessenger());
                        // Only the first address is sent. For ["A", "B"] the extra is "A". A null
                        // or empty array gives null.
                        String addresses[] = ((AddressBookParsedResult)parsedResult).getAddresses();
                        String address = null;
                        if(addresses != null)
                        {
                            address = null;
                            if(((AddressBookParsedResult)parsedResult).getAddresses().length > 0)
                            {
                                address = ((AddressBookParsedResult)parsedResult).getAddresses()[0];
                            }
                        }
                        // Address types follow the same rule: the first entry, or null when the
                        // array is null or empty.
                        String addressTypes[] = ((AddressBookParsedResult)parsedResult).getAddressTypes();
                        String addressType = null;
                        if(addressTypes != null)
                        {
                            addressType = null;
                            if(((AddressBookParsedResult)parsedResult).getAddressTypes().length > 0)
                            {
                                addressType = ((AddressBookParsedResult)parsedResult).getAddressTypes()[0];
                            }
                        }
                        intent.putExtra("AddressBookAddress", address);
                        intent.putExtra("AddressBookAddressType", addressType);
                        intent.putExtra("AddressBookOrg", ((AddressBookParsedResult)parsedResult).getOrg());
                        intent.putExtra("AddressBookTitle", ((AddressBookParsedResult)parsedResult).getTitle());
                        intent.putExtra("AddressBookUrls", ((AddressBookParsedResult)parsedResult).getURLs());
                        intent.putExtra("AddressBookBirthday", ((AddressBookParsedResult)parsedResult).getBirthday());
                        intent.putExtra("AddressBookGeo", ((AddressBookParsedResult)parsedResult).getGeo());
                    } else
                    if(parsedResult instanceof TelParsedResult)
                    {
                        intent.putExtra("telUri", ((TelParsedResult)parsedResult).getTelURI());
                    }
                    if(parsedResult instanceof GeoParsedResult)
                    {
                        intent.putExtra("geoUri", ((GeoParsedResult)parsedResult).getGeoURI());
                        intent.putExtra("latitude", ((GeoParsedResult)parsedResult).getLatitude());
                        intent.putExtra("longitude", ((GeoParsedResult)parsedResult).getLongitude());
                    }
                    if(parsedResult instanceof EmailAddressParsedResult)
                    {
                        intent.putExtra("email_getTos", ((EmailAddressParsedResult)parsedResult).getTos());
                        intent.putExtra("email_getCCs", ((EmailAddressParsedResult)parsedResult).getCCs());
                        intent.putExtra("email_getBCCs", ((EmailAddressParsedResult)parsedResult).getBCCs());
                        intent.putExtra("email_getSubject", ((EmailAddressParsedResult)parsedResult).getSubject());
                        intent.putExtra("email_getBody", ((EmailAddressParsedResult)parsedResult).getBody());
                    }
                    if(parsedResult instanceof CalendarParsedResult)
                    {
                        intent.putExtra("calendar_description", ((CalendarParsedResult)parsedResult).getDescription());
                        intent.putExtra("calendar_summary", ((CalendarParsedResult)parsedResult).getSummary());
                        intent.putExtra("calendar_start_timestamp", ((CalendarParsedResult)parsedResult).getStartTimestamp());
                        intent.putExtra("calendar_is_start_all_day", ((CalendarParsedResult)parsedResult).isStartAllDay());
                        intent.putExtra("calendar_end_timestamp", ((CalendarParsedResult)parsedResult).getEndTimestamp());
                        intent.putExtra("calendar_location", ((CalendarParsedResult)parsedResult).getLocation());
                        intent.putExtra("calendar_attendees", ((CalendarParsedResult)parsedResult).getAttendees());
                    }
                    // Tells ResultActivity that this is a live scan and not a history entry.
                    intent.putExtra("isFromHistory", false);
                    captureFragment.startActivity(intent);
                }
            }
            return;
        }

        // message.obj holds the URL to open. The default handler for a VIEW of it is looked up
        // first.
        case R.id.launch_product_query:
        {
            String url = (String)message.obj;
            String browserPackage = "";
            
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            viewIntent.setData(Uri.parse(url));
            ResolveInfo resolveInfo = fragment.getActivity().getPackageManager().resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if(resolveInfo != null && resolveInfo.activityInfo != null)
            {
                browserPackage = resolveInfo.activityInfo.packageName;
                Log.d(TAG, "Using browser in package " + browserPackage);
            }
            // When nothing resolves, browserPackage stays "" and hits default, so the intent is
            // sent unchanged. Only the two named browsers are pinned, run in a new task and given
            // the application_id extra.
            switch (browserPackage)
            {
            default:
                break;
            case "com.android.browser":
            case "com.android.chrome":
                viewIntent.setPackage(browserPackage);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.putExtra("com.android.browser.application_id", browserPackage);
                break;
            
            }
            // A missing handler is logged and not thrown, so the scan screen stays open.
            try
            {
                fragment.getActivity().startActivity(viewIntent);
            }
            catch(ActivityNotFoundException e)
            {
                Log.w(TAG, "Can't find anything to handle VIEW of URI " + url);
            }
            break;
        }

        // Hands the result intent in message.obj back to the caller with RESULT_OK and closes the
        // activity.
        case R.id.return_scan_result:
            fragment.getActivity().setResult(Activity.RESULT_OK, (Intent)message.obj);
            fragment.getActivity().finish();
            break;

        case R.id.auto_focus:
            // While in PREVIEW, autofocus is requested again so focusing repeats during scanning.
            // In any other state it stops, and restartPreview requests it again when scanning
            // resumes.
            if(state == State.PREVIEW)
            {
                cameraManager.requestAutoFocus(this);
            }
            break;

        // Arrives ten seconds after restartPreview when no decode_succeeded cancelled it.
        case R.id.scan_failed_tips:
            // Drops any further queued copies, so the tips event is logged once for this delivery.
            if(hasMessages(R.id.scan_failed_tips))
            {
                removeMessages(R.id.scan_failed_tips);
            }
            CaptureFragment captureFragment = fragment;
            // The failure event is logged only when the tips view exists and can be shown.
            if(captureFragment.tipsView != null)
            {
                captureFragment.tipsView.setVisibility(View.VISIBLE);
                if(captureFragment.getActivity() != null && captureFragment.cameraManager != null)
                {
                    String eventName = "scan_fail_scan";
                    if(captureFragment.cameraManager.isTorchOn())
                    {
                        eventName = "scan_fail_flashlight";
                    }
                    EventLogger.logEvent(captureFragment.getActivity().getApplicationContext(), eventName);
                }
            }
            break;
        }
    
    }

    /**
     * Resumes scanning after a success, and also starts the first scan from the constructor.
     */
    private void restartPreview()
    {
        if(hasMessages(R.id.scan_failed_tips))
        {
            removeMessages(R.id.scan_failed_tips);
        }
        // Only SUCCESS is accepted, so repeated calls are harmless: the first moves to PREVIEW and
        // the others return without requesting frames.
        if(state == State.SUCCESS)
        {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler());
            // With auto focus on, focus is requested together with the first frame. Later
            // auto_focus messages keep it repeating while in PREVIEW.
            if(PreferenceManager.getDefaultSharedPreferences(cameraManager.context).getBoolean("preferences_auto_focus", true))
            {
                cameraManager.requestAutoFocus(this);
            }
            CaptureFragment captureFragment = fragment;
            // Clears the frozen result image so the viewfinder draws the live preview again.
            if(captureFragment.viewfinderView != null)
            {
                ViewfinderView viewfinderView = captureFragment.viewfinderView;
                viewfinderView.resultBitmap = null;
                viewfinderView.invalidate();
            }
            // Show the scan failure tips if nothing is decoded within 10 seconds
            sendEmptyMessageDelayed(R.id.scan_failed_tips, 10000L);
        }
    }

    /**
     * PREVIEW means frames and focus are being requested. SUCCESS means the loop has stopped after
     * a result.
     */
    enum State
    {

        PREVIEW, SUCCESS, DONE
    }

}
