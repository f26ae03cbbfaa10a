/*
 * Shows one tappable area that starts choosing a photo from storage. A tap calls the listener only
 * while the host CaptureActivity's photoChooseEnabled flag is set, and clears that flag first so
 * repeated taps call it only once. If no listener is set, a dialog asks the user to restart the
 * app and its OK button restarts it.
 */
package com.google.zxing.client.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmeren.intent.IntentUtils;

public final class ChoosePhotoFragment extends Fragment
{

    private View rootView;
    public LinearLayout choosePhotoLayout;
    /**
     * Set from outside. While it is null, taps show the restart dialog instead of choosing a
     * photo.
     */
    ChoosePhotoListener listener;

	/**
	 * Implemented by whoever handles the tap. It is called at most once per re-enable of
	 * photoChooseEnabled.
	 */
	public static interface ChoosePhotoListener {
		public void onPhotoChooseClicked();
	}
    public ChoosePhotoFragment()
    {
    }

    public static ChoosePhotoFragment newInstance()
    {
        return new ChoosePhotoFragment();
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.choose_photo_layout, container, false);
        choosePhotoLayout = (LinearLayout)rootView.findViewById(R.id.linear_choose_photo);
        choosePhotoLayout.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
            	if(listener != null){
	                // The flag is cleared before the call, so a second tap that arrives before it
	                // is enabled again is ignored.
	                if(getActivity() != null && ((CaptureActivity) getActivity()).photoChooseEnabled){
	                	((CaptureActivity) getActivity()).photoChooseEnabled = false;
	                	listener.onPhotoChooseClicked();
                    }
	            }else{
	            	// Without a listener the app has to be restarted
	            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            	final AlertDialog dialog = builder.create();
	            	LayoutInflater inflaterAlert =  LayoutInflater.from(getActivity());
	            	View alertView = inflaterAlert.inflate(R.layout.alert_msg_view, null);
	
	            	TextView textView = (TextView) alertView.findViewById(R.id.tv_alert_msg);
	                textView.setText(getResources().getString(R.string.restart_app_tips));
	                builder.setView(alertView);
	                
	                // OK restarts the app through IntentUtils using this fragment's activity.
	                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialogInterface, int i) {
	                        dialog.dismiss();
	                        IntentUtils.restartApp(getActivity());
	                   }
	                });
	                
	                
	                builder.show();
	            }
            }
        });
        
        

        return rootView;
    }
}
