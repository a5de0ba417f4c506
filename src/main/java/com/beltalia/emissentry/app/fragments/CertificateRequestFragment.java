/*
 * Collects a passcode from a logged-in user and runs a two-step enrollment on the shared request
 * queue. The first step is an enroll-device request. Only when that request answers 201 Created
 * does a certificate request follow. The authentication response arrives through the arguments
 * bundle and supplies the user name, number and access token for the request bodies and headers.
 * Every outcome dismisses the progress dialog, shows a toast and closes the form through
 * popBackStack. Failures in the certificate step also delete the certificates held in the app
 * database.
 */
package com.beltalia.emissentry.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beltalia.emissentry.app.EmisSentryApplication;
import com.beltalia.emissentry.app.R;
import com.beltalia.emissentry.app.controller.SentryActivity;
import com.beltalia.emissentry.app.entities.AuthenticationResponse;
import com.beltalia.emissentry.app.entities.EnrollmentPostBody;
import com.beltalia.emissentry.app.enrollment.CertificateDatabase;
import com.beltalia.emissentry.app.enrollment.CertificateRequest;
import com.beltalia.emissentry.app.enrollment.EnrollDeviceRequest;
import com.beltalia.emissentry.app.enrollment.EnrollmentCallback;
import com.beltalia.emissentry.app.enrollment.EnrollmentUtils;
import com.beltalia.emissentry.app.enrollment.RequestQueueManager;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Fragment which is used to display the passcode screen after the user has successfully logged in.
 */

public class CertificateRequestFragment
    extends Fragment
    implements OnClickListener
{
    /**
     * The framework re-creates fragments through a no-argument constructor, so input travels in
     * the bundle that newInstance sets rather than as constructor parameters.
     */
    public CertificateRequestFragment()
    {
    }

    /**
     * Stores the response under the key "authenticationResponse", which onCreate reads back;
     * arguments survive re-creation of the fragment, unlike a plain field.
     */
    public static CertificateRequestFragment newInstance(AuthenticationResponse _authenticationResponse)
    {
        CertificateRequestFragment fragment = new CertificateRequestFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("authenticationResponse", _authenticationResponse);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);

        // Relies on newInstance having been used: without arguments, getArguments returns null and
        // this line throws.
        authenticationResponse = getArguments().getParcelable("authenticationResponse");
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
    {
        View root = _inflater.inflate(R.layout.fragment_request_certificate, _container, false);

        // Kept as a field because onClick reads the typed passcode long after this method returns.
        passcodeEditText = root.findViewById(R.id.edit_passcode);
        TextView textView = root.findViewById(R.id.btn_submit);
        textView.setOnClickListener(this);

        return root;
    }

    @Override
    public void onAttach(Context _context)
    {
        super.onAttach(_context);

        // Throws ClassCastException if the host is not a SentryActivity; every request callback
        // below uses this reference for toasts and dialogs.
        activity = (SentryActivity) _context;
    }

    @Override
    public void onClick(View _view)
    {
        int id = _view.getId();

        if (_view != null)
        {
            // Hides the soft keyboard with the clicked view's window token before any toast or
            // progress dialog appears.
            InputMethodManager imm = (InputMethodManager) _view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
        }

        if (id == R.id.btn_submit)
        {
            String passcodeString = passcodeEditText.getText().toString();

            // An empty field stops here with a toast and sends nothing; a passcode of only spaces
            // is not empty and goes on to the server.
            if (passcodeString.isEmpty())
            {
                activity.toast(getString(R.string.no_passcode_error_message));
                return;
            }

            // The dialog stays up until a callback of the enroll request dismisses it.
            activity.showProgressDialog(getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_enroll_device_message));

            EnrollmentPostBody postBody = EnrollmentUtils.buildEnrollmentBody(passcodeString,
                    authenticationResponse.getUserName(), authenticationResponse.getCdbNumber());
            EnrollDeviceRequest request = new EnrollDeviceRequest(postBody, new EnrollmentCallback()
            {
                public void onComplete(int _statusCode, JSONObject _response)
                {
                    activity.dismissProgressDialog();

                    // Only 201 Created counts as a successful enrollment; any other status, even
                    // 200, takes the else branch and closes the form.
                    if (_statusCode == HttpURLConnection.HTTP_CREATED)
                    {
                        // A fragment that a rotation has detached shows nothing, but the download
                        // goes on.
                        if (isAdded())
                        {
                            activity.showProgressDialog(getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_get_cert_message));
                        }

                        // request certificate
                        String requestId = CertificateDatabase.getRequestId(EmisSentryApplication.getInstance().getDatabase());
                        CertificateRequest mCertificateRequest = new CertificateRequest(requestId, new EnrollmentCallback()
                        {
                            public void onComplete(int _statusCode, JSONObject _response)
                            {
                                activity.dismissProgressDialog();

                                // In this step 200 OK means success, unlike the 201 expected from
                                // enrollment.
                                if (_statusCode == HttpURLConnection.HTTP_OK)
                                {
                                    activity.toast("Certificate request successful");
                                    popBackStack();
                                }
                                else
                                {
                                    activity.toast("An error occurred");
                                    // After a failed certificate step, the stored certificates are
                                    // deleted before the form closes.
                                    CertificateDatabase.deleteCertificates(EmisSentryApplication.getInstance().getDatabase());
                                    popBackStack();
                                }
                            }

                            public void onInvalidCertificate()
                            {
                                activity.dismissProgressDialog();
                                activity.toast("Downloaded certificate is invalid please try again");
                                CertificateDatabase.deleteCertificates(EmisSentryApplication.getInstance().getDatabase());
                                popBackStack();
                            }

                            public void onFailure()
                            {
                                activity.dismissProgressDialog();
                                activity.toast("An error occurred");
                                CertificateDatabase.deleteCertificates(EmisSentryApplication.getInstance().getDatabase());
                                popBackStack();
                            }
                        });
                        // Headers must be set before the request is queued; this step sends the
                        // access token, user name and number, while enrollment sends only the
                        // token.
                        mCertificateRequest.headers = EnrollmentUtils.buildRequestHeaders(authenticationResponse.getAccessToken(), authenticationResponse.getUserName(), authenticationResponse.getCdbNumber(), null);
                        // Queueing starts the request. Its callbacks can arrive after the fragment
                        // has been detached, which is why popBackStack checks isAdded and
                        // isStateSaved.
                        RequestQueueManager.getRequestQueue(activity).add(mCertificateRequest.request);
                    }
                    else
                    {
                        // Unlike failures in the certificate step, an enrollment failure leaves
                        // the certificate database untouched.
                        activity.toast("An error occurred");
                        popBackStack();
                    }
                }

                public void onInvalidCertificate()
                {
                    activity.dismissProgressDialog();
                    activity.toast("Downloaded certificate is invalid please try again");
                    popBackStack();
                }

                public void onFailure()
                {
                    activity.dismissProgressDialog();
                    activity.toast("An error occurred");
                    popBackStack();
                }
            });

            // Assigned before queueing, so the enroll request carries the access token when it is
            // sent.
            request.headers = EnrollmentUtils.getAuthHeaders(authenticationResponse.getAccessToken());
            RequestQueueManager.getRequestQueue(activity).add(request.request);
        }
    }

    /**
     * Closes the form, unless the fragment has left its activity or the activity has saved its
     * state, as on a rotation or when the user leaves the app while a request runs.
     */
    private void popBackStack()
    {
        // Popping after the state is saved throws IllegalStateException, and a detached fragment
        // has no manager to pop, so both cases skip the pop.
        if (isAdded() && !isStateSaved())
        {
            getFragmentManager().popBackStack();
        }
    }

    private EditText passcodeEditText;

    /**
     * Set in onAttach and never cleared, so late request callbacks can still reach the activity
     * for toasts and dialogs.
     */
    SentryActivity activity;

    AuthenticationResponse authenticationResponse;
}
