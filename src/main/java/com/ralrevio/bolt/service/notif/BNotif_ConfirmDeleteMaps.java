/*
 * Yes/no prompt to delete one set of map tiles. The type chooses both the message and the tile
 * pack id: types 0, 1 and 2 map to the ba_notif_delete_usa, _eu and _au strings and to packs 174,
 * 122 and 267. Yes deletes through BMapManager and then calls update(null, this). No only calls
 * update.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.ui.pages.BFooterView;

class BNotif_ConfirmDeleteMaps extends BNotif {

    final int type;

    final View view;

    @NonNull
    @Override
    public View getView() {
        return view;
    }

    final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(
            BFooterView.FooterAction.NOTIF_NO,
            BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.NOTIF_YES);

    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    BNotif_ConfirmDeleteMaps(@NonNull Context context, int type) {
        this.type = type;

        String text = "";
        switch (type) {
            case 0:
                text = context.getString(R.string.ba_notif_delete_usa);
                break;
            case 1:
                text = context.getString(R.string.ba_notif_delete_eu);
                break;
            case 2:
                text = context.getString(R.string.ba_notif_delete_au);
                break;
        }
        view = new BNotifView_2Line(context, context.getString(R.string.ba_notif_maps), text);
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case NOTIF_YES:
                // These pack ids must stay paired with the messages chosen in the constructor for
                // the same type. An unknown type deletes nothing but still removes the notif and
                // returns true.
                switch (type) {
                    case 0:
                        BMapManager.get().deleteTilePack(174);
                        break;
                    case 1:
                        BMapManager.get().deleteTilePack(122);
                        break;
                    case 2:
                        BMapManager.get().deleteTilePack(267);
                        break;
                }
                // Remove notif
                update(null, this);
                return true;
            case NOTIF_NO:
                // Remove notif
                update(null, this);
                return true;
        }
        // Other actions return false without consulting the base class.
        return false;
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "BNotif_ConfirmDeleteMaps";
    }

}
