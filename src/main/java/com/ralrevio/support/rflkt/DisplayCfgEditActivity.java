/*
 * Hosts a four-tab editor for one display configuration, loaded by id from a DisplayCfgDataStore
 * built for the type named in the launch intent. onCreate reads the two extras that launch writes,
 * loads the configuration, links a ViewPager to action bar tabs so that selecting either moves the
 * other, and decodes the type's button background image. The tab fragments read the configuration,
 * store, type and image through the public getters, which return null until onCreate has set them.
 * Activity results with request codes 234/235 go to the popups fragment and those with 455/543 go
 * to the pages fragment.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdActivity;
import com.ralrevio.support.view.StdActionBarUtils;
import com.ralrevio.support.view.ThemeHelper;
import com.ralrevio.support.view.UserRequest;

import java.util.Collection;
import java.util.List;

public class DisplayCfgEditActivity extends StdActivity {

	private final static Logger L = new Logger("DisplayCfgEditActivity");

	/**
	 * Parsed from the type extra in onCreate; it picks the data store, the button image and, in
	 * the buttons tab, the button layout.
	 */
	private DisplayCfgType mDisplayCfgType;

	/**
	 * Built in onCreate for mDisplayCfgType; loading goes through it, and so do saves here and in
	 * the buttons tab.
	 */
	private DisplayCfgDataStore mDataStore;

	/**
	 * The one configuration object that every tab edits in place, so a fragment's edits are
	 * already present when saveDisplayConfiguration persists it.
	 */
	private DisplayConfiguration mDisplayConfiguration;

	/**
	 * Decoded in onCreate from the raw resource for the type and shown by the buttons tab.
	 */
	private Bitmap mButtonImage;

	// Start: constants
	private static final String EXTRA_CONFIGURATION_TYPE = "DisplayConfigurationType";
	/**
	 * launch writes these keys and onCreate reads them, so the two must stay the same.
	 */
	private static final String EXTRA_CONFIGURATION_ID = "configurationId";
	// End: constants

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Used only to resolve tab title strings.
		 */
		@NonNull
		final Context mContext;

		/**
		 * Set when getItem creates positions 0 and 1. After the activity is recreated the pager
		 * reuses the restored fragments and getItem does not run, so the getters then take them from
		 * instantiateItem, which hands back a position's existing fragment. onActivityResult
		 * forwards results through these references.
		 */
		DisplayCfgEditFragmentPages mPagesFragment;
		DisplayCfgEditFragmentPopups mPopupsFragment;

		MyFragmentPagerAdapter(@NonNull Context context, FragmentManager fm) {
			super(fm);
			mContext = context;
		}

		@Override
		@Nullable
		public CharSequence getPageTitle(int position) {
			// Positions 0 to 3 match the fragments getItem creates; any other position has no
			// title and returns null.
			switch (position) {
			case 0:
				return mContext.getString(R.string.display_cfg_edit_pages_title);
			case 1:
				return mContext.getString(R.string.display_cfg_edit_popups_title);
			case 2:
				return mContext.getString(R.string.display_cfg_edit_buttons_title);
			case 3:
				return mContext.getString(R.string.display_cfg_edit_settings_title);
			default:
				return null;
			}
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				mPagesFragment = new DisplayCfgEditFragmentPages();
				return mPagesFragment;
			case 1:
				mPopupsFragment = new DisplayCfgEditFragmentPopups();
				return mPopupsFragment;
			case 2:
				return new DisplayCfgEditFragmentButtons();
			case 3:
				return new DisplayCfgEditFragmentSettings();
			default:
				// getCount is 4, so the pager never asks for another position.
				throw new AssertionError("Unexpected enum constant " + position);
			}
		}

		@Override
		public int getCount() {
			// Must agree with the cases in getPageTitle and getItem; onCreate also adds one action
			// bar tab per counted page.
			return 4;
		}

		@Nullable
		DisplayCfgEditFragmentPages getPagesFragment() {
			// mViewPager is the activity's field, so this getter only works after onCreate has
			// assigned it.
			if (mPagesFragment == null)
				mPagesFragment = (DisplayCfgEditFragmentPages) instantiateItem(mViewPager, 0);
			return mPagesFragment;
		}

		@Nullable
		DisplayCfgEditFragmentPopups getPopupsFragment() {
			if (mPopupsFragment == null)
				mPopupsFragment = (DisplayCfgEditFragmentPopups) instantiateItem(mViewPager, 1);
			return mPopupsFragment;
		}

	}

	private MyFragmentPagerAdapter mFragmentPagerAdapter;

	private ViewPager mViewPager;

	@Nullable
	public Bitmap getButtonImage() {
		return mButtonImage;
	}

	@Nullable
	public DisplayConfiguration getDisplayConfiguration() {
		return mDisplayConfiguration;
	}

	@Nullable
	public DisplayCfgDataStore getDisplayConfigurationDataStore() {
		return mDataStore;
	}

	@Nullable
	public DisplayCfgType getDisplayConfigurationType() {
		return mDisplayCfgType;
	}

	/**
	 * Back and Up both go through checkedFinish, so leaving with no visible pages asks for
	 * confirmation first.
	 */
	@Override
	public void onBackPressed() {
		checkedFinish();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		final int itemId = item.getItemId();

		switch (itemId) {
		case android.R.id.home:
			checkedFinish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Writes each visible page's number into its page-number string elements, marks them constant
	 * and clears that page's bitmap, then persists the whole configuration. Pages are counted by
	 * their index in getVisiblePages, so with three visible pages the second one gets "2 of 3".
	 */
	public void saveDisplayConfiguration() {
		L.i("saveDisplayConfiguration");

		// Null until onCreate has loaded a configuration; nothing is saved then.
		if (mDisplayConfiguration == null)
			return;

		final List<DisplayPage> pages = mDisplayConfiguration.getVisiblePages();

		final int size = pages.size();

		for (int i = 0; i < size; ++i) {
			final DisplayPage page = pages.get(i);

			final Collection<DisplayElement> elements = page.findElementsWithUpdateKey("PageNo.value");

			L.i("saveDisplayConfiguration", elements.size(), "page number elements found");

			for (DisplayElement element : elements) {
				if (element instanceof DisplayElementString) {
					DisplayElementString stringElement = (DisplayElementString) element;

					stringElement.setValue((i + 1) + " of " + size);
					stringElement.setConstant(true);
					// Only pages that hold a page-number string element get their bitmap cleared.
					page.setBitmap(null);
				}
			}
		}

		// mDataStore is set in onCreate just before the configuration is loaded, so it is non-null
		// whenever this line is reached.
		mDataStore.saveConfiguration(mDisplayConfiguration);
	}

	/**
	 * finish runs only from the confirmation callback when no page is visible, so dismissing the
	 * dialog any other way keeps the editor open. mDisplayConfiguration must already be loaded.
	 */
	private void checkedFinish() {
		if (mDisplayConfiguration.getVisiblePages().isEmpty()) {
			UserRequest.confirm(DisplayCfgEditActivity.this, 0, R.string.display_cfg_no_pages_title, R.string.display_cfg_no_pages_desc, R.string.display_cfg_ok, R.string.display_cfg_cancel,
					new UserRequest.ConfirmationListener() {

						@Override
						public void onConfirmation() {
							finish();
						}

					});

		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When getActivityNotFinished returns null, the result is dropped and the activity closes.
		if (getActivityNotFinished() == null) {
			L.e("onActivityResult no activity");
			finish();
			return;
		}

		L.d("onActivityResult", requestCode, resultCode);

		// Each getter falls back to instantiateItem when its reference is null, so results still
		// reach the restored fragment after the activity has been recreated.
		switch (requestCode) {
		case 234:
		case 235:
			mFragmentPagerAdapter.getPopupsFragment().onActivityResult(requestCode, resultCode, data);
			break;
		case 455:
		case 543:
			mFragmentPagerAdapter.getPagesFragment().onActivityResult(requestCode, resultCode, data);
			break;
		// Unknown request codes are logged and ignored.
		default:
			L.e("onActivityResult unexpected requestCode", requestCode);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.d("onCreate");

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Each failure path here and below finishes and returns before the later fields are set,
		// so the getters can still return null afterwards.
		if (intent == null) {
			L.e("onCreate intent is null");
			finish();
			return;
		}

		// The theme is applied before setContentView so that the inflated layout uses it.
		ThemeHelper.setTheme(this);
		setContentView(R.layout.display_cfg_edit_activity);

		StdActionBarUtils.setDisplayHomeAsUpEnabled(this, true);

		String displayConfigurationType = intent.getStringExtra(EXTRA_CONFIGURATION_TYPE);
		String configurationId = intent.getStringExtra(EXTRA_CONFIGURATION_ID);

		if (displayConfigurationType == null || configurationId == null) {
			L.e("onCreate type or configurationId is null");
			finish();
			return;
		}

		// Enum.valueOf throws IllegalArgumentException when the extra is not exactly a constant
		// name of DisplayCfgType.
		mDisplayCfgType = Enum.valueOf(DisplayCfgType.class, displayConfigurationType);
		mDataStore = new DisplayCfgDataStore(mDisplayCfgType, this);
		mDisplayConfiguration = mDataStore.getConfiguration(configurationId);
		// A missing id or failed load shows a toast and closes the editor instead of opening an
		// empty one.
		if (mDisplayConfiguration == null) {
			toastLong("Failed to retrieve display configuration for editing");
			finish();
			return;
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			L.e("onCreate actionBar is null");
			finish();
			return;
		}

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		final FragmentManager fm = getFragmentManager();
		if (fm == null) {
			L.e("onCreate fragmentManager is null");
			finish();
			return;
		}

		mFragmentPagerAdapter = new MyFragmentPagerAdapter(this, fm);
		mViewPager = (ViewPager) findViewById(R.id.dcea_viewpager);
		mViewPager.setAdapter(mFragmentPagerAdapter);
		// Pager to tab: swiping selects the matching action bar tab.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tab to pager: one tab per pager page, and each tab's listener moves the pager to that
		// tab's position, so the two stay in step.
		final int count = mFragmentPagerAdapter.getCount();
		for (int i = 0; i < count; ++i) {
			ActionBar.Tab tab = actionBar.newTab();
			if (tab != null) {
				tab.setText(mFragmentPagerAdapter.getPageTitle(i));
				tab.setTabListener(new ActionBar.TabListener() {
					@Override
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						if (tab != null)
							mViewPager.setCurrentItem(tab.getPosition());
					}

					@Override
					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					}

					@Override
					public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
					}
				});

				actionBar.addTab(tab);
			}
		}

		setTitle(mDisplayConfiguration.getName());

		final Resources resources = getResources();
		if (resources == null) {
			L.e("onCreate resources is null");
			finish();
			return;
		}

		// Each supported type has its own raw image; any other type throws, so a new
		// DisplayCfgType constant needs a case here and in the buttons tab.
		switch (mDisplayCfgType) {
		case ECHO:
			mButtonImage = BitmapFactory.decodeStream(resources.openRawResource(R.raw.echo_background_buttons));
			break;
		case RFLKT:
			mButtonImage = BitmapFactory.decodeStream(resources.openRawResource(R.raw.rflkt_background_buttons));
			break;
		case TIMEX:
			mButtonImage = BitmapFactory.decodeStream(resources.openRawResource(R.raw.timex_background_buttons));
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + mDisplayCfgType);
		}
	}

	/**
	 * Start this activity.
	 * 
	 * @param activity
	 * @param type
	 * @param configurationId
	 */
	public static void launch(@NonNull Activity activity, @NonNull DisplayCfgType type, @NonNull String configurationId) {
		L.d("launch", type, configurationId);

		final Intent intent = new Intent(activity, DisplayCfgEditActivity.class);

		// onCreate parses this string back with Enum.valueOf, which works only when toString
		// yields the constant name.
		intent.putExtra(EXTRA_CONFIGURATION_TYPE, type.toString());
		intent.putExtra(EXTRA_CONFIGURATION_ID, configurationId);
		activity.startActivity(intent);
	}

}
