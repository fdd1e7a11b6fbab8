/*
 * Shows map tile packs as a menu with one row per pack, so the user can open packs that have
 * children or download and delete the others. The list is either set by a parent instance through
 * setTilePacks or, when none was set, read from the map manager's map pack in onStart. Selecting a
 * pack with children pushes a new instance that holds those children. A map manager listener,
 * started in onStart and stopped in onStop, refreshes the rows and footer when map data changes.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.boltcommon.maps.BMapPack;
import com.ralrevio.boltcommon.maps.BMapTilePack;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

public class BMapPackFragment extends BMenuFragment {

    private static final Logger L = new Logger("BMapPackFragment");

    /**
     * if this is a "top level" map page it will be null otherwise it will be pushed down from the parent
     */

    private ReadOnlyArray<BMapTilePack> mTilePacks;

    @NonNull
    private final BMapManager.Listener mBMapManagerListener = new BMapManager.Listener() {

        @Override
        protected void onMapDataChanged() {
            // Updates are skipped while there is no home activity, so callbacks that arrive with
            // no attached home activity do nothing.
            if (getHomeActivity() != null) {
                refreshItems(false, "onMapDataChanged");
                refreshFooter("map-changed");
            }
        }
    };

    /**
     * A menu row for one tile pack; both its text and its footer choice query the pack's status
     * from the map manager each time, so the row holds no state of its own besides the pack.
     */
    protected class TilePackItem extends BMenuItem {

        @NonNull
        protected final BMapTilePack mTilePack;

        TilePackItem(@NonNull BMapTilePack tilepack) {
            mTilePack = tilepack;
        }

        @Override
        @NonNull
        protected View createView(@NonNull Context context) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.mappack_item, null);
            populateView(view);
            return view;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void populateView(@NonNull View view) {

            BoltCfg.BMapTilePackStatus status = getMapManager().getTilePackStatus(mTilePack);

            TextView textView = (TextView) view.findViewById(R.id.mpi_text);
            TextView textViewDetail = (TextView) view.findViewById(R.id.mpi_text_detail);
            TextView textViewRightDetail = (TextView) view.findViewById(R.id.mpi_text_right_detail);

            textView.setText(mTilePack.getName());

            // A pack with children is shown as a group to open, not as something to download: with
            // 3 children the detail reads "3" followed by the map_subpacks string and the right
            // side shows ">". Its download state is not shown.
            if (mTilePack.getChildren().size() > 0) {
                textViewDetail.setText(mTilePack.getChildren().size() + getString(R.string.map_subpacks));
                textViewRightDetail.setText(">");

            } else {

                // For a leaf pack, state 0 shows the size with a down arrow, 1 shows the saved
                // label and the size, 3 shows progress, 4 shows waiting, and 2 shows failed with
                // "!". Any other state falls to the default and leaves both detail views as they
                // were.
                switch (status.getState()) {
                    case 0:
                        String size = mTilePack.getReadableSize("");
                        textViewDetail.setText(size);
                        textViewRightDetail.setText("\u2193");
                        break;

                    case 1:
                        size = mTilePack.getReadableSize("");
                        textViewDetail.setText(getString(R.string.map_saved) + size);
                        textViewRightDetail.setText("");
                        break;

                    case 3:
                        // Any fractional part of the progress is dropped by the int cast before
                        // the number is appended to the downloading label.
                        String progress = "" + (int) status.getProgress();
                        textViewDetail.setText(getString(R.string.map_downloading) + progress);
                        textViewRightDetail.setText("");
                        break;

                    case 4:
                        textViewDetail.setText(R.string.map_waiting);
                        textViewRightDetail.setText("");
                        break;

                    case 2:
                        textViewDetail.setText(R.string.map_failed);
                        textViewRightDetail.setText("!");
                        break;

                    default:
                        break;
                }
            }

            // Runs for every state, so the selection colouring is always applied after the text is
            // set.
            BBaseFragment.colorView(view, isItemSelected(this));
        }

        @NonNull
        @Override
        protected BFooterView.FooterInfo getFooterInfo() {
            BoltCfg.BMapTilePackStatus status = getMapManager().getTilePackStatus(mTilePack);

            // A pack with children always offers SELECT, whatever its own status.
            if (mTilePack.getChildren().size() > 0)
                return BMenuFragment.FI_SELECT;

            // States 0 and 2 offer a download, so a failed pack can be downloaded again. States 1,
            // 3 and 4 offer delete. State 5 and any unknown state get no action.
            switch (status.getState()) {
                case 0:
                case 2:
                    return BMenuFragment.FI_DOWNLOAD;

                case 1:
                case 3:
                case 4:
                    return BMenuFragment.FI_DELETE;

                case 5:
                    return BMenuFragment.FI_NONE;

                default:
                    return BMenuFragment.FI_NONE;
            }
        }

        @Override
        protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
            switch (action) {
                case SELECT:
                    pushTilePack(mTilePack);
                    return true;
                case DOWNLOAD:
                    downloadTilePack(mTilePack);
                    return true;
                case DELETE:
                    getMapManager().deleteTilePack(mTilePack.getId());
                    return true;
                default:
                    return false;
            }
        }
    }

    private class MapPackAdapter extends BMenuAdapter {

        public MapPackAdapter(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void recreateItems() {
            // The list is rebuilt from scratch on each call. A null pack list yields a single
            // header row instead of pack rows.
            clear();

            if (mTilePacks == null) {
                add(new BMenuItemHeader("No MapPack :-("));
            } else {

                int count = mTilePacks.size();
                for (int i = 0; i < count; i++) {
                    BMapTilePack tilePack = mTilePacks.getNonNull(i);
                    add(new TilePackItem(tilePack));
                }
            }
        }
    }

    @Override
    protected BMenuFragment.BMenuAdapter createAdapter(@NonNull Context context) {
        return new MapPackAdapter(context);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is started before the pack list is read, so map changes that happen from
        // this point on trigger a refresh.
        mBMapManagerListener.start(getActivityNonNull());

        BMapPack mapPack = BMapManager.get().getMapPack();
        boolean noTilePacks = mTilePacks == null;
        boolean hasMapPack = mapPack != null;
        // The manager's list is used only when no list was set earlier, so a child page keeps the
        // children pushed by its parent. If the manager has no map pack yet, mTilePacks stays null
        // until a later onStart, because no other code in this class assigns it.
        if (noTilePacks & hasMapPack)
            mTilePacks = mapPack.getTilePacks();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here means no refresh callbacks reach the fragment after it stops.
        mBMapManagerListener.stop();
    }

    public static Fragment newInstance() {
        return new BMapPackFragment();
    }

    public void setTilePacks(@NonNull ReadOnlyArray<BMapTilePack> tilePacks) {
        mTilePacks = tilePacks;
    }

    private void pushTilePack(@NonNull BMapTilePack tilePack) {
        BMapPackFragment tilePackFragment = (BMapPackFragment) BMapPackFragment.newInstance();
        // The children are set before the push, so the new page's onStart finds mTilePacks
        // non-null and does not replace it with the manager's top-level list.
        tilePackFragment.setTilePacks(tilePack.getChildren());
        pushFragment(tilePackFragment, false);
    }


    private void downloadTilePack(@NonNull BMapTilePack tilePack) {
        BMapManager.get().downloadTilePack(tilePack.getId());
    }

    @NonNull
    protected BMapManager getMapManager() {
        return BMapManager.get();
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.MAP_PACK, 0);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected boolean isLeftFooterBack() {
        return true;
    }
}
