/*
 * Fades a view to a requested visibility when run. Showing sets VISIBLE first and fades alpha in.
 * Hiding fades alpha out and sets INVISIBLE or GONE through the Handler once the same duration has
 * passed. An optional listener receives the animation's callbacks, and any value other than the
 * three visibility constants does nothing.
 */
package com.ralderen.zoo.view;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.ralderen.zoo.controller.Viewable;
import com.ralderen.zoo.unit.Duration;

public class VisibeAnimator implements Runnable {

	private int visibility;
	private View view;
	private Duration duration;
	private Animation.AnimationListener mListener;
	private Handler handler = new Handler();
	
	public VisibeAnimator(View view, int visibility, Duration duration)
	{
		this.view = view;
		this.visibility = visibility;
		this.duration = duration;
	}
	
	/**
	 * The view is read once from the Viewable, so later changes to its view are not seen.
	 */
	public VisibeAnimator(final Viewable viewable, int visibility, Duration duration)
	{
		this.view = viewable.getView();
		this.visibility = visibility;
		this.duration = duration;
	}
	
	public void setAnimationListener(Animation.AnimationListener listener)
	{
		this.mListener = listener;
	}
	
	@Override
	public void run() {
		Animation anim;
		
		switch (this.visibility)
		{
		case View.VISIBLE:
			anim = new AlphaAnimation( 0, 1 );
			if(mListener != null)
				anim.setAnimationListener(mListener);
			anim.setDuration(duration.getValue());
			// Keeping the end frame holds the view at full alpha after the fade.
			anim.setFillAfter( true );
			view.setVisibility(View.VISIBLE);
			view.startAnimation( anim );
			
			break;
			
		case View.INVISIBLE:
			anim = new AlphaAnimation( 1, 0 );
			if(mListener != null)
				anim.setAnimationListener(mListener);
			anim.setDuration(duration.getValue());
			// Without the end frame, alpha is restored when the fade ends, so the delayed
			// visibility change below is what actually hides the view.
			anim.setFillAfter( false );
			view.startAnimation( anim );
			// The delay matches the fade duration, so the view disappears as the fade ends rather
			// than before it.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					view.setVisibility(View.INVISIBLE);
				}
			}, duration.getValue());
			
			break;
			
		case View.GONE:
			anim = new AlphaAnimation( 1, 0 );
			if(mListener != null)
				anim.setAnimationListener(mListener);
			anim.setDuration(duration.getValue());
			anim.setFillAfter( false );
			view.startAnimation( anim );
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					view.setVisibility(View.GONE);
				}
			}, duration.getValue());
			
			break;
			default:
		}
		
	}

}
