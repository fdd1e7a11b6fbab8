/*
 * Converts share-site identifiers between the BShareSiteType enum and the ShareSiteType enum, both
 * one value at a time and as bit masks indexed by each enum's getCode(). The mask methods iterate
 * BShareSiteType.VALUES and pair positions through bsst2sst, so that switch decides which bits
 * correspond across the two masks. bsst2sst and sst2bsst list the same fifteen sites, so
 * converting one of them there and back returns it unchanged.
 */
package com.ralrevio.boltcommon.data;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare.BShareSiteType;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.share.ShareSiteType;

public class BShareSiteTypeHelper {

    @NonNull
    public static ShareSiteType bsst2sst(@NonNull BShareSiteType bShareSiteType) {
        switch (bShareSiteType) {
            case CYCLINGANALYTICS:
                return ShareSiteType.CYCLINGANALYTICS;

            case DROPBOX:
                return ShareSiteType.DROPBOX;

            case BESTBIKESPLIT:
                return ShareSiteType.BESTBIKESPLIT;

            case POWERTRAXX:
                return ShareSiteType.POWERTRAXX;

            case KOMOOT:
                return ShareSiteType.KOMOOT;

            case STRAVA:
                return ShareSiteType.STRAVA;

            case MAPMYFITNESS2:
                return ShareSiteType.MAPMYFITNESS2;

            case WAHOOCLOUD:
                return ShareSiteType.WAHOOCLOUD;

            case RIDEWITHGPS:
                return ShareSiteType.RIDEWITHGPS;

            case TODAYSPLAN:
                return ShareSiteType.TODAYSPLAN;

            case TODAYSPLANSKY:
                return ShareSiteType.TODAYSPLANSKY;

            case TRAININGPEAKS2:
                return ShareSiteType.TRAININGPEAKS2;

            case TWOPEAK:
                return ShareSiteType.TWOPEAK;

            case SPORTTRACKS:
                return ShareSiteType.SPORTTRACKS;

            case WEB4TRAINER:
                return ShareSiteType.WEB4TRAINER;

            default:
                Hockey.assert_(bShareSiteType.name());
                return ShareSiteType.STRAVA;

        }
    }

    @NonNull
    public static BShareSiteType sst2bsst(@NonNull ShareSiteType shareSiteType) {
        switch (shareSiteType) {
            case CYCLINGANALYTICS:
                return BShareSiteType.CYCLINGANALYTICS;

            case DROPBOX:
                return BShareSiteType.DROPBOX;

            case BESTBIKESPLIT:
                return BShareSiteType.BESTBIKESPLIT;

            case POWERTRAXX:
                return BShareSiteType.POWERTRAXX;

            case SPORTTRACKS:
                return BShareSiteType.SPORTTRACKS;

            case KOMOOT:
                return BShareSiteType.KOMOOT;

            case STRAVA:
                return BShareSiteType.STRAVA;

            case TODAYSPLAN:
                return BShareSiteType.TODAYSPLAN;

            case TODAYSPLANSKY:
                return BShareSiteType.TODAYSPLANSKY;

            case TRAININGPEAKS2:
                return BShareSiteType.TRAININGPEAKS2;

            case TWOPEAK:
                return BShareSiteType.TWOPEAK;

            case MAPMYFITNESS2:
                return BShareSiteType.MAPMYFITNESS2;

            case WAHOOCLOUD:
                return BShareSiteType.WAHOOCLOUD;

            case RIDEWITHGPS:
                return BShareSiteType.RIDEWITHGPS;

            case WEB4TRAINER:
                return BShareSiteType.WEB4TRAINER;

            // These ShareSiteType values have no BShareSiteType counterpart. They are listed
            // explicitly but take the same STRAVA fallback as the default branch. The mask methods
            // never touch their bit positions, because those methods iterate BShareSiteType only.
            case MAGELLANACTIVE:
            case MYFITNESSPAL:
            case NIKEFUEL:
            case RUNKEEPER:
            case TWITTER:
            case GOOGLEFIT:
                Logger.assert_(shareSiteType);
                return BShareSiteType.STRAVA;

            default:
                Logger.assert_(shareSiteType);
                return BShareSiteType.STRAVA;
        }
    }

    @NonNull
    public static byte[] sst2bsst_mask(@NonNull byte[] sstMask) {
        // The result has one byte per BShareSiteType value, with bits set only at BShareSiteType
        // codes. For each value, the bit at its mapped ShareSiteType code in sstMask is read with
        // Decode.bit and written with Encode.bit at its own code. For example, the STRAVA bit
        // moves from ShareSiteType.STRAVA's code to BShareSiteType.STRAVA's code.
        byte[] bsstMask = new byte[BShareSiteType.VALUES.length];

        for (BShareSiteType bsst : BShareSiteType.VALUES) {
            int sstCode = bsst2sst(bsst).getCode();
            Encode.bit(bsstMask, bsst.getCode(), Decode.bit(sstMask, sstCode));
        }
        return bsstMask;
    }

    public static void updateSstWithBsstMask(@NonNull byte[] sstMask, @NonNull byte[] bsstMask) {
        // Works in place on sstMask, as the reverse of sst2bsst_mask. Only bit positions reached
        // through bsst2sst are written, so bits of sites that only ShareSiteType knows are left as
        // they were.
        for (BShareSiteType bsst : BShareSiteType.VALUES) {
            Encode.bit(sstMask, bsst2sst(bsst).getCode(), Decode.bit(bsstMask, bsst.getCode()));
        }
    }

}
