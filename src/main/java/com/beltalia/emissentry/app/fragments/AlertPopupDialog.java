/*
 * Shows a popup that its close text dismisses, and shrinks the dialog window to wrap its content
 * when the content measures smaller than the window.
 */
package com.beltalia.emissentry.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.beltalia.emissentry.app.R;

public class AlertPopupDialog extends DialogFragment implements View.OnClickListener
{
	public static AlertPopupDialog newInstance()
	{
		return new AlertPopupDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_alert_popup, container, false);

		TextView closeView = view.findViewById(R.id.alert_close);

		closeView.setOnClickListener(this);

		return view;
	}

	@Override
	public void onStart()
	{
		// Measures the view without constraints and switches each dimension to WRAP_CONTENT when
		// the content is smaller than the window's current size. A dimension already set to
		// MATCH_PARENT or WRAP_CONTENT holds a negative constant, so the comparison is false and
		// that dimension is left as it is.
		super.onStart();

		WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();

		getView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		if (getView().getMeasuredHeight() < attributes.height)
		{
			attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		if (getView().getMeasuredWidth() < attributes.width)
		{
			attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		getDialog().getWindow().setAttributes(attributes);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.alert_close)
		{
			dismiss();
		}
	}
}
