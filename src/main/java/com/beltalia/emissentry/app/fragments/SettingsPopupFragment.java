/*
 * Dialog for editing two server URLs, prefilled with saved values from its arguments, that reports
 * accepted values to the host through SettingsListener. Save trims, lowercases and slash-trims
 * both inputs, and closes without reporting when neither value changed. Otherwise each non-empty
 * value must first pass a URL check and then start with an http or https prefix and end with a
 * known suffix. A failed check writes a message into the warning text and keeps the dialog open.
 * Reset reports two empty strings when either saved value is non-empty. Any text edit shows a
 * general warning.
 */
package com.beltalia.emissentry.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.beltalia.emissentry.app.R;
import com.beltalia.emissentry.app.utils.AppUtils;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Locale;

/**
 * Popup dialog that enables the user to pass the custom url's of the identity and enrollment servers.
 * When the "Save" button is pressed, the texts are passed on to the listener.
 */

public class SettingsPopupFragment extends DialogFragment
    implements TextWatcher, OnClickListener, CompoundButton.OnCheckedChangeListener
{
    public SettingsPopupFragment()
    {
    }

    /**
     * Both values go under the keys that onCreate reads.
     */
    public static SettingsPopupFragment newInstance(String savedIdentityServerValue, String savedEnrollmentServerValue)
    {
        Bundle arguments = new Bundle();
        arguments.putString("savedIdentityServerValue", savedIdentityServerValue);
        arguments.putString("savedEnrollmentServerValue", savedEnrollmentServerValue);
        SettingsPopupFragment fragment = new SettingsPopupFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);

        Bundle arguments = getArguments();

        // These must not be null: Save calls equals and Reset calls isEmpty on them.
        savedIdentityServerUrl = arguments.getString("savedIdentityServerValue");
        savedEnrollmentServerUrl = arguments.getString("savedEnrollmentServerValue");
    }

    @Override
    public void onAttach(Context _context)
    {
        super.onAttach(_context);

        // Throws ClassCastException if the host does not implement SettingsListener.
        listener = (SettingsListener) _context;
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
    {
        Window window = getDialog().getWindow();

        if (window != null)
        {
            // A window feature has to be requested before the dialog receives its content view, so
            // it is done before inflating.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        View root = _inflater.inflate(R.layout.fragment_settings_popup, _container, false);

        identityServerEditText = root.findViewById(R.id.settings_popup_identity_server_edit_text);
        // Text is set before the watcher is added, so prefilling the saved value does not trigger
        // the warning in afterTextChanged.
        identityServerEditText.setText(savedIdentityServerUrl);
        identityServerEditText.addTextChangedListener(this);
        enrollmentServerEditText = root.findViewById(R.id.settings_popup_enrollment_server_edit_text);
        enrollmentServerEditText.setText(savedEnrollmentServerUrl);
        enrollmentServerEditText.addTextChangedListener(this);
        warningText = root.findViewById(R.id.settings_popup_warning);
        TextView saveButton = root.findViewById(R.id.settings_popup_save);
        saveButton.setOnClickListener(this);
        TextView resetButton = root.findViewById(R.id.settings_popup_reset);
        resetButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle _savedInstanceState)
    {
        super.onActivityCreated(_savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Window window = getDialog().getWindow();

        if (window != null)
        {
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            // Done in onStart, when the dialog window is in use, so the dialog wraps its content.
            params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Tapping outside does not close the dialog; only Save, Reset or back can close it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        dismiss();
    }

    @Override
    public void onClick(View _view)
    {
        int id = _view.getId();

        if (id == R.id.settings_popup_save)
        {
            String identityServerUrlText = identityServerEditText.getText().toString();
            String enrollmentServerUrlText = enrollmentServerEditText.getText().toString();

            // Locale.ROOT keeps lowercasing the same on every device locale, for example with the
            // Turkish dotted and dotless i.
            identityServerUrlText = identityServerUrlText.trim().toLowerCase(Locale.ROOT);
            enrollmentServerUrlText = enrollmentServerUrlText.trim().toLowerCase(Locale.ROOT);

            String newIdentityServerLink = AppUtils.trimSlashes(identityServerUrlText);
            String newEnrollmentServerLink = AppUtils.trimSlashes(enrollmentServerUrlText);

            // Both sides have gone through the same normalization, so an input that differs from a
            // value saved through this dialog only in letter case or outer whitespace counts as
            // unchanged, and the dialog closes without reporting.
            if (savedIdentityServerUrl.equals(newIdentityServerLink)
                    && savedEnrollmentServerUrl.equals(newEnrollmentServerLink))
            {
                dismiss();

                return;
            }

            // An empty field passes, so a field can be cleared.
            boolean identityServerLinkValid =
                    newIdentityServerLink.isEmpty() || AppUtils.isValidUrl(newIdentityServerLink);

            boolean enrollmentServerLinkValid
                    = newEnrollmentServerLink.isEmpty() || AppUtils.isValidUrl(newEnrollmentServerLink);

            if (!identityServerLinkValid || !enrollmentServerLinkValid)
            {
                // Returns with the dialog open; the user can correct the input and press Save
                // again.
                warningText.setText(getString(R.string.settings_invalid_url));

                return;
            }

            // Known means starting with the http or https authority string and ending with one of
            // two identity patterns; an empty value passes here too.
            boolean identityServerLinkKnown =
                    newIdentityServerLink.isEmpty() || ((newIdentityServerLink.startsWith(getString(R.string.http_authority))
                            || newIdentityServerLink.startsWith(getString(R.string.https_authority)))
                            && (newIdentityServerLink.endsWith(getString(R.string.identity_server_url_pattern))
                            || newIdentityServerLink.endsWith(getString(R.string.identity_server_testing_url_pattern))));

            // The enrollment address may end with any of four patterns and needs the same http or
            // https prefix.
            boolean enrollmentServerLinkKnown = newEnrollmentServerLink.isEmpty() || ((newEnrollmentServerLink.startsWith(getString(R.string.http_authority))
                        || newEnrollmentServerLink.startsWith(getString(R.string.https_authority)))
                        && (newEnrollmentServerLink.endsWith(getString(R.string.enrollment_server_url_pattern))
                        || newEnrollmentServerLink.endsWith(getString(R.string.enrollment_devtest_url_pattern))
                        || newEnrollmentServerLink.endsWith(getString(R.string.enrollment_url))
                        || newEnrollmentServerLink.endsWith(getString(R.string.enrollment_testing_url_pattern))));

            if (!identityServerLinkKnown || !enrollmentServerLinkKnown)
            {
                warningText.setText(getString(R.string.settings_host_unknown));

                return;
            }

            // The listener receives the normalized values, not the raw text that was typed.
            listener.onSettingsSaved(newIdentityServerLink, newEnrollmentServerLink);

            dismiss();
        }
        else if (id == R.id.settings_popup_reset
                && !(savedIdentityServerUrl.isEmpty() && savedEnrollmentServerUrl.isEmpty()))
        {
            listener.onSettingsSaved("", "");

            dismiss();
        }
        else if (id == R.id.settings_popup_reset)
        {
            dismiss();
        }
    }

    //<editor-fold desc="Text changed callbacks">

    @Override
    public void beforeTextChanged(CharSequence _charSequence, int _i, int _i1, int _i2)
    {}

    @Override
    public void onTextChanged(CharSequence _charSequence, int _i, int _i1, int _i2)
    {}

    @Override
    public void afterTextChanged(Editable _editable)
    {
        // Runs after every edit and replaces any earlier validation message with the general
        // warning.
        warningText.setVisibility(View.VISIBLE);
        warningText.setText(getString(R.string.settings_warning));
    }

    //</editor-fold>

    public interface SettingsListener
    {
        void onSettingsSaved(String _identityServerUrl, String _enrollmentServerUrl);
    }

    private SettingsListener listener;

    //<editor-fold desc="Fields">

    private TextInputEditText identityServerEditText;

    private TextInputEditText enrollmentServerEditText;

    private TextView warningText;

    private String savedIdentityServerUrl;

    private String savedEnrollmentServerUrl;

    //</editor-fold>
}
