/*
 * Animates groups of views by starting Android property animations: alpha fades, X/Y scale
 * changes, and a two-phase sequence that animates to one value, runs a callback, then animates
 * back. Each helper builds one ObjectAnimator per view (two for scaling, X and Y), plays them
 * together in one AnimatorSet, starts it at once and returns it so the caller can cancel it or add
 * listeners. Visibility brackets the motion: fade-in and shrink-in set VISIBLE before starting,
 * while fade-out and shrink-out apply GONE or INVISIBLE from an end listener. A duration of -1
 * keeps the AnimatorSet's default duration.
 */
package com.ralrevio.support.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

public class AnimationHelper {

    /**
     * Listener with empty bodies for all four callbacks, so the anonymous listeners below only
     * need to override onAnimationEnd.
     */
    public static class AnimListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }
        @Override
        public void onAnimationEnd(Animator animation) {
        }
        @Override
        public void onAnimationCancel(Animator animation) {
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Bundle of options for scale(float, AnimationSettings, View...); each setter returns this, so
     * calls chain, e.g. new
     * AnimationSettings().setDuration(200).setPostAnimationVisibility(View.GONE). That scale
     * method reads the public fields directly, and a null field means that option is not applied.
     */
    public static class AnimationSettings {

        /**
         * Null leaves the AnimatorSet's default duration in place.
         */
        @Nullable
        public Integer duration;

        /**
         * Run from an end listener that is added before the visibility listener, so it runs before
         * postAnimationVisibility is applied.
         */
        public Runnable runAtEnd;

        public TimeInterpolator interpolator;

        /**
         * @see android.view.View#setVisibility(int)
         */
        public Integer postAnimationVisibility;

        @Nullable
        public Integer getDuration() {
            return duration;
        }

        public AnimationSettings setDuration(@Nullable Integer duration) {
            this.duration = duration;
            return this;
        }

        @Nullable
        public Runnable getRunAtEnd() {
            return runAtEnd;
        }

        public AnimationSettings setRunAtEnd(Runnable runAtEnd) {
            this.runAtEnd = runAtEnd;
            return this;
        }

        @Nullable
        public TimeInterpolator getInterpolator() {
            return interpolator;
        }

        public AnimationSettings setInterpolator(TimeInterpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        @Nullable
        public Integer getPostAnimationVisibility() {
            return postAnimationVisibility;
        }

        public AnimationSettings setPostAnimationVisibility(Integer postAnimationVisibility) {
            this.postAnimationVisibility = postAnimationVisibility;
            return this;
        }
    }

    /**
     * Fade out, run the runnable, then fade back in to full alpha (alpha = 1.0f)
     */
    @NonNull
    public static AnimatorSet flash(Runnable runInBetween, @NonNull View... views) {
        // Same sequence as fadeOutIn, but runInBetween may be null. Each view's alpha goes from
        // its current value to 0, then back to 1.
        return animRunAnim(runInBetween, "alpha", 0f, 1f, views);
    }

    @NonNull
    public static AnimatorSet fadeOutIn(@NonNull Runnable runInBetween, @NonNull View... views) {
        return animRunAnim(runInBetween, "alpha", 0f, 1f, views);
    }

    @NonNull
    public static AnimatorSet spinX(Runnable runInBetween, @NonNull View... views) {
        // Squeezes each view's scaleX to 0 and back to 1, giving a horizontal flip; runInBetween
        // runs while the views are at zero width.
        return animRunAnim(runInBetween, "scaleX", 0f, 1f, views);
    }

    /**
     * Phase one animates property from each view's current value to a1. Its end listener runs
     * runInBetween and then builds and starts phase two, which goes to a2. The property is given
     * by name, so each view must have a matching float setter such as setAlpha or setScaleX.
     */
    @NonNull
    private static AnimatorSet animRunAnim(@Nullable final Runnable runInBetween, @NonNull final String property, final float a1, final float a2, @NonNull final View... views) {
        final Animator[] animators1 = new Animator[views.length];
        for (int ii = 0; ii < views.length; ii++) {
            animators1[ii] = ObjectAnimator.ofFloat(views[ii], property, a1);
        }
        final AnimatorSet animator1 = new AnimatorSet();
        animator1.playTogether(animators1);
        // Android also calls onAnimationEnd after a cancel, so cancelling phase one still runs
        // runInBetween and starts phase two.
        animator1.addListener(new AnimListener() {
            @Override
            public void onAnimationEnd(Animator animationA) {
                if (runInBetween != null) {
                    runInBetween.run();
                }

                // Phase two is built only when phase one ends, so it starts from whatever value
                // the property has at that moment.
                final Animator[] animators2 = new Animator[views.length];
                for (int ii = 0; ii < views.length; ii++) {
                    animators2[ii] = ObjectAnimator.ofFloat(views[ii], property, a2);
                }
                final AnimatorSet animator2 = new AnimatorSet();
                animator2.playTogether(animators2);
                animator2.start();
            }
        });
        animator1.start();
        // Only phase one is returned; phase two is not reachable through this value.
        return animator1;
    }

    @NonNull
    public static AnimatorSet fadeOutGone(@NonNull View... views) {
        return fadeOutGone(true, views);
    }

    @NonNull
    public static AnimatorSet fadeOutGone(boolean animate, @NonNull View... views) {
        // When animate is false, duration 0 makes the fade take no visible time, yet GONE is still
        // applied by the end listener.
        final int duration = animate ? -1 : 0;
        return fade(0f, Integer.valueOf(View.GONE), duration, views);
    }

    @NonNull
    public static AnimatorSet fadeOutInvisible(@NonNull View... views) {
        return fadeOutInvisible(true, views);
    }

    @NonNull
    public static AnimatorSet fadeOutInvisible(boolean animate, @NonNull View... views) {
        final int duration = animate ? -1 : 0;
        return fade(0f, Integer.valueOf(View.INVISIBLE), duration, views);
    }

    @NonNull
    public static AnimatorSet fadeIn(@NonNull View... views) {
        return fadeIn(true, views);
    }

    @NonNull
    public static AnimatorSet fadeIn(boolean animate, @NonNull View... views) {
        // Views are made VISIBLE first; otherwise a GONE or INVISIBLE view would not show its
        // alpha rising.
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }

        final int duration = animate ? -1 : 0;
        return fade(1f, Integer.valueOf(View.VISIBLE), duration, views);
    }

    @NonNull
    public static AnimatorSet fadeInOutGone(boolean on, boolean animate, @NonNull View... views) {
        if (on) {
            return fadeIn(animate, views);
        } else {
            return fadeOutGone(animate, views);
        }
    }

    @NonNull
    public static AnimatorSet fadeInOutInvisible(boolean on, boolean animate, @NonNull View... views) {
        if (on) {
            return fadeIn(animate, views);
        } else {
            return fadeOutInvisible(animate, views);
        }
    }

    @NonNull
    public static AnimatorSet fade(float toAlpha, @NonNull View... views) {
        return fade(toAlpha, null, -1, views);
    }

    @NonNull
    public static AnimatorSet fade(final float toAlpha, @Nullable final Integer postAnimationVisibility, final int duration, @NonNull final View... views) {
        final Animator[] animators = new Animator[views.length];
        for (int ii = 0; ii < views.length; ii++) {
            // Alpha animates from each view's current alpha, so a view already at toAlpha shows no
            // change.
            animators[ii] = ObjectAnimator.ofFloat(views[ii], View.ALPHA, toAlpha);
        }
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        // Negative durations such as -1 keep the default; 0 makes the change take no visible time.
        if (duration >= 0) {
            animatorSet.setDuration(duration);
        }
        if (postAnimationVisibility != null) {
            // The visibility is set only after the whole set ends, so a view stays laid out while
            // it fades.
            animatorSet.addListener(new AnimListener() {
                public void onAnimationEnd(Animator animator) {
                    for (View view : views) {
                        view.setVisibility(postAnimationVisibility);
                    }
                }
            });
        }
        animatorSet.start();
        return animatorSet;
    }

    @NonNull
    public static AnimatorSet shrinkOutGone(@NonNull View... views) {
        return scale(0f, Integer.valueOf(View.GONE), -1, views);
    }

    @NonNull
    public static AnimatorSet shrinkIn(@NonNull View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }

        return scale(1f, null, -1, views);
    }

    @NonNull
    public static AnimatorSet scale(float toScale, @NonNull final AnimationSettings settings, @NonNull final View... views) {
        // Two slots per view: with 3 views the array holds 6 animators, X at even indexes and Y at
        // the odd index after it.
        final Animator[] animators = new Animator[views.length * 2];
        int aNum = 0;
        for (View view : views) {
            final ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, View.SCALE_X, toScale);
            final ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, View.SCALE_Y, toScale);
            animators[aNum++] = animatorX;
            animators[aNum++] = animatorY;
        }
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        if (settings.duration != null) {
            animatorSet.setDuration(settings.duration.intValue());
        }
        if (settings.runAtEnd != null) {
            animatorSet.addListener(new AnimListener() {
                public void onAnimationEnd(Animator animator) {
                    settings.runAtEnd.run();
                }
            });
        }
        if (settings.postAnimationVisibility != null) {
            animatorSet.addListener(new AnimListener() {
                public void onAnimationEnd(Animator animator) {
                    for (View view : views) {
                        view.setVisibility(settings.postAnimationVisibility);
                    }
                }
            });
        }
        animatorSet.start();
        return animatorSet;
    }

    @NonNull
    public static AnimatorSet scale(float toScale, @Nullable final Integer postAnimationVisibility, int duration, @NonNull final View... views) {
        final Animator[] animators = new Animator[views.length * 2];
        int aNum = 0;
        for (View view : views) {
            final ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, View.SCALE_X, toScale);
            final ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, View.SCALE_Y, toScale);
            animators[aNum++] = animatorX;
            animators[aNum++] = animatorY;
        }
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        // Only -1 means keep the default duration; any other value goes to setDuration.
        if (duration != -1) {
            animatorSet.setDuration(duration);
        }
        animatorSet.addListener(new AnimListener() {
            public void onAnimationEnd(Animator animator) {
            }
        });
        if (postAnimationVisibility != null) {
            animatorSet.addListener(new AnimListener() {
                public void onAnimationEnd(Animator animator) {
                    for (View view : views) {
                        view.setVisibility(postAnimationVisibility);
                    }
                }
            });
        }
        animatorSet.start();
        return animatorSet;
    }

    @NonNull
    public static AnimatorSet scale(float toScale, @Nullable TimeInterpolator interpolator, @NonNull final View... views) {
        final Animator[] animators = new Animator[views.length * 2];
        int aNum = 0;
        for (final View view : views) {
            // Set before scaling so views hidden by an earlier shrinkOutGone reappear as they
            // grow.
            view.setVisibility(View.VISIBLE);

            animators[aNum++] = ObjectAnimator.ofFloat(view, View.SCALE_X, toScale);
            animators[aNum++] = ObjectAnimator.ofFloat(view, View.SCALE_Y, toScale);
        }
        final AnimatorSet animatorSet = new AnimatorSet();
        // A non-null interpolator animates over the default duration; with null, duration 0 makes
        // the scale jump straight to toScale.
        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
        } else {
            animatorSet.setDuration(0);
        }
        animatorSet.playTogether(animators);
        animatorSet.start();
        return animatorSet;
    }

    public static void scaleIn(@Nullable TimeInterpolator interpolator, @NonNull View... views) {
        scale(1f, interpolator, views);
    }

    /**
     * Apply brief bounce to a view
     */
    public static void scaleInBounce(boolean animate, @NonNull View... views) {
        // BounceInterpolator makes the scale overshoot its end value and settle back, from the
        // current scale up to 1.
        if (animate) {
            scaleIn(new BounceInterpolator(), views);
        } else {
            scaleIn(null, views);
        }
    }

    /**
     * Change the text of a text view, using fadeout/in effect
     *
     * @return animation set
     */
    @Nullable
    public static AnimatorSet setText(@NonNull final TextView textView, @NonNull final CharSequence csq, boolean animate) {
        if (animate) {
            final CharSequence text = textView.getText();
            // Nothing to animate when the current text, with null read as "", already equals the
            // new text compared as a String; null tells the caller no animation started.
            if ((text != null ? text : "").equals(csq.toString())) {
                return null;
            }

            return fadeOutIn(new Runnable() {
                @Override
                public void run() {
                    textView.setText(csq);
                }
            }, textView);

        } else {
            // Without animation the text is set at once and no AnimatorSet exists, hence null.
            textView.setText(csq);
            return null;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // ALTERNATIVE ANIMATIONS
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Visual swap one view alpha for another
     */
    public static void swapAlpha(View one, View two) {
        // Both fades run together over the default duration; visibility is unchanged, so view one
        // stays VISIBLE at alpha 0.
        final Animator oneFadeOut = ObjectAnimator.ofFloat(one, View.ALPHA.getName(), 0f);
        final Animator twoFadeIn = ObjectAnimator.ofFloat(two, View.ALPHA.getName(), 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(oneFadeOut, twoFadeIn);
        animatorSet.start();
    }

}
