/*
 * Builds a maps debug menu: a heading toggle, the device IP, used and free space for the maps
 * folder, cache and saved-map deletion, a list of saved maps, and entries for downloading maps. It
 * reuses the map pack fragment's screen but supplies its own adapter, and recreateItems rebuilds
 * the whole list each time. Items read their values lazily through getLeft and getRight and act on
 * footer DELETE or SELECT. The Packs entry pushes a new BMapPackFragment seeded with the current
 * map pack's tile packs.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.Formatter;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.maps.BMapPack;
import com.ralrevio.boltcommon.maps.BMapTilePack;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

import java.io.File;
import java.util.List;

public class BMapMenuFragment extends BMapPackFragment {

    private static final Logger L = new Logger("BMapMenuFragment");

    public static Fragment newInstance() {
        return new BMapMenuFragment();
    }

    public BMapMenuFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        return new MapMenuAdapter(context);
    }

    private void pushDownloadMapsFragment() {
        // The pushed screen is filled from the loaded map pack; with no pack, only an error is
        // logged and nothing is pushed.
        BMapPackFragment f = (BMapPackFragment) BMapPackFragment.newInstance();
        BMapPack mapPack = BMapManager.get().getMapPack();
        if (mapPack != null) {
            f.setTilePacks(mapPack.getTilePacks());
            pushFragment(f);
        } else {
            L.e("pushDownloadMapsFragment mapPack null");
        }
    }

    private class MapMenuAdapter extends BMenuAdapter {

        public MapMenuAdapter(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void recreateItems() {
            // Clearing first keeps repeated refreshes from duplicating items.
            clear();

            add(new BMenuItemHeader("Maps Debug Menu"));

            add(new TrackHeadingItem());

            add(new BMenuItemLR("IP", "") {
                @Override
                protected Object getRight() {
                    BWifiManager wifiManager = BWifiManager.get();
                    // The address comes back from the wifi manager as an int and is formatted as a
                    // dotted string each time the row is drawn.
                    return Formatter.formatIpAddress(wifiManager.getCurrentIPAddress());
                }
            });

            add(new BMenuItemLR("Used", "") {
                @Override
                protected Object getRight() {
                    File folder = BFileManager.get().getMapsFolder();
                    // With no maps folder, Used shows the readable form of zero bytes.
                    if (folder != null) {
                        return FileHelper.getReadableFileSize(folder);
                    } else {
                        return FileHelper.getReadableSize(0L);
                    }
                }
            });

            add(new BMenuItemLR("Free", "") {
                @Override
                protected Object getRight() {
                    File folder = BFileManager.get().getMapsFolder();
                    // getUsableSpace gives the bytes available on the maps folder's volume, or 0
                    // with no folder.
                    long free = folder != null ? folder.getUsableSpace() : 0L;
                    return FileHelper.getReadableSize(free);
                }
            });

            add(new BMenuItemLR("Delete Cache", "") {

                @Override
                protected @NonNull BFooterView.FooterInfo getFooterInfo() {
                    return FI_DELETE;
                }

                @Override
                protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                    switch (action) {
                        case DELETE:
                            // Purging the cache does not refresh the list, unlike the saved-map
                            // deletes below.
                            getMapManager().purgeAllMapCache();
                            return true;
                    }
                    return super.onFooterAction(action);
                }
            });

            add(new BMenuItemLR(R.string.Delete_Saved_Maps, "") {

                @Override
                protected @NonNull BFooterView.FooterInfo getFooterInfo() {
                    return FI_DELETE;
                }

                @Override
                protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                    switch (action) {
                        case DELETE:
                            getMapManager().deleteAllMapTiles();
                            // Rebuilds the list so the deleted maps no longer appear.
                            refreshItems(true, "delMaps");
                            return true;
                    }
                    return super.onFooterAction(action);
                }
            });

            List<BMapTilePack> installedTilePacks = getMapManager().getInstalledTilePacks();
            File[] userMapFiles = getMapManager().getUserMapFiles();

            add(new BMenuItemHeader("Saved Maps"));
            // Counts Around Me when it is listed here, plus installed packs and user map files; a
            // total of zero shows a placeholder row.
            int maps = 0;

            BMapTilePack aroundMe = getMapManager().getAroundMeTilePack();
            BoltCfg.BMapTilePackStatus aroundMeStatus = null;

            if (aroundMe != null) {
                aroundMeStatus = getMapManager().getTilePackStatus(aroundMe);

                // Around Me is listed under Saved Maps only when its status state is 1; any other
                // state lists it under Download Maps instead.
                if (aroundMeStatus.getState() == 1) {
                    ++maps;
                    add(new TilePackItem(aroundMe));
                }
            }

            for (BMapTilePack m : installedTilePacks) {
                ++maps;
                add(new TilePackItem(m));
            }

            for (final File m : userMapFiles) {
                ++maps;

                add(new BMenuItemLR("", "") {

                    @Override
                    protected Object getLeft() {
                        return m.getName();
                    }

                    @Override
                    protected @NonNull BFooterView.FooterInfo getFooterInfo() {
                        return FI_DELETE;
                    }

                    @Override
                    protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                        switch (action) {
                            case DELETE:
                                getMapManager().deleteMapFile(m);
                                // The selection is moved on before the list is rebuilt without
                                // this file.
                                selectNext();
                                refreshItems(true, "mapDel");
                                return true;
                        }
                        return super.onFooterAction(action);
                    }
                });
            }

            if (maps == 0) {
                add(new BMenuItemLR("No Saved Maps", ""));
            }

            add(new BMenuItemHeader("Download Maps"));

            // The status is null only when there was no Around Me pack, which is shown as No GPS.
            if (aroundMeStatus == null) {
                add(new BMenuItemLR("Around Me", "No GPS"));
            } else {
                if (aroundMeStatus.getState() != 1) {
                    add(new TilePackItem(getMapManager().getAroundMeTilePack()) {
                    });
                }
            }

            add(new BMenuItemLR("Packs", ">") {

                @Override
                protected Object getRight() {
                    BMapPack mapPack = getMapManager().getMapPack();
                    // Until a map pack is loaded, the row shows Downloading.. when WiFi is
                    // connected and No WiFi otherwise.
                    if (mapPack == null) {
                        BWifiManager wifiMgr = BWifiManager.get();
                        return wifiMgr.isConnected() ? "Downloading.." : "No WiFi";
                    } else {
                        return ">";
                    }
                }

                @Override
                protected @NonNull BFooterView.FooterInfo getFooterInfo() {
                    // Only the middle footer button is offered, as SELECT.
                    return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.SELECT, BFooterView.FooterAction.NONE);
                }

                @Override
                protected boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
                    switch (action) {
                        case SELECT:
                            pushDownloadMapsFragment();
                            return true;
                    }
                    // Every other action returns false without going through the base handler.
                    return false;
                }
            });
        }
    }

    private class TrackHeadingItem extends BMenuFragment.ItemToggler {

        TrackHeadingItem() {
            // Option 0 is ON and option 1 is OFF.
            super("HEADING", "ON", "OFF");
        }

        @Override
        void onToggle(int selected) {
            // Choosing index 0 (ON) turns heading tracking on, and any other index turns it off.
            getMapManager().setTrackHeading(selected == 0);
        }

        @Override
        protected int getSelected() {
            return getMapManager().trackHeading() ? 0 : 1;
        }
    }
}
