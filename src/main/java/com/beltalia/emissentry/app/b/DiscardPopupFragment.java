/*
 * Shows a three-choice popup (discard, save as draft, cancel) as a dialog fragment and reports the
 * choice to its host. newInstance packs the texts and request code into arguments, onCreate
 * unpacks them and finds the listener, and onCreateView fills the layout. onActivityCreated caps
 * the window size against the screen, and onClick dismisses the popup and passes requestCode and a
 * result code to the listener. The draft button appears only when its text is given.
 */
package com.beltalia.emissentry.app.b;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.beltalia.emissentry.app.R;

public class DiscardPopupFragment extends BaseDialogFragment implements View.OnClickListener {

    /** Title to display */
    private String title;

    /** Body to display */
    private String body;

    /** Name of first button */
    private String       discardButtonText;

    /** Name of second button */
    private String       draftButtonText;

    /** Name of third button */
    private String       cancelButtonText;

    /** Activity start result code */
    private int       requestCode;

    // The parent fragment or attached activity must implement
    // the ActivityResultListener interface
    private ActivityResultListener resultListener = null;

    /**
     * Set in onAttach from the attaching context, and used for resources and as the fallback
     * listener.
     */
    private Activity activity;



    public static DiscardPopupFragment newInstance(
            String title,
            String body,
            String discardButtonText,
            String draftButtonText,
            String cancelButtonText, int requestCode
    ) {

        // Values go through the argument bundle, which the framework keeps when the fragment is
        // re-created, rather than through fields.
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("body", body);
        // Discard, draft and cancel texts are stored under the positive, neutral and negative
        // keys; onCreate must read the same keys.
        args.putString("positiveButtonName", discardButtonText);
        args.putString("neutralButtonName", draftButtonText);
        args.putString("negativeButtonName", cancelButtonText);
        args.putInt("requestCode", requestCode);

        DiscardPopupFragment fragment = new DiscardPopupFragment();

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A parent fragment takes precedence over the activity as listener, and whichever is used
        // must implement ActivityResultListener or the cast throws.
        if (resultListener == null) {
            if (getParentFragment() != null) {
                resultListener = (ActivityResultListener) getParentFragment();
            } else {
                resultListener = (ActivityResultListener) activity;
            }
        }
        Bundle args = getArguments();

        title = args.getString("title");
        body = args.getString("body");
        discardButtonText = args.getString("positiveButtonName");
        draftButtonText = args.getString("neutralButtonName");
        cancelButtonText = args.getString("negativeButtonName");
        requestCode = args.getInt("requestCode");
    }


    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view;

        // inflate the popup layout
        view = inflater.inflate(R.layout.fragment_discard_popup, container, false);

        TextView textView = view.findViewById(R.id.discard_popup_title);
        textView.setText(title);

        textView = view.findViewById(R.id.discard_popup_body);
        textView.setText(body);

        textView = view.findViewById(R.id.discard_popup_action_discard);
        textView.setText(discardButtonText);

        textView = view.findViewById(R.id.discard_popup_action_cancel);
        textView.setText(cancelButtonText);

        textView = view.findViewById(R.id.discard_popup_action_discard);
        // A null text leaves the button without a click listener, so tapping it does nothing.
        textView.setOnClickListener(discardButtonText != null ? this : null);

        textView = view.findViewById(R.id.discard_popup_action_cancel);
        textView.setOnClickListener(cancelButtonText != null ? this : null);

        textView = view.findViewById(R.id.discard_popup_action_draft);
        // Without draft text, the draft view keeps the visibility the layout gives it and gets no
        // listener.
        if (draftButtonText != null)
        {
            textView.setVisibility(View.VISIBLE);
            textView.setText(draftButtonText);
            textView.setOnClickListener(this);
        }

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        int width;
        int height;

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (portrait) {
            // The cap is the screen width minus that width divided by n, with n from a resource
            // chosen by orientation; with n of 10, a 1080-pixel screen gives 1080 - 108 = 972.
            width = displayMetrics.widthPixels - (displayMetrics.widthPixels / activity.getResources().getInteger(R.integer.int_popup_portrait_width));
        } else {
            width = displayMetrics.widthPixels - (displayMetrics.widthPixels / activity.getResources().getInteger(R.integer.int_popup_landscape_width));
        }

        // Height uses the portrait divisor in both orientations.
        height = displayMetrics.heightPixels - (displayMetrics.heightPixels / activity.getResources().getInteger(R.integer.int_popup_portrait_height));



        // apply width / height
        View view = getView();
        // These checks guard against a missing view or window; in that case nothing is resized.
        Window window = getDialog().getWindow();
        if (view != null && window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // measure(0, 0) gives the natural size, and the dialog is capped only when that size
            // exceeds the limit. Otherwise it wraps its content.
            if (WindowManager.LayoutParams.WRAP_CONTENT != width) {
                view.measure(0, 0);
                int viewWidth = view.getMeasuredWidth();
                // A natural width of 800 against a cap of 972 stays WRAP_CONTENT, while 1000 is
                // cut to 972.
                if (viewWidth >= WindowManager.LayoutParams.WRAP_CONTENT && viewWidth > width) {
                    viewWidth = width;
                } else {
                    viewWidth = WindowManager.LayoutParams.WRAP_CONTENT;
                }
                params.width = viewWidth;
            } else {
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            window.setAttributes(params);
        }

        view = getView();
        window = getDialog().getWindow();
        if (view != null && window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (WindowManager.LayoutParams.WRAP_CONTENT != height) {
                view.measure(0, 0);
                int viewHeight = view.getMeasuredHeight();
                // Height follows the same rule: only a natural height above the cap is replaced by
                // the cap.
                if (viewHeight >= WindowManager.LayoutParams.WRAP_CONTENT && viewHeight > height) {
                    viewHeight = height;
                } else {
                    viewHeight = WindowManager.LayoutParams.WRAP_CONTENT;
                }
                params.height = viewHeight;
            } else {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            window.setAttributes(params);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Discard answers RESULT_OK, draft RESULT_FIRST_USER and cancel RESULT_CANCELED.
        int result;

        // The result depends only on which view id was clicked; every button shares this one
        // listener.
        switch (view.getId())
        {
            case R.id.discard_popup_action_discard:
                result = Activity.RESULT_OK;
                break;

            case R.id.discard_popup_action_draft:
                result = Activity.RESULT_FIRST_USER;
                break;

            case R.id.discard_popup_action_cancel:
                result = Activity.RESULT_CANCELED;
                break;

            default:
                // unknown view: only close the popup
                this.dismiss();
                return;
        }
        // Dismissing comes before the callback, so the listener sees the popup already closing.
        this.dismiss();
        if (resultListener != null)
        {
            resultListener.onPopupResult(requestCode, result);
        }
    }

}
