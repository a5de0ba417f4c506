/*
 * Hosts the app's single fragment container and receives callbacks from its login, settings and
 * device-warning dialogs. On creation it checks the signing certificate and a set of root
 * indicators, showing non-cancelable warning dialogs, and then shows the login fragment. A
 * successful login stores the response and swaps in the certificate status screen, unless the
 * activity is paused, in which case onResume makes the swap. A handler re-posts run after the
 * delay in R.integer.int_10000 and closes the task when a debugger is attached against the default
 * identity server. Fragments call toast, the progress dialog helpers and setFloatAddHidden, so
 * they share one Toast and one ProgressDialog.
 */
package com.beltalia.emissentry.app.controller;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beltalia.emissentry.a.DatabaseHelper;
import com.beltalia.emissentry.app.R;
import com.beltalia.emissentry.app.RootedDeviceDetector;
import com.beltalia.emissentry.app.fragments.CertificateStatusFragment;
import com.beltalia.emissentry.app.fragments.EulaFragment;
import com.beltalia.emissentry.app.fragments.FloatAddDialog;
import com.beltalia.emissentry.app.fragments.LoginFragment;
import com.beltalia.emissentry.app.fragments.SettingsPopupFragment;
import com.beltalia.emissentry.app.fragments.UnsecuredDevicePopupDialog;
import com.beltalia.emissentry.app.fragments.UnsecuredDevicePopupFragment;
import com.beltalia.emissentry.app.utils.AppUtils;
import com.beltalia.emissentry.app.entities.AuthenticationResponse;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SentryActivity extends AppCompatActivity implements View.OnClickListener, LoginFragment.LoginListener,
		SettingsPopupFragment.SettingsListener, UnsecuredDevicePopupFragment.PopupListener,
		UnsecuredDevicePopupDialog.DevicePopupListener, Runnable
{
	/**
	 * Used as the fragment tag for both device-warning dialogs, so the root dialog and the
	 * screen-lock dialog share one tag.
	 */
	private final String TAG = "SentryActivity";

	/**
	 * Its visibility is set through setFloatAddHidden, which the status fragment calls as the
	 * certificate state changes.
	 */
	private FloatingActionButton floatAddButton;

	/**
	 * Stays null until onAuthenticated runs. It is saved and restored across recreation and passed
	 * to the status screen and to FloatAddDialog.
	 */
	private AuthenticationResponse authenticationResponse;

	/**
	 * Kept so that toast can cancel the previous message before it shows the next.
	 */
	private Toast toast;

	/**
	 * Created on first use and then reused, with only its title and message changing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set in onPause and cleared at the end of onResume. onAuthenticated reads it to hold back the
	 * fragment swap while the activity is paused.
	 */
	private boolean paused;

	private Handler handler = new Handler();

	/**
	 * Keeps onResume from adding the screen-lock dialog on top of the root dialog.
	 */
	private boolean rootDetected;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// FLAG_SECURE blocks screenshots and hides the window's content on non-secure displays and
		// in the recent-apps view.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		// Outside debuggable builds, compares the SHA-1 of the signing certificate with the fixed
		// fingerprint and shows a tamper dialog on a mismatch. The dialog is non-cancelable, so
		// Back cannot dismiss it.
		if (!AppUtils.isDebuggable() && !TextUtils.isEmpty("7D:ED:7E:C3:C1:0D:62:5A:6A:04:2B:01:AF:BD:EA:E6:FA:C1:0E:CE") &&
				!AppUtils.getCertificateSha1().equals("7D:ED:7E:C3:C1:0D:62:5A:6A:04:2B:01:AF:BD:EA:E6:FA:C1:0E:CE"))
		{
			UnsecuredDevicePopupFragment tampered = UnsecuredDevicePopupFragment.newInstance();

			tampered.setCancelable(false);

			tampered.show(getSupportFragmentManager(), "Tampered Dialog");
		}

		// One positive check is enough. Because || short-circuits, the later checks do not run
		// once an earlier one returns true. canExecuteSuCommand returns an int, and only 1 counts
		// as rooted.
		boolean isDeviceRooted = RootedDeviceDetector.canExecuteSuCommand() == 1 || AppUtils.isDeviceRooted()
				|| RootedDeviceDetector.isDetectedTestKeys() || RootedDeviceDetector.isDetectedDevKeys()
				|| RootedDeviceDetector.isNotFoundReleaseKeys() || RootedDeviceDetector.isFoundDangerousProps()
				|| RootedDeviceDetector.isPermissiveSelinux() || RootedDeviceDetector.isSuExists() || RootedDeviceDetector
				.isAccessedSuperuserApk() || RootedDeviceDetector.isFoundSuBinary() || RootedDeviceDetector
				.isFoundBusyboxBinary() || RootedDeviceDetector.isFoundXposed() || RootedDeviceDetector
				.isFoundResetprop() || RootedDeviceDetector.isFoundWrongPathPermission() || RootedDeviceDetector
				.isFoundHooks() || RootedDeviceDetector.isFoundRootedHardware() || RootedDeviceDetector
				.isProductRootedGeneric() || RootedDeviceDetector.isProductRootedSDK() || RootedDeviceDetector
				.isTestFingerPrint() || RootedDeviceDetector.isTestBuildDisplay();

		if (isDeviceRooted)
		{
			// Set before the dialog is shown so that onResume skips its screen-lock check.
			rootDetected = true;

			UnsecuredDevicePopupDialog dialog = UnsecuredDevicePopupDialog.newInstance(true);

			dialog.setCancelable(false);

			dialog.show(getSupportFragmentManager(), TAG);
		}

		// This starts the debugger watch, and run() keeps reposting itself until the task is
		// closed or this activity is destroyed.
		handler.postDelayed(this, getResources().getInteger(R.integer.int_10000));

		setContentView(R.layout.activity_sentry);

		Toolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();

		if (supportActionBar != null)
		{
			supportActionBar.show();
		}

		floatAddButton = findViewById(R.id.float_problem_add);

		floatAddButton.setOnClickListener(this);

		// savedInstanceState is null only on first creation. On recreation the fragment manager
		// restores the fragment that was showing, and adding the login screen again would replace
		// it.
		if (savedInstanceState == null)
		{
			showLoginFragment();
		}
	}

	@Override
	public void run()
	{
		// Both conditions must hold to close the task. Once finishAffinity runs, nothing is
		// re-posted, so the loop ends.
		if (AppUtils.isDefaultIdentityServer() && Debug.isDebuggerConnected())
		{
			finishAffinity();
		}
		else
		{
			handler.postDelayed(this, getResources().getInteger(R.integer.int_10000));
		}
	}

	private void showLoginFragment()
	{
		LoginFragment loginFragment = LoginFragment.newInstance();

		// replace drops the fragment that was in the container. onResume looks for the "Login" tag
		// to decide whether the status screen still has to be shown.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginFragment, "Login").commit();
	}

	private void showCertificateFragment()
	{
		// Before certificates are shown, a debuggable build or an attached debugger on the default
		// identity server closes the task instead.
		if (AppUtils.isDefaultIdentityServer() && (AppUtils.isDebuggable() || Debug.isDebuggerConnected()))
		{
			finishAffinity();

			return;
		}

		CertificateStatusFragment fragment = CertificateStatusFragment.newInstance(authenticationResponse);

		// Nothing is added to the back stack, so Back from the status screen does not return to
		// the login screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, null).commit();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The check runs on every resume, so a device with no PIN, pattern or password lock sees
		// the warning each time it returns here, unless root was detected.
		if (!rootDetected && !((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure())
		{
			UnsecuredDevicePopupDialog dialog = UnsecuredDevicePopupDialog.newInstance(false);

			dialog.setCancelable(false);

			dialog.show(getSupportFragmentManager(), TAG);
		}

		// Covers a login that finished while the activity was paused: onAuthenticated skipped the
		// swap and the login fragment is still in place.
		if (authenticationResponse != null && getSupportFragmentManager().findFragmentByTag("Login") != null)
		{
			showCertificateFragment();
		}

		paused = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		paused = true;
	}

	@Override
	protected void onDestroy()
	{
		// Removing the pending callback stops run from re-posting itself after the activity is
		// gone.
		handler.removeCallbacks(this);

		super.onDestroy();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.float_problem_add:

				// Before login, authenticationResponse is null here, and FloatAddDialog checks for
				// null before it opens the request form.
				FloatAddDialog.newInstance(authenticationResponse).show(getSupportFragmentManager().beginTransaction(),
						"FloatAdd");

				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.emis_sentry_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.settings)
		{
			SharedPreferences preferences = getSharedPreferences(getString(R.string.com_beltalia_sentry_server_details),
					Context.MODE_PRIVATE);

			// The popup is prefilled with the stored server URLs, or with "" when none have been
			// saved.
			SettingsPopupFragment.newInstance(
					preferences.getString(getString(R.string.sharedpreferences_identity_server_url), ""),
					preferences.getString(getString(R.string.sharedpreferences_enrollment_server_url),
							"")).show(getSupportFragmentManager(), "SettingsPopup");

			return true;
		}
		else if (id == R.id.end_user_agreement)
		{
			EulaFragment fragment = EulaFragment.newInstance();

			// The EULA screen goes on the back stack, so Back returns to the screen that was
			// showing before.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, null)
					.addToBackStack("EulaFragment").commit();

			return true;
		}

		// Items not handled here, such as the status screen's sync item, get the superclass result
		// so the fragments can handle them.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onSettingsSaved(String identityServerUrl, String enrollmentServerUrl)
	{
		SharedPreferences preferences = getSharedPreferences(getString(R.string.com_beltalia_sentry_server_details),
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(getString(R.string.sharedpreferences_identity_server_url), identityServerUrl);

		editor.putString(getString(R.string.sharedpreferences_enrollment_server_url), enrollmentServerUrl);

		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply();

		// After new server URLs are stored, DatabaseHelper.reset runs and the user is sent back to
		// the login screen.
		DatabaseHelper.reset(this);

		showLoginFragment();
	}

	public final void toast(String text)
	{
		// Cancelling the previous toast stops rapid messages from queuing one after another.
		if (toast != null)
		{
			toast.cancel();
		}

		toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);

		toast.show();
	}

	public final void showProgressDialog(String title, String message)
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);

			// Non-cancelable, so the user cannot dismiss it while a request is running. Only
			// dismissProgressDialog closes it.
			progressDialog.setCancelable(false);
		}

		progressDialog.setTitle(title);

		progressDialog.setMessage(message);

		progressDialog.show();
	}

	public final void dismissProgressDialog()
	{
		// Does nothing when the dialog was never created or is not showing.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves the login response so that a recreated activity keeps the session.
		outState.putParcelable("authenticationResponse", authenticationResponse);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null)
		{
			// This runs after onCreate and onStart but before onResume, so onResume sees the
			// restored response.
			authenticationResponse = (AuthenticationResponse) savedInstanceState.get("authenticationResponse");
		}
	}

	@Override
	public final void onSettingsClicked()
	{
		// Opens the system Settings screen, for example so the user can set a screen lock.
		startActivity(new Intent(Settings.ACTION_SETTINGS));
	}

	@Override
	public final void onCloseClicked()
	{
		finishAffinity();
	}

	@Override
	public final void onAuthenticated(AuthenticationResponse response)
	{
		this.authenticationResponse = response;

		// Committing a fragment transaction after the state has been saved throws
		// IllegalStateException. While paused, the swap is left to onResume.
		if (response != null && !paused)
		{
			showCertificateFragment();
		}
	}

	public final void setFloatAddHidden(boolean hidden)
	{
		// GONE also removes the button from layout instead of only hiding it.
		floatAddButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	@Override
	public final void onClose()
	{
		finishAffinity();
	}
}
