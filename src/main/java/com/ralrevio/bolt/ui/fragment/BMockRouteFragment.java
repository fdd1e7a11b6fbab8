/*
 * Route menu whose adapter rebuilds its list from scratch. When BRouteManager disallows mock
 * routes it shows a single "Not Allowed" entry. Otherwise it adds the routes through the inherited
 * addRoutes.
 */
package com.ralrevio.bolt.ui.fragment;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.routes.BRouteManager;

public class BMockRouteFragment extends BRouteMenuFragment {

    private class Adapter extends BRouteMenuFragment.Adapter {

        public Adapter(Context context) {
            super(context);
        }

        @Override
        protected void recreateItems() {
            // Clearing first keeps a rebuild from duplicating items added earlier.
            clear();

            if (!BRouteManager.get().isMockRouteAllowed()) {

                add(new BMenuFragment.BMenuItemLR("Not Allowed", "") {
                });

            } else {

                addRoutes();
            }
        }
    }

    @Override
    protected BMenuFragment.BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }
}
