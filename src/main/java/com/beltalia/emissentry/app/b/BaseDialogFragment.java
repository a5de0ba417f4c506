package com.beltalia.emissentry.app.b;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's result popups: the chosen action goes back to the parent fragment or the host
 * activity through ActivityResultListener.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public interface ActivityResultListener {
        void onPopupResult(int requestCode, int result);
    }
}
