/*
 * Hosts one fragment in a single container view and swaps further fragments into that same
 * container. On a fresh start onCreate asks the subclass for the first fragment and adds it; after
 * a restore it adds nothing, because the fragment manager recreates the fragments. Later screens
 * go through addFragmentInFromRight, which replaces whatever the container holds, and popFragment
 * unwinds the back stack by the tag given there, so both calls must use the same tag string.
 */
package com.ralrevio.support.managers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

/**
 * StdActivity showing one fragment from {@link #createFragment()} in its content container.
 * Further fragments can be pushed on top with {@link #addFragmentInFromRight(Fragment, String, boolean)}.
 */
public abstract class StdFragmentActivity extends StdActivity {

    private static final Logger L = new Logger("StdFragmentActivity");

    /**
     * Called in onCreate when there is no saved state. Null means no fragment is shown.
     */
    @Nullable
    protected abstract Fragment createFragment();

    /**
     * The id of the view the fragments are placed in.
     */
    protected int getFragmentContainerId() {
        // Defaults to the activity's root content view, so fragments fill the whole window; an
        // override must return the same id every time, because the add in onCreate and every later
        // replace both target it.
        return android.R.id.content;
    }

    /**
     * Places the fragment on top of the current one, with the open transition.
     *
     * @param tag            the fragment tag, also the back stack name used by {@link #popFragment(String)}
     * @param addToBackStack true to return to the current fragment on back
     */
    protected void addFragmentInFromRight(@NonNull Fragment fragment, @NonNull String tag, boolean addToBackStack) {
        L.v("addFragmentInFromRight", tag, addToBackStack);
        FragmentTransaction ft = getFragmentManagerNonNull().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace removes the fragment now in the container; when addToBackStack is false that
        // fragment is discarded and back cannot bring it back.
        ft.replace(getFragmentContainerId(), fragment, tag);
        if (addToBackStack) {
            // The back stack entry is named with the tag, which is the name popFragment later
            // matches.
            ft.addToBackStack(tag);
        }
        // commit only schedules the transaction; the new fragment is attached later on the main
        // thread, not by the time this method returns.
        ft.commit();
    }

    /**
     * Pops the back stack down to and including the entry added with this tag.
     */
    protected void popFragment(@NonNull String tag) {
        L.v("popFragment", tag);
        // INCLUSIVE also removes the named entry itself, so the screen returns to the fragment
        // that was showing before addFragmentInFromRight was called with this tag.
        getFragmentManagerNonNull().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        // With saved state the fragment manager restores the fragments itself.
        if (bundle == null) {
            Fragment fragment = createFragment();
            if (fragment != null) {
                // add is used rather than replace because the container is empty on a fresh start,
                // and the transaction stays off the back stack, so this fragment remains the
                // bottom screen.
                getFragmentManagerNonNull().beginTransaction()
                        .add(getFragmentContainerId(), fragment)
                        .commit();
            } else {
                L.e("onCreate no fragment");
            }
        }
    }
}
