/*
 * Shows dialogs in a translucent, untitled window that wraps its content, sits centred and dims
 * whatever is behind it to half brightness. Callers can attach dismiss and cancel listeners, which
 * the fragment passes on after its own handling. A flag set while the dialog is built lets onStart
 * detect a subclass that replaced onCreateDialog without calling this version.
 */
package com.ralderen.zoo.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Creates transparent window with dark overlay
 */
public class DialogFragment extends android.app.DialogFragment {
    private static final String TAG = DialogFragment.class.getSimpleName();
    private DialogInterface.OnDismissListener mDismissListener;
    private DialogInterface.OnCancelListener mCancelListener;
    /**
     * Set only inside onCreateDialog and read in onStart, so it stays false when a subclass builds
     * its own dialog without calling super.
     */
    boolean initialized;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initialized = true;
        Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        // Size and gravity are written straight into the window's own attribute object.
        WindowManager.LayoutParams params = d.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A dim amount of 0.5 darkens the content behind to half; it only applies because
        // FLAG_DIM_BEHIND was added on the line above.
        d.getWindow().getAttributes().dimAmount = 0.5f;
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing super call does not stop the dialog from showing; it is only logged as a
        // warning.
        if (!initialized) {
            Log.w(TAG, "Bad styling - was not initialized correctly. " +
                    "You must call super method when overriding onCreateDialog()");
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class handles the dismissal first, and the external listener runs only if one
        // was set.
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancellation is handled the same way: the base class first, then the optional listener.
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }
}
