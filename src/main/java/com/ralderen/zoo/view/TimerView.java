/*
 * Draws a timer arc over a tile that shows up only after a threshold delay; once the arc passes a
 * full circle it hides itself, posts a points animation and notifies observers with
 * POINTS_PASSIVE_TILE. Every lifecycle call is ignored until enable. One Handler carries two
 * tasks: passiveTile shows the view when the delay runs out, and refreshTask invalidates it so
 * that each onDraw grows the arc and schedules the next frame.
 */
package com.ralderen.zoo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralderen.zoo.controller.IGameLifecycle;
import com.ralderen.zoo.controller.PointsAnimator;
import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.store.PuzzleResource;

import java.util.Observer;

public class TimerView extends ImageView implements IGameLifecycle {

	Handler handler = new Handler();

	private float mStart;
	private float mSweep;
	private Context mContext;

	private RectF mBounds = new RectF();
	private Paint mPaint;
	private boolean mUseCenters;

	/**
	 * Uptime in milliseconds at which the hidden timer is due to appear; mPausedAt holds the
	 * uptime of the last pause while hidden.
	 */
	private long mActivateAt;
	private long mPausedAt;
	private boolean mEnabled = false;
	private long mThresholdTime;
	private boolean mRunning;

	private Notifier mNotifier;

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x88ff0000);

		mUseCenters = true;
		mContext = context;
		mNotifier = new Notifier();
	}

	public void addObserver(Observer observer) {
		mNotifier.addObserver(observer);
	}

	/**
	 * @return the sweep angle, in degrees, of the timer arc.
	 */
	public float getSweep() {
		return mSweep;
	}

	/**
	 * Set the sweep angle, in degrees, of the timer arc.
	 */
	public void setSweep(float sweep) {
		mSweep = sweep;
	}

	public void enable(long thresholdTime) {
		mEnabled = true;
		mThresholdTime = thresholdTime;
	}

	public void start() {
		if (!mEnabled) {
			return;
		}

		if (getVisibility() == GONE)
		{
			// The timer appears only after the threshold elapses; mActivateAt, moved on by the
			// length of each pause, lets resume() post just the remaining delay.
			handler.postDelayed(passiveTile, mThresholdTime);
			mActivateAt = SystemClock.uptimeMillis() + mThresholdTime;
		}
		mRunning = true;
	}

	public void pause() {
		if (!mEnabled) {
			return;
		}

		if (getVisibility() == VISIBLE)
		{
			handler.removeCallbacks(refreshTask);
		}
		else
		{
			handler.removeCallbacks(passiveTile);
			mPausedAt = SystemClock.uptimeMillis();
		}
		mRunning = false;
	}

	public void resume() {
		if (!mEnabled) {
			return;
		}

		if (getVisibility() == VISIBLE)
		{
			handler.post(refreshTask);
		}
		else if (mActivateAt > mPausedAt)
		{
			// Example: a 5000 ms threshold started at uptime 1000 gives mActivateAt 6000; paused
			// at 3000 and resumed at 4000, the tile is posted 3000 ms later and mActivateAt moves
			// to 7000.
			handler.postDelayed(passiveTile, mActivateAt - mPausedAt);
			// Only a resume that follows a pause shifts the due time; a resume while already
			// running leaves it alone.
			if (!mRunning)
			{
				mActivateAt += SystemClock.uptimeMillis() - mPausedAt;
			}
		}
		mRunning = true;
	}

	public void stop() {
		if (!mEnabled)
		{
			return;
		}

		if (getVisibility() == VISIBLE)
		{
			handler.removeCallbacks(refreshTask);
			setVisibility(GONE);
		}
		handler.removeCallbacks(passiveTile);

		mSweep = 0f;
		mRunning = false;
	}

	public void finish() {
		if (!mEnabled) {
			return;
		}
	}

	private final Runnable passiveTile = new Runnable() {
		public void run() {
			if (getVisibility() == GONE)
			{
				showTimer();
			}
		}
	};

	private void showTimer()
	{
		setVisibility(VISIBLE);
		SoundEffects.playClockTicking();
	}

	private Rect localRect = new Rect();

	final Runnable refreshTask =  new Runnable() {
		public void run() {
			invalidate();
		}
	};
	@Override
	protected void onDraw(Canvas canvas) {
		if (getVisibility() == VISIBLE)
		{
			getLocalVisibleRect(localRect);
			mBounds.set(localRect); 
			drawArcs(canvas, mBounds, mUseCenters, mPaint);
			// Each frame adds 2 degrees, so from 0 the arc passes 360 on the 181st draw, about
			// nine seconds at one frame per 50 ms, and mSweep wraps to 2.
			mSweep += SWEEP_INC;
			if (mSweep > 360f) {
				mSweep -= 360f;
				mStart += START_INC;
				if (mStart >= 360f) {
					mStart -= 360f;
				}
				setVisibility(GONE);
				// Queued tasks are cleared before the points animation is posted, because clearing
				// afterwards would cancel that animation too.
				handler.removeCallbacksAndMessages(null);
				
				// The parent must be a TileLayout, or this cast throws.
				PointsAnimator removePuzzle = new PointsAnimator(mContext, ((TileLayout)getParent()).getPointsView(), PuzzleResource.POINTS_PASSIVE_TILE, Color.RED); 
				handler.post(removePuzzle);
				mNotifier.publishChange(PuzzleResource.POINTS_PASSIVE_TILE);
				SoundEffects.playPop();
			} else if (mRunning) {
				// While paused no frame is scheduled, so the arc stays frozen until resume posts
				// refreshTask.
				handler.postDelayed(refreshTask, REFRESH_RATE);
			}
		}
	}

	private static final float START_INC = 15;
	private static final float SWEEP_INC = 2;
	private static final int REFRESH_RATE = 50;	// in milliseconds

	private void drawArcs(Canvas canvas, RectF oval, boolean useCenter,
			Paint paint) {
		canvas.drawArc(oval, mStart, mSweep, false, paint);
	}

	/**
	 * Overriding publishChange in a nested class lets onDraw call it from this package.
	 */
	final class Notifier extends com.ralderen.zoo.controller.Notifier {

		@Override
		protected void publishChange(Object data) {
			super.publishChange(data);
		}
	}
	
}
