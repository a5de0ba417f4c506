/*
 * Shows a popup that cannot be dismissed by touching outside it, warning that the device is either
 * rooted or not secured, and reports the user's choice to the hosting activity. The factory stores
 * the rooted flag in the fragment arguments, onCreate reads it back, and onCreateView uses it to
 * pick the message and to decide whether the settings button appears. Each button dismisses the
 * dialog and then calls the matching DevicePopupListener method on the host.
 */
package com.beltalia.emissentry.app.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.beltalia.emissentry.app.R;

public class UnsecuredDevicePopupDialog extends DialogFragment implements View.OnClickListener {

    public interface DevicePopupListener {

        void onSettingsClicked();

        void onCloseClicked();
    }

    private DevicePopupListener listener;
    private TextView settingsView;
    private TextView closeView;
    private TextView messageView;
    private boolean deviceRooted;

    /**
     * The flag goes into the arguments rather than a field so it survives the framework recreating
     * the fragment. A dialog built with the plain constructor has null arguments, and onCreate
     * would then fail.
     */
    public static UnsecuredDevicePopupDialog newInstance(boolean isDeviceRooted){
        UnsecuredDevicePopupDialog unsecuredDevicePopupDialog = new UnsecuredDevicePopupDialog();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isDeviceRooted", isDeviceRooted);
        unsecuredDevicePopupDialog.setArguments(bundle);
        return unsecuredDevicePopupDialog;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement DevicePopupListener; otherwise this cast throws
        // ClassCastException when the dialog attaches.
        listener = (DevicePopupListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceRooted = getArguments().getBoolean("isDeviceRooted");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unsecured_device_popup, container, false);
        settingsView = rootView.findViewById(R.id.unsecured_device_popup_settings);
        settingsView.setOnClickListener(this);


        // On a rooted device the settings button is hidden, leaving only close. Otherwise both
        // buttons show.
        if(deviceRooted){
            settingsView.setVisibility(View.GONE);
        } else{
            settingsView.setVisibility(View.VISIBLE);
        }

    	closeView = rootView.findViewById(R.id.unsecured_device_popup_close);
        closeView.setOnClickListener(this);

        messageView = rootView.findViewById(R.id.unsecured_device_popup_msg);
        if(deviceRooted) {
            messageView.setText(getResources().getString(R.string.device_rooted_message));
        }else{
            messageView.setText(getResources().getString(R.string.unsecured_device_popup_message));
        }

        // getDialog returns null when the fragment is shown embedded rather than as a dialog,
        // hence the check.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(false);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        if( window != null ) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Wrap-content sizing and a transparent window background let the inflated layout set
            // the popup's size and look, in place of the default dialog frame.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // This runs again on every resume, so the popup can be closed only through its two buttons
        // or the back key.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.unsecured_device_popup_settings:
                // The dialog is dismissed before the host is notified, so the host's callback runs
                // with the popup already closing and can open another screen or dialog.
                dismiss();
                listener.onSettingsClicked();
                break;

            case R.id.unsecured_device_popup_close:
                dismiss();
                listener.onCloseClicked();
                break;
        }
    }
}
