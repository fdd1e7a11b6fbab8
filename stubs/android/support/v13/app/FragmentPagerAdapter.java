// A plain stand-in for android.support.v13.app.FragmentPagerAdapter (support-v13, which no registry
// serves): a PagerAdapter whose pages are platform (android.app) fragments. getItem makes a page's
// fragment once; it stays in the FragmentManager under a tag of the pager and the position, attached
// while the pager holds the page and detached when the pager lets it go.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;

    /** The changes of one pager update, committed together in finishUpdate. */
    private FragmentTransaction mTransaction;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Unlike the support library, which builds the tag from getItemId(position), this stub
        // always uses the raw position.
        String tag = "pager:" + container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, tag);
        } else {
            transaction().attach(fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            // Commits without executing pending transactions, unlike the support library, which
            // makes the fragments attach at once.
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }
}
