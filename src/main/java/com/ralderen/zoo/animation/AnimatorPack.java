package com.ralderen.zoo.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Class defines different Animator/Animation like fadeIn, fadeOut, bounce etc. for one or more views.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AnimatorPack {
    /**
     * Bounds come from the root view's local visible rect, so they are in the root's own
     * coordinates, not screen coordinates; slideIn/slideOut compare them with on-screen view
     * positions.
     */
    private static Rect getRootViewLocation(View view) {
        Rect rect = new Rect();
        view.getRootView().getLocalVisibleRect(rect);
        return rect;
    }

    /**
     * Returns the view's bounds in screen coordinates, sized by its current width and height.
     * Before layout both are 0, so the rect degenerates to a point.
     */
    private static Rect getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(
                location[0],
                location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight()
        );
    }

    /**
     * Scale up/down the view
     * <p/>
     * Method requires declaring property for object in style, e.g:
     * <pre>
     *     &lt;item name="android:scaleX"&gt;0.0&lt;/item&gt;
     *     &lt;item name="android:scaleY"&gt;0.0&lt;/item&gt;
     * </pre>
     *
     * @param view  A view to scale up/down
     * @param start Start scale value
     * @param end   End scale value
     */
    public static AnimatorSet scale(final View view, float start, float end) {
        // Animates the "scaleX"/"scaleY" properties by name through reflection on the view's
        // setters, so the names must match View's setScaleX/setScaleY.
        Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", start, end);
        Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", start, end);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleX).with(scaleY);
        // Visibility switches to VISIBLE only when the set starts, so a view hidden beforehand
        // stays hidden during any start delay.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setVisibility(View.VISIBLE);
            }
        });
        return animatorSet;
    }

    /**
     * Fade out the view, then fade in the new one. Both views should be
     * stacked in one ViewGroup (preferably FrameLayout)
     * <p/>
     * For the sake of easy usage and reducing possible conflicts, method does not respect any Animator list or Listener
     * for views which takes part in this animation.
     * <p/>
     * Method requires to declare some properties for views in style by default it is declared alpha=1 for old view and
     * alpha=0 for new one, like below:
     * <pre>
     *     &lt;style name="oldView"&gt;
     *         &lt;item name="android:alpha"&gt;1.0&lt;/item&gt;
     *         &lt;item name="android:scaleX"&gt;1.0&lt;/item&gt; // if not declared will look like playing only alpha animation
     *         &lt;item name="android:scaleY"&gt;1.0&lt;/item&gt; // if not declared will look like playing only alpha animation
     *     &lt;/style&gt;
     *     &lt;style name="newView"&gt;
     *         &lt;item name="android:alpha"&gt;0.0&lt;/item&gt;
     *         &lt;item name="android:scaleX"&gt;0.5&lt;/item&gt; // if not declared will look like playing only alpha animation
     *         &lt;item name="android:scaleY"&gt;0.5&lt;/item&gt; // if not declared will look like playing only alpha animation
     *         &lt;item name="android:visibility"&gt;invisible&lt;/item&gt;
     *     &lt;/style&gt;
     * </pre>
     *
     * @param fadeOut the view to fade out
     * @param fadeIn  the view to fade in
     * @return Animator
     */
    public static AnimatorSet fadeSwitch(final View fadeOut, final View fadeIn) {
        Animator alphaOut = ObjectAnimator.ofFloat(fadeOut, "alpha", 1f, 0f);
        Animator alphaIn = ObjectAnimator.ofFloat(fadeIn, "alpha", 0f, 1f);
        AnimatorSet scale = scale(fadeIn, 0.5f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        // Alpha-in and the scale-up both start after alpha-out ends, so the new view appears only
        // once the old one has fully faded.
        animatorSet.play(alphaOut).before(alphaIn).before(scale);
        alphaOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                fadeOut.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fadeOut.setVisibility(View.GONE);
            }
        });
        alphaIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                fadeIn.setVisibility(View.VISIBLE);
            }
        });
        return animatorSet;
    }

    /**
     * Push view from one of the edge of the screen. “Push in” means that view will slide in
     * from outside the screen to the original position.
     * <p/>
     * As the final position animator will take view’s translationX and translationY
     * which can be declared in style, e.g.:
     * <pre>
     *     &lt;item name="android:translationX"&gt;-100dp&lt;/item&gt;
     *     &lt;item name="android:translationY"&gt;100dp&lt;/item&gt;
     * </pre>
     *
     * @param pushedView The view to be pushed
     * @param direction  Push direction
     * @return Animator
     */
    public static Animator slideIn(final View pushedView, Direction direction) {
        // The current translation is the final resting position, so values set in a style act as
        // the slide-in target.
        float translationX = pushedView.getTranslationX();
        float translationY = pushedView.getTranslationY();
        Rect view = getViewLocation(pushedView);
        Rect screen = getRootViewLocation(pushedView);

        // Stays null if direction matches no case, and the addListener call below then throws a
        // NullPointerException; a null direction throws in the switch itself.
        Animator primaryAnim = null;

        switch (direction) {
            case LEFT:
                // Starts far enough left that the view's right edge sits at the screen's left
                // edge. For example, screen.left 0 and view.right 300 start the view at
                // translationX -300, then it moves to its own translation.
                primaryAnim = ObjectAnimator.ofFloat(pushedView, "translationX", -Math.abs(screen.left - view.right), translationX);
                break;
            case TOP:
                primaryAnim = ObjectAnimator.ofFloat(pushedView, "translationY", -Math.abs(screen.top - view.bottom), translationY);
                break;
            case RIGHT:
                // Starts far enough right that the view's left edge meets the screen's right edge.
                // For example, screen.right 1080 and view.left 200 give a start of 880.
                primaryAnim = ObjectAnimator.ofFloat(pushedView, "translationX", Math.abs(screen.right - view.left), translationX);
                break;
            case BOTTOM:
                primaryAnim = ObjectAnimator.ofFloat(pushedView, "translationY", Math.abs(screen.bottom - view.top), translationY);
                break;

        }
        primaryAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                pushedView.setVisibility(View.VISIBLE);
            }
        });


        return primaryAnim;
    }

    /**
     * Push into the screen set of views with one single animation. Additionally you can play alpha and scale animation
     * at the same time.
     * <p/>
     * As the final position of views animator will take each view’s translationX and translationY.
     * You can declare it in style, e.g.:
     * <pre>
     *      &lt;style name="binItem1"&gt;
     *         ...
     *         &lt;item name="android:translationX"&gt;-100dp&lt;/item&gt;
     *         &lt;item name="android:translationY"&gt;100dp&lt;/item&gt;
     *         &lt;item name="android:alpha"&gt;0&lt;/item&gt;
     *         ...
     *     &lt;/style&gt;
     *     &lt;style name="binItem2"&gt;
     *         ...
     *         &lt;item name="android:translationX"&gt;0dp&lt;/item&gt;
     *         &lt;item name="android:translationY"&gt;-100dp&lt;/item&gt;
     *         &lt;item name="android:alpha"&gt;0&lt;/item&gt;
     *         ...
     *     &lt;/style&gt;
     *     &lt;style name="binItem3"&gt;
     *         ...
     *         &lt;item name="android:translationX"&gt;100dp&lt;/item&gt;
     *         &lt;item name="android:translationY"&gt;100dp&lt;/item&gt;
     *         &lt;item name="android:scaleX"&gt;0.5&lt;/item&gt;
     *         &lt;item name="android:scaleY"&gt;0.5&lt;/item&gt;
     *         ...
     *     &lt;/style&gt;
     * </pre>
     *
     * @param direction      Push direction
     * @param startDelay     the length of the introduced delay between successive views that
     *                       is to say time delay between the start of the first view animation to the start of
     *                       the view in the second’s index, the start of the second to the start of the view
     *                       with third’s index.
     * @param playAlpha      Set whether animate alpha changes automatically
     * @param playScale      Set whether animate scale changes automatically
     * @param pushedViewList List of pushed views
     * @return Animator
     */
    public static Animator slideIn(Direction direction, long startDelay, boolean playAlpha, boolean playScale, View... pushedViewList) {
        // Each view's start is offset by one more startDelay. With startDelay 100 and three views,
        // they start at 0, 100 and 200 ms, all inside one parallel set.
        long delay = 0;
        List<Animator> animatorList = new ArrayList<>();
        for (View view : pushedViewList) {
            AnimatorSet oneView = new AnimatorSet();
            oneView.setStartDelay(delay);
            // play() with no with/before/after chain adds each animator on its own, so slide,
            // alpha and scale run at the same time.
            oneView.play(slideIn(view, direction));
            if (playAlpha)
                oneView.play(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));

            if (playScale)
                oneView.play(scale(view, .5f, 1f));

            animatorList.add(oneView);
            delay += startDelay;
        }
        AnimatorSet pushIn = new AnimatorSet();
        // An empty view list yields an empty set that finishes at once.
        pushIn.playTogether(animatorList);
        return pushIn;
    }

    /**
     * Push view outside the edge of the screen. “Push out” means that view will slide out
     * from the original position to outside the screen.
     * <p/>
     * To declare starter point animator will take view’s translationX and translationY
     * which can be declared in style, e.g.:
     * <pre>
     *     &lt;item name="android:translationX"&gt;-100dp&lt;/item&gt;
     *     &lt;item name="android:translationY"&gt;100dp&lt;/item&gt;
     * </pre>
     *
     * @param pushedView The view to be pushed
     * @param direction  Push direction
     * @return Animator
     */
    public static Animator slideOut(final View pushedView, Direction direction) {
        // Captured as final so the end listener can put the view back at its starting translation.
        final float translationX = pushedView.getTranslationX();
        final float translationY = pushedView.getTranslationY();
        Rect view = getViewLocation(pushedView);
        Rect screen = getRootViewLocation(pushedView);

        Animator primaryAnim = null;

        switch (direction) {
            case LEFT:
                // Moves left from the current translation by the distance between the screen's
                // left edge and the view's right edge, so the view ends just off screen.
                primaryAnim = ObjectAnimator.ofFloat(pushedView, "translationX", translationX, translationX - Math.abs(screen.left - view.right));
                break;
            case TOP:
                primaryAnim = ObjectAnimator.ofFloat(pushedView, "translationY", translationY, translationY - Math.abs(screen.top - view.bottom));
                break;
            case RIGHT:
                primaryAnim = ObjectAnimator.ofFloat(pushedView, "translationX", translationX, translationX + Math.abs(screen.right - view.left));
                break;
            case BOTTOM:
                primaryAnim = ObjectAnimator.ofFloat(pushedView, "translationY", translationY, translationY + Math.abs(screen.bottom - view.top));
                break;

        }
        primaryAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                pushedView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hidden first and then moved back, so a later slideIn or a plain show finds the
                // view at its original offset.
                pushedView.setVisibility(View.INVISIBLE);

                //reset the view to starting position
                pushedView.setTranslationX(translationX);
                pushedView.setTranslationY(translationY);
            }
        });

        return primaryAnim;
    }

    /**
     * Push out of the screen set of views with one single animation. Additionally you can play alpha and scale animation
     * at the same time
     * <p/>
     * To customise starter point of views animator will take each view’s translationX and translationY.
     * You can declare it in style, e.g.:
     * <pre>
     *      &lt;style name="binItem1"&gt;
     *         ...
     *         &lt;item name="android:translationX"&gt;-100dp&lt;/item&gt;
     *         &lt;item name="android:translationY"&gt;100dp&lt;/item&gt;
     *         &lt;item name="android:alpha"&gt;0&lt;/item&gt;
     *         ...
     *     &lt;/style&gt;
     *     &lt;style name="binItem2"&gt;
     *         ...
     *         &lt;item name="android:translationX"&gt;0dp&lt;/item&gt;
     *         &lt;item name="android:translationY"&gt;-100dp&lt;/item&gt;
     *         &lt;item name="android:alpha"&gt;0&lt;/item&gt;
     *         ...
     *     &lt;/style&gt;
     *     &lt;style name="binItem3"&gt;
     *         ...
     *         &lt;item name="android:translationX"&gt;100dp&lt;/item&gt;
     *         &lt;item name="android:translationY"&gt;100dp&lt;/item&gt;
     *         &lt;item name="android:scaleX"&gt;0.5&lt;/item&gt;
     *         &lt;item name="android:scaleY"&gt;0.5&lt;/item&gt;
     *         ...
     *     &lt;/style&gt;
     * </pre>
     *
     * @param direction      Push direction
     * @param startDelay     the length of the introduced delay between successive views that
     *                       is to say time delay between the start of the first view animation to the start of
     *                       the view in the second’s index, the start of the second to the start of the view
     *                       with third’s index.
     * @param playAlpha      Set whether animate alpha changes automatically
     * @param playScale      Set whether animate scale changes automatically
     * @param pushedViewList List of pushed views
     * @return Animator
     */
    public static Animator slideOut(Direction direction, long startDelay, boolean playAlpha, boolean playScale, View... pushedViewList) {
        long delay = 0;
        List<Animator> animatorList = new ArrayList<>();
        for (View view : pushedViewList) {
            AnimatorSet oneView = new AnimatorSet();
            oneView.setStartDelay(delay);
            oneView.play(slideOut(view, direction));
            if (playAlpha)
                oneView.play(ObjectAnimator.ofFloat(view, "alpha", 1f, 0f));

            if (playScale)
                oneView.play(scale(view, 1f, .5f));

            animatorList.add(oneView);
            delay += startDelay;
        }
        // The slide-out animators run together; the stagger comes only from each child's start
        // delay.
        AnimatorSet pushIn = new AnimatorSet();
        pushIn.playTogether(animatorList);
        return pushIn;
    }


    /**
     * Fade out the view and scale it down to 0.5. Set view visibility to INVISIBLE
     *
     * @param view the view to fade out
     * @return Animator
     */
    public static Animator fadeOut(final View view) {
        Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        Animator scale = scale(view, 1f, 0.5f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alpha).with(scale);
        // Sets INVISIBLE at the end but leaves alpha at 0 and scale at 0.5 on the view; showing it
        // again needs fadeIn or a manual reset.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.INVISIBLE);
            }
        });
        return animatorSet;
    }


    /**
     * Fade out the views and scale them down to 0.5. Set views visibility to INVISIBLE
     *
     * @param startDelay the length of the introduced delay between successive views that
     *                   is to say time delay between the start of the first view animation to the start of
     *                   the view in the second’s index, the start of the second to the start of the view
     *                   with third’s index
     * @param views      the list of views to fade out
     * @return Animator
     */
    public static Animator fadeOut(long startDelay, View... views) {
        long delay = 0;
        List<Animator> animatorList = new ArrayList<>();
        for (View view : views) {
            Animator animator = AnimatorPack.fadeOut(view);
            // The delay goes on each view's own set, not on the outer set, so the first view still
            // starts at once.
            animator.setStartDelay(delay);
            animatorList.add(animator);
            delay += startDelay;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        return animatorSet;
    }

    /**
     * Fade in the view
     * <p/>
     * Method requires declaring property for object in style, e.g:
     * <pre>
     *     &lt;item name="android:alpha"&gt;0&lt;/item&gt;
     * </pre>
     * <p/>
     * Default start scale values 0.5/0.5, but can be overwritten in style as well as additional property
     * <pre>
     *     &lt;item name="android:visibility"&gt;invisible&lt;/item&gt;
     * </pre>
     *
     * @param view the view to fade in
     * @return Animator
     */
    public static Animator fadeIn(final View view) {
        AnimatorSet animatorSet;
        // A null view gives an empty set that has no listener and finishes at once, so callers can
        // start it without checking.
        if (view == null) {
            animatorSet = new AnimatorSet();
        } else {
            Animator alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
            AnimatorSet scale = scale(view, 0.5f, 1f);

            animatorSet = new AnimatorSet();
            animatorSet.play(alpha).with(scale);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    view.setVisibility(View.VISIBLE);
                }
            });
        }
        return animatorSet;
    }


    /**
     * Application of this animation may prevent the following indicator to appear:
     * <pre>
     *     fabIN.setAlpha(1.0f);
     *     fabIN.setScaleX(1.0f);
     *     fabIN.setScaleY(1.0f);
     *     fabIN.setTranslationX(0.0f);
     *     fabIN.setTranslationY(0.0f);
     *     fabIN.setRotation(0.0f);
     *     fabIN.setRotationX(0.0f);
     *     fabIN.setRotationY(0.0f);
     *     fabIN.setPivotX(0.0f);
     *     fabIN.setPivotY(0.0f);
     * </pre>
     *
     * @param view  The view to bounce
     * @param start Set the scale value which animation should start with
     * @param end   Set the scale value which animation should end with
     * @return Animator
     */
    public static Animator bounce(View view, float start, float end) {
        Animator quickScale = scale(view, start, end);
        // Only the first half is given 200 ms; the overshooting return keeps the default duration.
        quickScale.setDuration(200L);
        // Reverses from end back to start, so the view finishes at its start scale, with the
        // overshoot going past it briefly.
        Animator bounceScale = scale(view, end, start);
        bounceScale.setInterpolator(new OvershootInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(quickScale).before(bounceScale);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setVisibility(View.VISIBLE);
            }
        });
        return animatorSet;
    }


    /**
     * Application of this animation may prevent following indicator to appear:
     * <pre>
     *     fabIN.setAlpha(1.0f);
     *     fabIN.setScaleX(1.0f);
     *     fabIN.setScaleY(1.0f);
     *     fabIN.setTranslationX(0.0f);
     *     fabIN.setTranslationY(0.0f);
     *     fabIN.setRotation(0.0f);
     *     fabIN.setRotationX(0.0f);
     *     fabIN.setRotationY(0.0f);
     *     fabIN.setPivotX(0.0f);
     *     fabIN.setPivotY(0.0f);
     * </pre>
     * <p/>
     * Create one single animation for multiple views.
     *
     * @param startDelay Delay between the starts of successive view animations
     * @param start      Set the scale value which animation should start with
     * @param end        Set the scale value which animation should end with
     * @param views      The views to bounce
     * @return Animator
     */
    public static Animator bounce(long startDelay, float start, float end, View... views) {
        long delay = 0;
        List<Animator> animatorList = new ArrayList<>();
        for (View view : views) {
            AnimatorSet oneView = new AnimatorSet();
            oneView.setStartDelay(delay);
            Animator bounce = AnimatorPack.bounce(view, start, end);
            oneView.play(bounce);

            animatorList.add(oneView);
            delay += startDelay;
        }
        AnimatorSet pushIn = new AnimatorSet();
        pushIn.playTogether(animatorList);
        return pushIn;
    }


    public enum Direction {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }
}
