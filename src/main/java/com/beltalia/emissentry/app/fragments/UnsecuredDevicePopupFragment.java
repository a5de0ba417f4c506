/*
 * Dialog shown for a device judged unsecured. It fills its header and message from the
 * tampered-device strings, empties the settings link text and offers a single close button.
 * Closing dismisses the dialog and then notifies the host through PopupListener.onClose. Tapping
 * outside does not dismiss it. Each time it resumes, its window is sized to wrap its content on a
 * transparent background.
 */
package com.beltalia.emissentry.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.beltalia.emissentry.app.R;

/**
 * Dialog to warn the user that the app can not be run due to an unsecured device being used.
 */

public class UnsecuredDevicePopupFragment
    extends DialogFragment
    implements OnClickListener
{
    /**
     * Implemented by the host activity, which onAttach casts to this type; onClose runs after the
     * dialog is dismissed.
     */
    public interface PopupListener
    {
        void onClose();
    }

    public static UnsecuredDevicePopupFragment newInstance()
    {
        UnsecuredDevicePopupFragment fragment = new UnsecuredDevicePopupFragment();

        return fragment;
    }

    //<editor-fold desc="Lifecycle Methods">

    @Override
    public void onAttach(Context _context)
    {
        super.onAttach(_context);

        // Throws ClassCastException if the host does not implement PopupListener.
        listener = (PopupListener) _context;
    }

    @Override
    public void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
    {
        View root = _inflater.inflate(R.layout.fragment_unsecured_device_popup, _container, false);

        settingsLink = root.findViewById(R.id.unsecured_device_popup_settings);
        // The settings link shows no text in this dialog; only the header, message and close
        // button carry content.
        settingsLink.setText("");
        headerText = root.findViewById(R.id.unsecured_device_popup_header);
        headerText.setText(R.string.tampered_dialog_title);
        messageText = root.findViewById(R.id.unsecured_device_popup_msg);
        messageText.setText(R.string.tampered_dialog_message);
        closeButton = root.findViewById(R.id.unsecured_device_popup_close);

        closeButton.setOnClickListener(this);

        // getDialog returns null when the fragment is shown embedded rather than as a dialog, so
        // the setting is skipped then.
        if (getDialog() != null)
        {
            getDialog().setCanceledOnTouchOutside(false);
        }

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so the size and background are applied again after the window is
        // re-created.
        Window window = getDialog().getWindow();

        if (window != null)
        {
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            // The transparent background keeps the default window background from showing around
            // the layout.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        getDialog().setCanceledOnTouchOutside(false);
    }

    //</editor-fold>

    @Override
    public void onClick(View _view)
    {
        // Ids are compared, so any view sharing the close button's id would also close the dialog.
        if (_view.getId() == closeButton.getId())
        {
            // The dialog is dismissed before the listener is called; the null check covers a click
            // that arrives without a listener set.
            dismiss();

            if (listener != null) listener.onClose();
        }
    }

    private PopupListener listener;

    //<editor-fold desc="Fields">

    private TextView headerText;

    private TextView messageText;

    private TextView closeButton;

    private TextView settingsLink;

    //</editor-fold>

}
