/*
 * Shows a full-screen transparent dialog, opened by the host's floating button, with two actions.
 * One opens the certificate request form for the signed-in user. The other sends a device
 * enrollment request using the status screen's login data, reports the result as toasts and
 * refreshes that screen when the server accepts the request. Tapping the outer area closes the
 * dialog.
 */
package com.beltalia.emissentry.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.beltalia.emissentry.app.R;
import com.beltalia.emissentry.app.controller.SentryActivity;
import com.beltalia.emissentry.app.entities.AuthenticationResponse;
import com.beltalia.emissentry.app.entities.EnrollmentPostBody;
import com.beltalia.emissentry.app.enrollment.EnrollDeviceRequest;
import com.beltalia.emissentry.app.enrollment.EnrollmentCallback;
import com.beltalia.emissentry.app.enrollment.EnrollmentUtils;
import com.beltalia.emissentry.app.enrollment.RequestQueueManager;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class FloatAddDialog extends DialogFragment implements View.OnClickListener
{
	/**
	 * Read from the arguments. It is null when the dialog is opened from the login screen.
	 */
	private AuthenticationResponse authenticationResponse;

	/**
	 * Set in onAttach. The host must be SentryActivity or the cast throws.
	 */
	private SentryActivity activity;

	public static FloatAddDialog newInstance(AuthenticationResponse response)
	{
		FloatAddDialog dialog = new FloatAddDialog();

		Bundle args = new Bundle();

		args.putParcelable("authenticationResponse", response);

		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		authenticationResponse = getArguments().getParcelable("authenticationResponse");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A transparent window background leaves the layout's own backdrop as the only visible
		// surface.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return inflater.inflate(R.layout.layout_float_add_sentry_action, container, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();

		// Filling the screen lets the outer layout catch taps outside the two actions, which then
		// close the dialog.
		attributes.width = WindowManager.LayoutParams.MATCH_PARENT;

		attributes.height = WindowManager.LayoutParams.MATCH_PARENT;

		getDialog().getWindow().setAttributes(attributes);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		RelativeLayout outerLayout = getView().findViewById(R.id.dialog_float_outer_layout);

		outerLayout.setOnClickListener(this);

		LinearLayout enterPasscodeLayout = getView().findViewById(R.id.float_enter_passcode_layout);

		enterPasscodeLayout.setOnClickListener(this);

		LinearLayout requestCertificateLayout = getView().findViewById(R.id.float_request_certificate_layout);

		requestCertificateLayout.setOnClickListener(this);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		activity = (SentryActivity) context;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.float_enter_passcode_layout:
			{
				// The dialog is dismissed before the null check, so it closes even when the form
				// does not open.
				getDialog().dismiss();

				// The floating button shows on the login screen too, where no one is signed in to
				// enroll, so the form does not open there.
				if (authenticationResponse == null)
				{
					return;
				}

				CertificateRequestFragment fragment = CertificateRequestFragment.newInstance(authenticationResponse);

				// The form goes on the back stack, so Back returns to the screen below it.
				activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment,
						"RequestCertificate").addToBackStack("RequestCertificate").commit();

				return;
			}

			case R.id.float_request_certificate_layout:
			{
				// Only the status screen sends a request; on any other screen, such as the login
				// screen, nothing is sent and the dialog just closes.
				Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

				final CertificateStatusFragment statusFragment = current instanceof CertificateStatusFragment
						? (CertificateStatusFragment) current : null;

				if (statusFragment != null)
				{
					statusFragment.activity.showProgressDialog(statusFragment.getString(R.string.progress_dialog_title),
							statusFragment.getString(R.string.progress_dialog_enroll_device_message));

					// Built from the status fragment's login data rather than from this dialog's
					// own response. Its first argument is null.
					EnrollmentPostBody enrollmentPostBody = EnrollmentUtils
							.buildEnrollmentBody(null, statusFragment.authenticationResponse.getUserName(),
							statusFragment.authenticationResponse.getCdbNumber());

					EnrollDeviceRequest request = new EnrollDeviceRequest(enrollmentPostBody, new EnrollmentCallback()
					{
						@Override
						public final void onComplete(int statusCode, JSONObject response)
						{
							statusFragment.activity.dismissProgressDialog();

							// Here 202 is the expected answer: the enrollment is recorded but
							// awaits authorisation, so the refresh shows the pending state. Any
							// other code, 200 included, is reported as an error.
							if (statusCode != HttpURLConnection.HTTP_ACCEPTED)
							{
								statusFragment.activity.toast("An error occurred");
							}
							else
							{
								statusFragment.activity.toast("Request not authorised yet");

								statusFragment.refreshStatus();
							}
						}

						@Override
						public final void onFailure()
						{
							statusFragment.activity.dismissProgressDialog();

							statusFragment.activity.toast("An error occurred");
						}

						@Override
						public final void onInvalidCertificate()
						{
							statusFragment.activity.dismissProgressDialog();

							statusFragment.activity.toast("Downloaded certificate is invalid please try again");
						}
					});

					// Only the access token goes into these headers, unlike the renewal request,
					// which also sends the user name, number and renewal id.
					request.headers = EnrollmentUtils.getAuthHeaders(statusFragment.authenticationResponse.getAccessToken());

					RequestQueueManager.getRequestQueue(statusFragment.activity).add(request.request);
				}

				break;
			}

			// A tap on the outer area breaks out to the dismiss below.
			case R.id.dialog_float_outer_layout:
				break;

			// Clicks from any other view return early and leave the dialog open.
			default:
				return;
		}

		// Reached from the request action, whether or not a request was sent, and from the outer
		// area.
		getDialog().dismiss();
	}
}
