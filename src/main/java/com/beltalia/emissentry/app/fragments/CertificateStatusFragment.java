/*
 * Shows the stored certificate's state (none, installed or pending) from the SQLCipher database
 * and drives certificate download and automatic renewal. When the activity is created it fills in
 * a missing expiry date from the stored certificate, deletes certificates once they have expired,
 * and starts a renewal when expiry is within 15 days. refreshStatus runs on each resume and after
 * requests finish; it redraws the screen, toggles the host's floating button and refreshes the
 * options menu, whose sync item shows only while a request is pending. Request results come back
 * through EnrollmentCallback, and the answer to a failed renewal's retry popup comes back through
 * onPopupResult.
 */
package com.beltalia.emissentry.app.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beltalia.emissentry.app.EmisSentryApplication;
import com.beltalia.emissentry.app.R;
import com.beltalia.emissentry.app.b.BaseDialogFragment;
import com.beltalia.emissentry.app.b.DiscardPopupFragment;
import com.beltalia.emissentry.app.controller.SentryActivity;
import com.beltalia.emissentry.app.utils.AppUtils;
import com.beltalia.emissentry.app.utils.RequestCode;
import com.beltalia.emissentry.app.entities.AuthenticationResponse;
import com.beltalia.emissentry.app.entities.CertificateDAO;
import com.beltalia.emissentry.app.entities.CertificateUIModel;
import com.beltalia.emissentry.app.enrollment.CertificateDatabase;
import com.beltalia.emissentry.app.enrollment.CertificateRequest;
import com.beltalia.emissentry.app.enrollment.EnrollmentCallback;
import com.beltalia.emissentry.app.enrollment.EnrollmentUtils;
import com.beltalia.emissentry.app.enrollment.RequestQueueManager;

import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class CertificateStatusFragment extends Fragment implements BaseDialogFragment.ActivityResultListener
{
	/**
	 * Public because FloatAddDialog reads the user name, number and access token from it to build
	 * its enrollment request.
	 */
	public AuthenticationResponse authenticationResponse;

	/**
	 * Set in onAttach. FloatAddDialog also uses it for the progress dialog and toasts.
	 */
	public SentryActivity activity;

	private TextView statusText;

	private ImageView statusImage;

	private TextView requestDateText;

	/**
	 * Set by the show methods. It drives the sync menu item, and showPendingDialog reads its
	 * previous value.
	 */
	private boolean certificatePending;

	/**
	 * Loaded in onActivityCreated. onPopupResult uses its id to retry a renewal.
	 */
	private CertificateDAO certificate;

	public static CertificateStatusFragment newInstance(AuthenticationResponse response)
	{
		CertificateStatusFragment fragment = new CertificateStatusFragment();

		Bundle args = new Bundle();

		args.putParcelable("authenticationResponse", response);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Read from the arguments, which survive recreation, rather than from a field set by the
		// caller.
		authenticationResponse = getArguments().getParcelable("authenticationResponse");
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// The host must be SentryActivity; any other host makes this cast throw
		// ClassCastException.
		activity = (SentryActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_certificate_status, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onResume runs after onActivityCreated, so the views that refreshStatus writes to are
		// already bound.
		refreshStatus();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		View view = getView();

		statusText = view.findViewById(R.id.certificate_status);

		statusImage = view.findViewById(R.id.certificate_status_image);

		requestDateText = view.findViewById(R.id.request_date);

		SQLiteDatabase database = EmisSentryApplication.getInstance().getDatabase();

		String expiryDate = null;

		// Only the first row's ExpiryDate is read.
		Cursor cursor = database.rawQuery("SELECT ExpiryDate FROM Certificate", null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				expiryDate = cursor.getString(cursor.getColumnIndex("ExpiryDate"));
			}

			cursor.close();
		}

		// With no stored expiry, the expiry is taken from the certificate's notAfter and saved,
		// and no renewal check runs on this pass. Date.toString gives the "EEE MMM d HH:mm:ss z
		// yyyy" form that the other branch parses back.
		if (TextUtils.isEmpty(expiryDate))
		{
			certificate = CertificateDatabase.getCertificateDao(database);

			if (certificate != null && !TextUtils.isEmpty(certificate.getCertificate()))
			{
				X509Certificate x509Certificate = AppUtils
						.loadCertificate(certificate.getCertificate(), certificate.getPassword());

				String notAfter = x509Certificate.getNotAfter().toString();

				String requestId = certificate.getRequestId();

				ContentValues values = new ContentValues();

				values.put("ExpiryDate", notAfter);

				// Updates the row whose RequestId matches the stored certificate.
				database.update("Certificate", values, "RequestId=?", new String[]{ requestId });
			}
		}
		else
		{
			// A null result leaves dueInDays at 0 and isDateExpired false, so neither the delete
			// nor the renewal runs.
			Date date = AppUtils.parseDate(expiryDate, "EEE MMM d HH:mm:ss z yyyy");

			Date currentDate = new Date();

			int dueInDays = 0;

			if (date != null)
			{
				long diff = date.getTime() - currentDate.getTime();

				// toDays truncates and a day is added below. For example, 10 days 5 hours gives 10
				// + 1 = 11, which renews; 14 days 23 hours gives 15, which renews; 15 days 1 hour
				// gives 16, which does not.
				dueInDays = (int) TimeUnit.MILLISECONDS.toDays(diff);
			}

			if (date != null)
			{
				dueInDays = dueInDays + 1;
			}

			currentDate = new Date();

			boolean isDateExpired = false;

			// A fresh current time decides expiry. A date already passed deletes the stored
			// certificates instead of renewing them.
			if (date != null && currentDate.compareTo(date) > 0)
			{
				isDateExpired = true;
			}

			if (isDateExpired)
			{
				database = EmisSentryApplication.getInstance().getDatabase();

				CertificateDatabase.deleteCertificates(database);
			}
			else
			{
				// Renew automatically when the certificate expires within 15 days
				if (dueInDays > 0 && dueInDays <= 15)
				{
					certificate = CertificateDatabase.getCertificateDao(database);

					// A non-empty renewal id makes the callbacks below treat the request as a
					// renewal.
					String renewalId = certificate.getId();

					requestCertificate(renewalId);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Hides the host's button while this screen is paused. refreshStatus shows it again only
		// when no certificate is stored.
		activity.setFloatAddHidden(true);
	}

	final void refreshStatus()
	{
		CertificateUIModel model = CertificateDatabase
				.getCertificateModel(EmisSentryApplication.getInstance().getDatabase());

		if (model == null)
		{
			// showPendingDialog must run first because showNoCertificate clears
			// certificatePending. The alert therefore shows only when a request that was pending
			// has disappeared.
			showPendingDialog();

			showNoCertificate();
		}
		else if (model.getStatusCode() == HttpURLConnection.HTTP_OK)
		{
			showCertificateStatus(model);
		}
		else
		{
			showPendingStatus(model);
		}

		// Makes onPrepareOptionsMenu run again so the sync item follows the new certificatePending
		// value.
		activity.invalidateOptionsMenu();
	}

	private void showPendingDialog()
	{
		if (certificatePending)
		{
			AlertPopupDialog.newInstance().show(getChildFragmentManager(), "AlertPopup");
		}
	}

	private void showNoCertificate()
	{
		certificatePending = false;

		activity.setFloatAddHidden(false);

		statusImage.setImageResource(R.drawable.please_enroll);

		statusText.setText(getActivity().getResources().getString(R.string.no_certificates_installed));

		requestDateText.setVisibility(View.GONE);
	}

	private void showCertificateStatus(CertificateUIModel model)
	{
		certificatePending = false;

		activity.setFloatAddHidden(true);

		statusImage.setImageResource(R.drawable.installed);

		statusText.setText(AppUtils.getString(activity, model.isRenewed() ?
				R.string.certificate_renewed : R.string.certificate_installed));

		requestDateText.setVisibility(View.VISIBLE);

		requestDateText.setText(getActivity().getResources().getString(R.string.installed) + " " + model
				.getDateTime());
	}

	private void showPendingStatus(CertificateUIModel model)
	{
		certificatePending = true;

		activity.setFloatAddHidden(true);

		statusImage.setImageResource(R.drawable.pending);

		statusText.setText(getActivity().getResources().getString(R.string.certificate_pending_approval));

		requestDateText.setVisibility(View.VISIBLE);

		requestDateText.setText(getActivity().getResources().getString(R.string.request_made) + " " + model
				.getDateTime());
	}

	private void requestCertificate(final String renewalId)
	{
		activity.showProgressDialog(getString(R.string.progress_dialog_title),
				getString(R.string.progress_dialog_get_cert_message));

		String requestId = CertificateDatabase.getRequestId(EmisSentryApplication.getInstance().getDatabase());

		CertificateRequest request = new CertificateRequest(requestId, new EnrollmentCallback()
		{
			@Override
			public final void onComplete(int statusCode, JSONObject response)
			{
				activity.dismissProgressDialog();

				// 202 means the request is not authorised yet and any other code other than 200 is
				// an error. A 200 shows a renewal or request message, depending on whether a
				// renewal id was given.
				if (statusCode != HttpURLConnection.HTTP_OK)
				{
					if (statusCode == HttpURLConnection.HTTP_ACCEPTED)
					{
						activity.toast("Request not authorised yet");
					}
					else
					{
						activity.toast("An error occurred");
					}
				}
				else
				{
					activity.toast(AppUtils
							.getString(activity, !TextUtils.isEmpty(renewalId) ? R.string.certificate_renewal_successful : R.string.certificate_request_successful));

					refreshStatus();
				}
			}

			@Override
			public final void onFailure()
			{
				activity.dismissProgressDialog();

				// Only a failed renewal offers a retry popup, and its answer comes back through
				// onPopupResult with REQ_CODE_GET_REQUEST_FAIL.
				if (!TextUtils.isEmpty(renewalId))
				{
					DiscardPopupFragment fragment = DiscardPopupFragment.newInstance(
							AppUtils.getString(activity, R.string.cert_renewal_failed),
							AppUtils.getString(activity, R.string.auto_renewal_error_content),
							AppUtils.getString(activity, R.string.try_again), null,
							AppUtils.getString(activity, R.string.cancel),
							RequestCode.REQ_CODE_GET_REQUEST_FAIL.code);

					fragment.setCancelable(false);

					fragment.show(getChildFragmentManager(), "sync_error");
				}
				else
				{
					refreshStatus();
				}
			}

			@Override
			public final void onInvalidCertificate()
			{
				activity.dismissProgressDialog();

				activity.toast("Downloaded certificate is invalid please try again");

				refreshStatus();
			}
		});

		// Headers are set after construction and before queuing, and they carry the renewal id. A
		// manual sync passes null for it.
		request.headers = EnrollmentUtils
				.buildRequestHeaders(authenticationResponse.getAccessToken(), authenticationResponse.getUserName(),
						authenticationResponse.getCdbNumber(), renewalId);

		// The request runs on the shared queue, and its callbacks arrive after this method has
		// returned.
		RequestQueueManager.getRequestQueue(activity).add(request.request);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The sync item shows only while a request is pending. Settings and the EULA are hidden on
		// this screen.
		menu.findItem(R.id.sync_icon).setVisible(certificatePending);

		menu.findItem(R.id.settings).setVisible(false);

		menu.findItem(R.id.end_user_agreement).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.sync_icon)
		{
			// A manual sync passes a null renewal id, so a failure only refreshes the status
			// instead of offering a retry.
			requestCertificate(null);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPopupResult(int reqCode, int resultCode)
	{
		// Retries only when the popup with the matching request code is confirmed. It reuses the
		// id of the certificate loaded in onActivityCreated.
		if (reqCode == RequestCode.REQ_CODE_GET_REQUEST_FAIL.code && resultCode == Activity.RESULT_OK)
		{
			requestCertificate(certificate.getId());
		}
	}
}
