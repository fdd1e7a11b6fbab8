package com.ralrevio.boltcommon.display;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Encodes a CruxDisplayCfg into byte[] for all pages.
 * <p/>
 * Encoded pages are sent to onEncodedPageData.
 */
public abstract class BDisplayCfgEncoder {

    @NonNull
    private static final Logger L = new Logger("BDisplayCfgEncoder");

    @NonNull
    private final SparseArray<BDisplayPageEncoder> mByPageId = new SparseArray<>();

    @NonNull
    private final Array<BDisplayPageEncoder> mByPageIndex = new Array<>();

    /**
     * Builds one page encoder per configured page, kept both by page ID and in config order. If
     * two pages share an ID, only the later one can be reached by ID, but both stay in the ordered
     * list.
     */
    public BDisplayCfgEncoder(@NonNull CruxDisplayCfg cruxDisplayCfg,
                              @NonNull StdValue.IStdValueProvider stdValueProvider) {
        final ReadOnlyArray<CruxDisplayPage> pages = cruxDisplayCfg.getPages();
        for (int i = 0, c = pages.size(); i < c; i++) {
            final CruxDisplayPage page = pages.getNonNull(i);
            final BDisplayPageEncoder pageEncoder = new BDisplayPageEncoder(page, stdValueProvider);
            mByPageId.put(page.getId(), pageEncoder);
            mByPageIndex.add(pageEncoder);
        }
    }

    /**
     * Encode/send all pages.
     */
    public void encodeAll() {
        L.v("encodeAll");
        // Pages are sent in config order, one callback per page. An empty config sends nothing.
        for (BDisplayPageEncoder pageEncoder : mByPageIndex) {
            onEncodedPageData(pageEncoder.encode());
        }
    }

    /**
     * Encode the page and send it to onEncodedPageData if it exists.
     *
     * @param pageId display page ID.
     */
    public void encodePageId(int pageId) {
        final BDisplayPageEncoder pageEncoder = mByPageId.get(pageId);

        // An unknown ID is only logged, and no data is sent.
        if (pageEncoder == null) {
            L.e("encodePageId no page", pageId);
        } else {
            L.v("encodePageId", pageId);
            onEncodedPageData(pageEncoder.encode());
        }
    }

    /**
     * Consume the encoded page data.
     *
     * @param pageData byte[] representing this page in this config.
     */
    protected abstract void onEncodedPageData(@NonNull byte[] pageData);
}
