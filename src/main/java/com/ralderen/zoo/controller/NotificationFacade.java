/*
 * Drives the game's notification strip, a ViewFlipper whose children are a chronometer, a message
 * text and a container of countdown rows. Observed sources send Message objects to start or end a
 * timed countdown, or plain strings to show as text. A countdown shows its caption for
 * TIME_FLIP_INTERVAL ms, then flips to the countdown child and ticks down each second. The strip
 * returns to the chronometer when the last row finishes, when a hide message arrives, or on pause.
 * All delayed steps go through one Handler, so they run on the thread that built the facade.
 */
package com.ralderen.zoo.controller;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralderen.zoo.R;
import com.ralderen.zoo.unit.Duration;

import java.util.Observable;
import java.util.Observer;

public class NotificationFacade implements IGameLifecycle, Viewable, Observer {

    /**
     * Milliseconds a caption stays before the countdown or the chronometer comes back; also used
     * as the flipper's flip interval.
     */
    private final static int TIME_FLIP_INTERVAL = 1500;

    private Context context;
    private ViewFlipper notificationFlipper;

    private TextView notificationTextView;
    private LinearLayout countdown_container;
    private Handler mHandler = new Handler();
    /**
     * Positions of the flipper's children for setDisplayedChild, so they must match the children's
     * order in the layout.
     */
    private static final int CHRONOMETER = 0;
    private static final int NOTIFICATION = 1;
    private static final int COUNTDOWN = 2;

    /**
     * Throws if called, even by reflection, so every instance has a context and a flipper.
     */
    @SuppressWarnings("unused")
    private NotificationFacade() {
        throw new UnsupportedOperationException();
    }

    /**
     * Both child views are looked up inside the flipper, so its layout must contain
     * notification_tv and countdown_layout; every child change slides up with the push animations.
     */
    public NotificationFacade(Context context, ViewFlipper notificationFlipper) {
        this.context = context;
        this.notificationFlipper = notificationFlipper;
        notificationTextView = (TextView) notificationFlipper.findViewById(R.id.notification_tv);
        countdown_container = (LinearLayout) notificationFlipper.findViewById(R.id.countdown_layout);


        this.notificationFlipper.setInAnimation(context, R.anim.push_up_in);
        this.notificationFlipper.setOutAnimation(context, R.anim.push_up_out);
        this.notificationFlipper.setFlipInterval(TIME_FLIP_INTERVAL);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The sender picks the icon and caption: CoinFacade gets the coin thumbnail,
        // GameController.Notifier the open eye, and a Message from any other observable is
        // ignored.
        if (observable instanceof CoinFacade) {
            if (data instanceof Message) {
                Message message = ((Message) data);
                if (message.show) {
                    showCountdown(message.duration, R.drawable.coin_thumbnail, R.string.find_coin_message);
                } else {
                    // A hide with text shows that text for TIME_FLIP_INTERVAL before the
                    // chronometer returns; empty text returns to it at once.
                    if (message.message.length() > 0) {
                        hideCountdownWithMessage(message.message);
                    } else {
                        hideCountdown(0);
                    }
                }
            }
        } else if (observable instanceof GameController.Notifier) {
            if (data instanceof Message) {
                Message message = ((Message) data);
                if (message.show) {
                    showCountdown(message.duration, R.drawable.eye_opened_invert, R.string.tile_number_preview);
                } else {
                    if (message.message.length() > 0) {
                        hideCountdownWithMessage(message.message);
                    } else {
                        hideCountdown(0);
                    }
                }
            }
        }


        // A string is shown whichever observable sent it, apart from the Message handling above.
        if (data instanceof String) {
            showMessage(String.valueOf(data));
        }

    }

    private boolean isVisible() {
        boolean visible;
        switch (notificationFlipper.getVisibility()) {
            case View.VISIBLE:
                visible = true;
                break;
            default:
                visible = false;
        }
        return visible;
    }

    @Override
    public View getView() {
        return notificationFlipper;
    }

    private void showMessage(String text) {
        notificationTextView.setText(text);
        notificationFlipper.setDisplayedChild(NOTIFICATION);
    }
    /**
     * Each call adds its own row, so overlapping countdowns show together and the strip waits for
     * all of them; text is a string resource id shown as the caption.
     */
    private void showCountdown(final long duration, int icon, int text) {

        final LinearLayout countdownView = (LinearLayout) View.inflate(context, R.layout.countdown, null);

        countdown_container.addView(countdownView);

        (( ImageView) countdownView.findViewById(R.id.notification_icon)).setImageResource(icon);

        final TextView timeText = (TextView) countdownView.findViewById(R.id.countdown_time_tv);
        notificationFlipper.setDisplayedChild(NOTIFICATION);
        notificationTextView.setText(text);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A pause before this runs has dropped the row, and with it this countdown.
                if (countdownView.getParent() == null) {
                    return;
                }
                notificationFlipper.setDisplayedChild(COUNTDOWN);
                // For example, a 5000 ms duration leaves a 3500 ms timer.
                long millisInFuture = duration - TIME_FLIP_INTERVAL;
                // The first tick comes right at start and the integer division rounds down, so a
                // 3500 ms timer first shows 3.
                new CountDownTimer(millisInFuture, 1 * 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        timeText.setText(String.valueOf(millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // This row is removed before the count is checked, so the count reaches
                        // zero only when no other countdown row is left.
                        countdown_container.removeView(countdownView);

                        if(countdown_container.getChildCount() == 0){
                            hideCountdown(0);
                        }
                    }
                }.start();
            }
        }, TIME_FLIP_INTERVAL);
    }

    /**
     * Posts the flip to the chronometer after delay ms; even a delay of 0 runs on a later pass of
     * the loop, not inside this call.
     */
    public void hideCountdown(long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationFlipper.setDisplayedChild(CHRONOMETER);
            }
        }, delay);
    }

    public void hideCountdownWithMessage(String message) {
        showMessage(message);
        hideCountdown(TIME_FLIP_INTERVAL);
    }

    @Override
    public void start() {
        mHandler.post(new com.ralderen.zoo.view.VisibeAnimator(getView(), View.VISIBLE, Duration.SHORT));
    }

    @Override
    public void resume() {
    }

    /**
     * Drops every countdown row, which makes a countdown still waiting on its caption delay skip
     * its timer, and returns to the chronometer.
     */
    @Override
    public void pause() {
        countdown_container.removeAllViews();
        hideCountdown(0);
    }

    @Override
    public void stop() {
        // Hides at once, with no fade, unlike start and finish.
        getView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void finish() {
        // Fades the flipper's parent rather than the flipper, and only when that parent is a View.
        ViewParent parent = getView().getParent();
        if (parent instanceof View) {
            mHandler.post(new com.ralderen.zoo.view.VisibeAnimator((View) parent, View.INVISIBLE, Duration.SHORT));
        }
    }

    /**
     * Command read field by field in update: show true starts a countdown of duration ms; show
     * false ends it, first showing message if it is non-empty. Its constructor is package-private,
     * so only this package can build one.
     */
    public static class Message {
        private String message;
        private long duration;
        private boolean show;

        Message(String message, long duration, boolean show){
            this.message = message;
            this.duration = duration;
            this.show = show;
        }
    }

}
