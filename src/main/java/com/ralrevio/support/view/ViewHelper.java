/*
 * Looks up child views of one root view by resource id, caches each lookup, and offers shortcuts
 * to set text, images, visibility, checked state, tags and enabled state on them. Id-based methods
 * turn ids into views through find or findMany, so they share the mViews cache; the type-specific
 * setters throw ClassCastException carrying the found class name, or "null" when no view matched.
 * The AnimatorSet methods build a set through AnimationHelper and pass it through register, which
 * records it only when the helper was built with tracking on, so that resetAnimations can later
 * end every recorded set.
 */
package com.ralrevio.support.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;

import java.util.HashSet;
import java.util.Set;

public class ViewHelper {
    @NonNull
    private static final Logger LOG = new Logger("ViewHelper");

    /**
     * Sets returned by the animation methods, kept until resetAnimations ends and clears them;
     * null when tracking was not enabled, in which case register keeps nothing.
     */
    @Nullable
    private final Set<AnimatorSet> mAnimatorSets;

    /**
     * Root view searched by every lookup; for an Activity it is the window's decor view, so ids
     * anywhere in the window are found.
     */
    @NonNull
    private final View mView;

    /**
     * Cache from id to found view. Entries are never removed, so a view replaced in the hierarchy
     * after its first lookup keeps being returned for that id.
     */
    @NonNull
    private final SparseArray<View> mViews = new SparseArray<>();

    // =============================================================================================

    public ViewHelper(@NonNull Activity activity) {
        this.mView = activity.getWindow().getDecorView();

        // Tracking stays off with this constructor, so resetAnimations only logs an error.
        mAnimatorSets = null;
    }

    public ViewHelper(@NonNull Activity activity, boolean enableAnimation) {
        this.mView = activity.getWindow().getDecorView();

        // Passing true gives each later register call a set to add to; false behaves like the
        // one-argument constructor.
        mAnimatorSets = enableAnimation ? new HashSet<AnimatorSet>() : null;
    }

    public ViewHelper(@NonNull View view) {
        this.mView = view;

        mAnimatorSets = null;
    }

    public ViewHelper(@NonNull View view, boolean enableAnimation) {
        this.mView = view;

        mAnimatorSets = enableAnimation ? new HashSet<AnimatorSet>() : null;
    }

    // =============================================================================================

    @NonNull
    public AnimatorSet fade(float toAlpha, @NonNull @IdRes int... resIDs) {
        // Ids are resolved through the cache first, then the View overload registers the set.
        return fade(toAlpha, findMany(resIDs));
    }

    @NonNull
    public AnimatorSet fade(float toAlpha, @NonNull View... views) {
        return register(AnimationHelper.fade(toAlpha, views));
    }

    @NonNull
    public AnimatorSet fadeIn(boolean fadeIn, @NonNull @IdRes int... resIDs) {
        return register(AnimationHelper.fadeIn(fadeIn, findMany(resIDs)));
    }

    @NonNull
    public AnimatorSet fadeIn(@NonNull @IdRes int... resIDs) {
        return fadeIn(findMany(resIDs));
    }

    @NonNull
    public AnimatorSet fadeIn(@NonNull View... views) {
        return register(AnimationHelper.fadeIn(views));
    }

    @NonNull
    public AnimatorSet fadeInOutGone(boolean fadeIn, boolean fadeOut, @NonNull @IdRes int... resIDs) {
        return register(AnimationHelper.fadeInOutGone(fadeIn, fadeOut, findMany(resIDs)));
    }

    @NonNull
    public AnimatorSet fadeInOutInvisible(boolean fadeIn, boolean fadeOut, @NonNull @IdRes int... resIDs) {
        return register(AnimationHelper.fadeInOutInvisible(fadeIn, fadeOut, findMany(resIDs)));
    }

    @NonNull
    public AnimatorSet fadeOutGone(@NonNull @IdRes int... resIDs) {
        // The inner call already registers the set; registering it again adds nothing, because the
        // tracking set holds each instance once.
        return register(fadeOutGone(true, resIDs));
    }

    @NonNull
    public AnimatorSet fadeOutGone(@NonNull View... views) {
        return fadeOutGone(true, views);
    }

    @NonNull
    public AnimatorSet fadeOutGone(boolean fadeOut, @NonNull @IdRes int... resIDs) {
        return fadeOutGone(fadeOut, findMany(resIDs));
    }

    @NonNull
    public AnimatorSet fadeOutGone(boolean fadeOut, @NonNull View... views) {
        return register(AnimationHelper.fadeOutGone(fadeOut, views));
    }

    @NonNull
    public AnimatorSet fadeOutInvisible(@NonNull @IdRes int... resIDs) {
        return register(AnimationHelper.fadeOutInvisible(findMany(resIDs)));
    }

    /**
     * If not already in cache, uses the specified resID to get the View that matches and caches the result
     */
    @Nullable
    public View find(@IdRes int resId) {
        View view = mViews.get(resId);
        // A stored null reads back as null too, so an id with no match is looked up again on every
        // call instead of being served from the cache.
        if (view == null) {
            view = mView.findViewById(resId);
            mViews.put(resId, view);
        }
        return view;
    }

    /**
     * If not already in cache, uses the specified resID to get the View that matches and caches the result
     */
    @NonNull
    public <T extends View> T findNonNull(@IdRes int resId) {
        // The cast is unchecked: this returns null when find does, and a wrong T only fails with
        // ClassCastException where the caller assigns the result.
        return (T) find(resId);
    }

    @NonNull
    public Context getContext() {
        return mView.getContext();
    }

    /**
     * @throws NullPointerException if View is null
     */
    public Object getTag(int resId) {
        View view = findNonNull(resId);
        // view is null when no match exists, which makes this line throw NullPointerException.
        return view.getTag();
    }

    /**
     * @throws ClassCastException if View is null
     * @throws ClassCastException if cannot be cast into a TextView
     */
    @NonNull
    public String getText(int resId) {
        View view = find(resId);

        if (view instanceof TextView) {
            CharSequence cs = ((TextView) view).getText();
            return cs.toString();
        }

        // Also reached when no view matched, since instanceof is false for null; the message then
        // reads "Unexpected class null".
        throw new ClassCastException("Unexpected class " + getSimpleName(view));
    }

    /**
     * @return the root View
     */
    @NonNull
    public View getView() {
        return mView;
    }

    /**
     * @throws ClassCastException if View is null
     * @throws ClassCastException if cannot be cast into a CompoundButton
     */
    public boolean isChecked(int resId) {
        View view = find(resId);
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            return button.isChecked();
        }
        throw new ClassCastException("Unexpected class " + getSimpleName(view));
    }

    public boolean isGone(int resId) {
        // Throws NullPointerException when the id has no match.
        return findNonNull(resId).getVisibility() == View.GONE;
    }

    @NonNull
    public ObjectAnimator objectAnimator_ofFloat(int resId, @NonNull String propertyName, @NonNull float... values) {
        // With a single value the animator runs from the property's current value to that value;
        // the caller must start it.
        return ObjectAnimator.ofFloat(findNonNull(resId), propertyName, values);
    }

    /**
     * @throws ClassCastException if View is null
     * @throws ClassCastException if cannot be cast into a ViewGroup
     */
    public void removeAllViews(@NonNull @IdRes int... resIDs) {
        for (View view : findMany(resIDs)) {
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).removeAllViews();
            } else {
                // Groups earlier in resIDs have already been cleared when this throws; later ones
                // are left untouched.
                throw new ClassCastException("Unexpected class " + getSimpleName(view));
            }
        }
    }

    public void resetAnimations() {
        if (mAnimatorSets == null) {
            // Nothing is ended here, since without tracking no sets were recorded.
            LOG.e("resetAnimations forgot to enable animation tracking");
        } else {
            for (AnimatorSet animatorSet : mAnimatorSets) {
                // end jumps each set to its final property values and fires its end listeners.
                animatorSet.end();
            }

            // Clearing after the loop avoids changing the set while iterating it and drops
            // references to the finished sets.
            mAnimatorSets.clear();
        }
    }

    @NonNull
    public AnimatorSet scale(float newScale, @NonNull AnimationHelper.AnimationSettings animSettings,
            @NonNull @IdRes int... resIDs) {
        return register(AnimationHelper.scale(newScale, animSettings, findMany(resIDs)));
    }

    @NonNull
    public AnimatorSet scale(float newScale, @NonNull @IdRes int... resIDs) {
        // Uses a LinearInterpolator in place of caller-supplied AnimationSettings.
        return register(AnimationHelper.scale(newScale, new LinearInterpolator(), findMany(resIDs)));
    }

    public void scaleX(int resId, float newScale) {
        // This animator is started directly and never registered, so resetAnimations does not end
        // it; a view at scaleX 1 given 2 grows to twice its width.
        objectAnimator_ofFloat(resId, "scaleX", newScale).start();
    }

    public void scaleY(int resId, float newScale) {
        objectAnimator_ofFloat(resId, "scaleY", newScale).start();
    }

    public void setAlpha(float alpha, @NonNull @IdRes int... resIDs) {
        setAlpha(alpha, findMany(resIDs));
    }

    public void setBackgroundColor(int resId, int color) {
        findNonNull(resId).setBackgroundColor(color);
    }

    /**
     * @throws ClassCastException if View is null
     * @throws ClassCastException if cannot be cast into a CompoundButton
     */
    public void setChecked(int resId, boolean checked) {
        // findNonNull may return null here; the View overload then throws ClassCastException,
        // matching the documented contract.
        View view = findNonNull(resId);
        setChecked(view, checked);
    }

    /**
     * @throws ClassCastException if cannot be cast into a CompoundButton
     */
    public void setChecked(@NonNull View view, boolean checked) {
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            // Calls setChecked only when the state differs, so a matching state leaves the button
            // untouched.
            if (button.isChecked() != checked) {
                button.setChecked(checked);
            }
        } else {
            throw new ClassCastException("Unexpected class " + getSimpleName(view));
        }
    }

    /**
     * Each id must match a view; a missing one throws NullPointerException after the earlier views
     * were already disabled.
     */
    public void setDisabled(@NonNull @IdRes int... resIDs) {
        for (View view : findMany(resIDs)) {
            view.setEnabled(false);
        }
    }

    public void setEnabled(@NonNull @IdRes int... resIDs) {
        for (View view : findMany(resIDs)) {
            view.setEnabled(true);
        }
    }

    public void setGone(@NonNull @IdRes int... resIDs) {
        setGone(findMany(resIDs));
    }

    /**
     * @throws ClassCastException if View is null
     * @throws ClassCastException if cannot be cast into an ImageView
     */
    public void setImageDrawable(int resId, @NonNull Drawable drawable) {
        View view = find(resId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            throw new ClassCastException("Unexpected class " + getSimpleName(view));
        }
    }

    /**
     * @throws ClassCastException if View is null
     * @throws ClassCastException if cannot be cast into an ImageView
     */
    public void setImageResource(int resId, @DrawableRes int drawableRes) {
        View view = find(resId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(drawableRes);
        } else {
            throw new ClassCastException("Unexpected class " + getSimpleName(view));
        }
    }

    public void setInvisible(@NonNull @IdRes int... resIDs) {
        setInvisible(findMany(resIDs));
    }

    public void setOnClickListener(int resId, @Nullable View.OnClickListener l) {
        findNonNull(resId).setOnClickListener(l);
    }

    public void setProgress(int resId, Integer progress) {
        // Throws ClassCastException when the view is not a ProgressBar.
        ProgressBar progressBar = (ProgressBar) findNonNull(resId);
        // null switches the bar to indeterminate and keeps its old progress value; a number first
        // leaves indeterminate mode so the value shows, e.g. 40 fills 40 out of the bar's max.
        if (progress != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        } else {
            progressBar.setIndeterminate(true);
        }
    }

    public void setTag(int resId, Object tag) {
        View view = findNonNull(resId);
        view.setTag(tag);
    }

    /**
     * @throws ClassCastException if View is null
     * @throws ClassCastException if cannot be cast into a TextView
     */
    public void setText(@IdRes int resId, @NonNull Object text) {
        // Lookup goes through the cache; the static overload does the type check.
        setText(find(resId), text);
    }

    // =============================================================================================

    /**
     * @throws ClassCastException if View is null
     * @throws ClassCastException if cannot be cast into a TextView
     */
    public void setTextColor(int resId, @ColorInt int color) {
        View view = find(resId);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else {
            throw new ClassCastException("Unexpected class " + getSimpleName(view));
        }
    }

    /**
     * visibility is passed unchecked to View.setVisibility, so it should be VISIBLE, INVISIBLE or
     * GONE.
     */
    public void setVisibility(int visibility, @NonNull int... resIDs) {
        for (View view : findMany(resIDs)) {
            view.setVisibility(visibility);
        }
    }

    public void setVisible(@NonNull @IdRes int... resIDs) {
        setVisibility(View.VISIBLE, resIDs);
    }

    @NonNull
    public AnimatorSet shrinkIn(@NonNull @IdRes int... resIDs) {
        return register(AnimationHelper.shrinkIn(findMany(resIDs)));
    }

    @NonNull
    public AnimatorSet shrinkOutGone(@NonNull @IdRes int... resIDs) {
        return register(AnimationHelper.shrinkOutGone(findMany(resIDs)));
    }

    // =============================================================================================

    @NonNull
    private View[] findMany(@NonNull @IdRes int... resIDs) {
        // The result has one slot per id in the same order; a slot is null when its id has no
        // match, e.g. ids {a, b} with only b present give {null, viewB}.
        View[] views = new View[resIDs.length];

        for (int i = 0; i < resIDs.length; i++) {
            views[i] = find(resIDs[i]);
        }

        return views;
    }

    @NonNull
    private AnimatorSet register(@NonNull AnimatorSet animatorSet) {
        // Without tracking the set is returned untouched; with it, adding the same instance twice
        // keeps a single entry.
        if (mAnimatorSets != null) {
            mAnimatorSets.add(animatorSet);
        }
        return animatorSet;
    }

    // =============================================================================================

    private void setAlpha(float alpha, @NonNull View... views) {
        for (View view : views) {
            view.setAlpha(alpha);
        }
    }

    /**
     * Static so it can act on views held elsewhere, without a helper or its cache.
     */
    public static void setGone(@NonNull View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    public static void setInvisible(@NonNull View... views) {
        for (View view : views) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @throws ClassCastException if View is null
     * @throws ClassCastException if cannot be cast into a TextView
     */
    public static void setText(@Nullable View view, @NonNull Object text) {
        if (view instanceof TextView) {
            // The view's context is handed to ToString.fromStrOrId together with text, and its
            // result becomes the displayed text.
            Context context = view.getContext();
            ((TextView) view).setText(ToString.fromStrOrId(context, text));
        } else {
            throw new ClassCastException("Unexpected class " + getSimpleName(view));
        }
    }

    public static void setVisible(@NonNull View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    private static String getSimpleName(@Nullable View view) {
        // Used only for exception messages, so a missing view reports "null" instead of failing
        // again.
        return view == null ? "null" : view.getClass().getSimpleName();
    }
}
