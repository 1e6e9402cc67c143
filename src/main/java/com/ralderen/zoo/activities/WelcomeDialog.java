/*
 * Shows a full-screen dialog whose layout comes from the Type in its arguments. One second after
 * the view is created the go button and its label slide in from the left, and the button then
 * pulses with a repeating heartbeat. Tapping it dismisses the dialog, and onDestroyView drops any
 * pending delayed post.
 */
package com.ralderen.zoo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralderen.zoo.R;
import com.ralderen.zoo.animation.AnimatorPack;
import com.ralderen.zoo.animation.HearbeatAnimation;

public class WelcomeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument key holding the enum name of the dialog Type.
     */
    private static final String TYPE = "TYPE";
    private static final String TAG = WelcomeDialog.class.getSimpleName();
    ImageButton goButton;
    ImageView goButtonLabel;
    /**
     * Set in onCreateDialog and read in onCreateView, so onCreateDialog must run first.
     */
    Type type;

    Handler handler = new Handler();

    enum Type {
        WELCOME_HELP,
        WELCOME_BACK
    }

    /**
     * Stores the enum name; onCreateDialog turns it back with Type.valueOf.
     */
    public static WelcomeDialog newInstance(Type dialogType) {
        WelcomeDialog fragment = new WelcomeDialog();
        Bundle args = new Bundle();
        args.putString(TYPE, dialogType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    public int getDisplayHeight() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        switch (type) {
            case WELCOME_HELP:
                view = inflater.inflate(R.layout.dialog_welcome, null, false);
                break;
            case WELCOME_BACK:
                view = inflater.inflate(R.layout.dialog_welcome_back, null, false);
                break;
            default:
                // Any other type falls back to the welcome-back layout.
                view = inflater.inflate(R.layout.dialog_welcome_back, null, false);
        }

        goButton = (ImageButton) view.findViewById(R.id.go_button);
        goButton.setOnClickListener(this);

        goButtonLabel = (ImageView) view.findViewById(R.id.go_button_label);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key defaults to WELCOME_BACK; with no arguments at all, type is left
            // unchanged.
            type = Type.valueOf(arguments.getString(TYPE, Type.WELCOME_BACK.toString()));
        }

        //
        // WINDOW LAYOUT PARAMS
        //
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Sets width and height to MATCH_PARENT on the window's attributes to fill the screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;  // Full screen width
        lp.height = WindowManager.LayoutParams.MATCH_PARENT; // Full screen height
        lp.gravity = Gravity.CENTER;

        dialog.getWindow().getAttributes().windowAnimations = R.style.CompletedDialogAnimation;

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Delays the slide-in by 1000 ms; the post is removed in onDestroyView.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                Animator slideIn = AnimatorPack.slideIn(AnimatorPack.Direction.LEFT, 500, true, true,
                        goButton, goButtonLabel);
                slideIn.setInterpolator(new OvershootInterpolator(0.5f));
                slideIn.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // The heartbeat starts only after the slide-in finishes and repeats
                        // without end.
                        HearbeatAnimation anim = new HearbeatAnimation(goButton);
                        anim.setRepeatCount(HearbeatAnimation.INFINITE);
                        goButton.startAnimation(anim);
                    }
                });
                slideIn.start();
            }
        }, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the delayed slide-in so it cannot run after the view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_button:
                dismiss();
                break;
        }
    }

}
