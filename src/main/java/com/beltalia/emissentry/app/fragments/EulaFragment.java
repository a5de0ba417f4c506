/*
 * Shows the license text from the bundled asset eula.html in a WebView. While the fragment is
 * visible, the action bar shows an up arrow and the agreement title. The bar reference is taken in
 * onActivityCreated from the activity cast in onAttach. onStart applies the arrow and title, and
 * onStop removes the arrow and restores the app name. Pressing the up arrow pops the back stack,
 * and the options menu stays empty while the agreement is shown.
 */
package com.beltalia.emissentry.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.beltalia.emissentry.app.R;
import com.beltalia.emissentry.app.a.AssetReader;

/**
 * EULA webview that is visible when the user presses on the "End user agreement" option on the menu.
 */

public class EulaFragment extends Fragment
{
	public static EulaFragment newInstance()
	{
		return new EulaFragment();
	}

	private AppCompatActivity activity;

	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);

		// Without this, the framework does not call onPrepareOptionsMenu or onOptionsItemSelected
		// for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
	{
		View root = _inflater.inflate(R.layout.fragment_eula, _container, false);

		WebView eulaWebView = root.findViewById(R.id.eula_web_view);
		String text = AssetReader.readAsset(root.getContext(), "eula.html");
		// With a null encoding argument, the charset given in the MIME type decides how the HTML
		// text is read.
		eulaWebView.loadData(text, "text/html; charset=UTF-8", null);

		return root;
	}

	@Override
	public void onAttach(Context _context)
	{
		super.onAttach(_context);

		// Throws ClassCastException if the host is not an AppCompatActivity.
		activity = (AppCompatActivity) _context;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The field stays null when the activity has no support action bar, and the title changes
		// are then skipped.
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.eula_title));
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(getString(R.string.app_name));
		}
	}

	@Override
	public void onActivityCreated(Bundle _savedInstanceState)
	{
		super.onActivityCreated(_savedInstanceState);

		// onActivityCreated runs before onStart, so the bar is known by the time onStart
		// configures it.
		actionBar = activity.getDelegate().getSupportActionBar();
	}

	@Override
	public void onPrepareOptionsMenu(Menu _menu)
	{
		// Removes every item the activity or other fragments added, so no menu entries appear over
		// the agreement.
		_menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _menuItem)
	{
		int id = _menuItem.getItemId();

		if (id == android.R.id.home)
		{
			// android.R.id.home is the up arrow that onStart enabled.
			getFragmentManager().popBackStack();

			return true;
		}

		return super.onOptionsItemSelected(_menuItem);
	}
}
