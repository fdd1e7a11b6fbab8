/*
 * Describes each share site the app can link to and answers every per-site question from it: how
 * to build its client, which features (uploads, routes, plans) it offers, how it signs in, and
 * which icon, name and web pages to show. Each constant carries a numeric code, which fromCode
 * finds through a table filled in the static block, and a sort priority, which getSortedValues
 * orders by. The upload and routes checks first consult a static WHITELIST that setWhitelist
 * installs. The upload and plans answers for TODAYSPLANSKY come from StdCfgManager's user
 * configuration.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.R;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdCfgManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

public enum ShareSiteType {

    /**
     * Each constant passes its code and then its sortPriority; codes must stay unique across
     * constants or class initialization fails, while priorities may repeat.
     */
    BESTBIKESPLIT(16, 6),

    CYCLINGANALYTICS(25, 16),

    DROPBOX(15, 19),

    KOMOOT(18, 5),

    MAGELLANACTIVE(1, 7),

    MAPMYFITNESS2(3, 8),

    MYFITNESSPAL(4, 9),

    NIKEFUEL(5, 10),

    POWERTRAXX(26, 17),

    RUNKEEPER(7, 11),

    SPORTTRACKS(17, 12),

    STRAVA(8, 1),

    TRAININGPEAKS2(14, 3),

    RIDEWITHGPS(11, 2),

    WAHOOCLOUD(21, 13),

    TODAYSPLAN(12, 4),

    TODAYSPLANSKY(19, 14),

    TWITTER(22, 15),

    /**
     * TWOPEAK shares priority 19 with DROPBOX; getSortedValues keeps such ties in declaration
     * order, so DROPBOX is listed before TWOPEAK.
     */
    TWOPEAK(28, 19),
    
    GOOGLEFIT(23, 20),


    WEB4TRAINER(27, 18),
    
    ;

    @NonNull
    public static final ShareSiteType[] VALUES = ShareSiteType.values();

    @NonNull
    public ShareSite createShareSite(@NonNull Context c) {
        switch (this) {
            case MYFITNESSPAL:
                return new MyFitnessPalClient(c);
            case NIKEFUEL:
                return new NikeFuelClient(c);
            case RIDEWITHGPS:
                return new RideWithGPSClient(c);
            case WAHOOCLOUD:
                return new WahooCloudClient(c);
            case MAPMYFITNESS2:
                return new UnderArmourClient(c);
            case STRAVA:
                return new StravaClient(c);
            case TODAYSPLAN:
                return new TodaysPlanClient(c);
            case RUNKEEPER:
                return new RunKeeperClient(c);
            case MAGELLANACTIVE:
                return new MagellanActiveClient(c);
            case TRAININGPEAKS2:
                return new TrainingPeaksClient2(c);
            case SPORTTRACKS:
                return new SportTracksClient(c);
            case KOMOOT:
                return new KomootClient(c);
            case TODAYSPLANSKY:
                return new TodaysPlanSkyClient(c);
            case BESTBIKESPLIT:
                return new BestBikeSplitClient(c);
            case CYCLINGANALYTICS:
                return new CyclingAnalyticsClient(c);
            case DROPBOX:
                return new DropboxClient(c);
            case POWERTRAXX:
                return new PowerTraxxClient(c);
            case TWITTER:
                return new TwitterClient(c);
            case TWOPEAK:
                return new TwoPeakClient(c);
            case GOOGLEFIT:
                return new GoogleFitClient(c);
            case WEB4TRAINER:
                return new Web4TrainerClient(c);
            default:
                Hockey.assert_(name());
                return new StravaClient(c);
        }
    }

    /**
     * Once setWhitelist has run, any site outside the set answers false before the switch; while
     * WHITELIST is still null, every site goes on to its own case. The TODAYSPLANSKY answer is
     * read from StdCfgManager on each call, so it follows the current configuration rather than
     * being fixed per constant.
     */
    public boolean isUploadProvider() {
        if (WHITELIST != null && !WHITELIST.contains(this)) {
            return false;
        }
        
        switch (this) {
            case MYFITNESSPAL:
            case NIKEFUEL:
            case STRAVA:
            case TODAYSPLAN:
            case RUNKEEPER:
            case MAGELLANACTIVE:
            case TRAININGPEAKS2:
            case SPORTTRACKS:
            case KOMOOT:
            case MAPMYFITNESS2:
            case RIDEWITHGPS:
            case CYCLINGANALYTICS:
            case DROPBOX:
            case POWERTRAXX:
            case TWOPEAK:
            case GOOGLEFIT:
            case WEB4TRAINER:
                return true;
                
            case WAHOOCLOUD:
            case BESTBIKESPLIT:
            case TWITTER:
                return false;
                
            case TODAYSPLANSKY:
                return StdCfgManager.get().isUserTodaysPlanSky();
                
            default:
                Hockey.assert_(name());
                return false;
        }
    }

    /**
     * Uses the same whitelist gate as isUploadProvider; of the 21 sites, only RIDEWITHGPS, STRAVA,
     * WAHOOCLOUD, KOMOOT and BESTBIKESPLIT return true.
     */
    public boolean isRoutesProvider() {
        if (WHITELIST != null && !WHITELIST.contains(this)) {
            return false;
        }
        
        switch (this) {
            case RIDEWITHGPS:
            case STRAVA:
            case WAHOOCLOUD:
            case KOMOOT:
            case BESTBIKESPLIT:
                return true;
                
            case MYFITNESSPAL:
            case NIKEFUEL:
            case TODAYSPLAN:
            case RUNKEEPER:
            case MAGELLANACTIVE:
            case TRAININGPEAKS2:
            case SPORTTRACKS:
            case CYCLINGANALYTICS:
            case DROPBOX:
            case MAPMYFITNESS2:
            case TODAYSPLANSKY:
            case POWERTRAXX:
            case TWITTER:
            case TWOPEAK:
            case GOOGLEFIT:
            case WEB4TRAINER:
                return false;
                
            default:
                Hockey.assert_(name());
                return false;
        }
    }

    /**
     * Unlike the upload and routes checks, this one does not consult WHITELIST, so a site left out
     * of the whitelist can still answer true here. Only TODAYSPLAN, TRAININGPEAKS2 and, when
     * StdCfgManager says so, TODAYSPLANSKY qualify.
     */
    public boolean isPlansProvider() {
        switch (this) {
            case TODAYSPLAN:
            case TRAININGPEAKS2:
                return true;

            case MYFITNESSPAL:
            case NIKEFUEL:
            case STRAVA:
            case RUNKEEPER:
            case MAGELLANACTIVE:
            case KOMOOT:
            case SPORTTRACKS:
            case MAPMYFITNESS2:
            case RIDEWITHGPS:
            case CYCLINGANALYTICS:
            case DROPBOX:
            case BESTBIKESPLIT:
            case WAHOOCLOUD:
            case POWERTRAXX:
            case TWITTER:
            case TWOPEAK:
            case GOOGLEFIT:
            case WEB4TRAINER:
                return false;

                
            case TODAYSPLANSKY:
                return StdCfgManager.get().isUserTodaysPlanSky();

            default:
                Logger.assert_(this);
                return false;
        }
    }

    /**
     * Evaluated left to right and stops at the first true. For example, when WHITELIST does not
     * exclude it, WAHOOCLOUD fails the upload check but passes the routes check, so the result is
     * true without calling isPlansProvider; TWITTER fails all three and gets false.
     */
    public boolean isUploadOrRoutesOrPlansProvider() {
        return isUploadProvider() || isRoutesProvider() || isPlansProvider();
    }

    @NonNull
    public ShareSiteAuthType getAuthType() {
        // Fifteen sites map to OAUTH, WAHOOCLOUD and RIDEWITHGPS map to USERNAME_PASSWORD,
        // MAGELLANACTIVE and WEB4TRAINER map to USERNAME_PASSWORD_ACCESSTOKEN, and TWITTER and
        // GOOGLEFIT each have a type of their own. After Hockey.assert_, the default also yields
        // OAUTH.
        switch (this) {
            case MYFITNESSPAL:
            case NIKEFUEL:
            case STRAVA:
            case TODAYSPLAN:
            case RUNKEEPER:
            case TRAININGPEAKS2:
            case SPORTTRACKS:
            case MAPMYFITNESS2:
            case CYCLINGANALYTICS:
            case DROPBOX:
            case TODAYSPLANSKY:
            case POWERTRAXX:
            case KOMOOT:
            case BESTBIKESPLIT:
            case TWOPEAK:
                return ShareSiteAuthType.OAUTH;

            case WAHOOCLOUD:
            case RIDEWITHGPS:
                return ShareSiteAuthType.USERNAME_PASSWORD;

            case MAGELLANACTIVE:
            case WEB4TRAINER:
                return ShareSiteAuthType.USERNAME_PASSWORD_ACCESSTOKEN;

            case TWITTER:
                return ShareSiteAuthType.TWITTER;
                
            case GOOGLEFIT:
                return ShareSiteAuthType.GOOGLEFIT;
                

            default:
                Hockey.assert_(name());
                return ShareSiteAuthType.OAUTH;
        }
    }
    
    /**
     * Only MAGELLANACTIVE filters by workoutType, accepting just the values that
     * CruxWorkoutType.isRun approves; every other site accepts any int, including values that
     * match no workout type.
     */
    public boolean supportsWorkoutType(int workoutType) {
        switch (this) {
            case MAGELLANACTIVE:
                return CruxWorkoutType.isRun(workoutType);
                
             default:
                 return true;
        }
    }

    public int getIconId() {
        // TODAYSPLAN and TODAYSPLANSKY share one drawable, and every other site has its own; after
        // Hockey.assert_, the default falls back to the STRAVA icon.
        switch (this) {
            case MYFITNESSPAL:
                return R.drawable.ic_share_myfitnesspal;
            case NIKEFUEL:
                return R.drawable.ic_share_nikefuel;
            case STRAVA:
                return R.drawable.ic_share_strava;
            case TODAYSPLAN:
            case TODAYSPLANSKY:
                return R.drawable.ic_share_todaysplan;
            case RUNKEEPER:
                return R.drawable.ic_share_runkeeper;
            case MAGELLANACTIVE:
                return R.drawable.ic_share_magellanactive;
            case TRAININGPEAKS2:
                return R.drawable.ic_share_trainingpeaks;
            case RIDEWITHGPS:
                return R.drawable.ic_share_ridewithgps;
            case WAHOOCLOUD:
                return R.drawable.ic_share_wahoo;
            case SPORTTRACKS:
                return R.drawable.ic_share_sporttracks;
            case KOMOOT:
                return R.drawable.ic_share_komoot;
            case MAPMYFITNESS2:
                return R.drawable.ic_share_mapmyfitness2;
            case CYCLINGANALYTICS:
                return R.drawable.ic_share_cyclinganalytics;
            case BESTBIKESPLIT:
                return R.drawable.ic_share_bestbikesplit;
            case DROPBOX:
                return R.drawable.ic_share_dropbox;
            case POWERTRAXX:
                return R.drawable.ic_share_powertraxx;
            case TWITTER:
                return R.drawable.ic_share_twitter;
            case TWOPEAK:
                return R.drawable.ic_share_twopeak;
            case GOOGLEFIT:
                return R.drawable.ic_share_googlefit;
            case WEB4TRAINER:
                return R.drawable.ic_share_web4trainer;
            default:
                Hockey.assert_(name());
                return R.drawable.ic_share_strava;
        }
    }

    @NonNull
    public String getHomePageUrl() {
        // TODAYSPLAN and TODAYSPLANSKY return the same page. This value is also what getWorkoutUrl
        // falls back to for most sites.
        switch (this) {
            case BESTBIKESPLIT:
                return "https://www.bestbikesplit.com/";
            case CYCLINGANALYTICS:
                return "https://www.cyclinganalytics.com";
            case MYFITNESSPAL:
                return "http://www.myfitnesspal.com/";
            case NIKEFUEL:
                return "https://secure-nikeplus.jalsalix.com/plus/what_is_fuel/";
            case STRAVA:
                return "https://www.strava.com/login";
            case TODAYSPLAN:
                return "https://www.todaysplan.com.au/";
            case TODAYSPLANSKY:
                return "https://www.todaysplan.com.au/";
            case RUNKEEPER:
                return "https://runkeeper.com/";
            case MAGELLANACTIVE:
                return "http://active.magellangps.com/";
            case TRAININGPEAKS2:
                return "https://app.trainingpeaks.com/";
            case RIDEWITHGPS:
                return "https://ridewithgps.com/";
            case WAHOOCLOUD:
                return "http://www.vendor.example/";
            case SPORTTRACKS:
                return "https://sporttracks.mobi/login";
            case KOMOOT:
                return "https://en.komoot.de/";
            case MAPMYFITNESS2:
                return "http://www.mapmyfitness.com";
            case POWERTRAXX:
                return "https://www.powertraxx.de";
            case DROPBOX:
                return "https://www.dropbox.com/";
            case TWITTER:
                return "https://twitter.com";
            case TWOPEAK:
                return "https://2peak.com";
            case GOOGLEFIT:
                return "https://www.google.com/fit/";
            case WEB4TRAINER:
                return "https://www.web4trainer.com/";
            default:
                Logger.assert_(this);
                return "http://www.vendor.example/";
        }
    }

    /**
     * Resolves the label through getNameId, so a new constant needs a case there and a matching
     * string resource.
     */
    public String getName(@NonNull Context context) {
        int resId = getNameId();
        return context.getString(resId);
    }
    
    public int getNameId() {
        switch (this) {
            case MYFITNESSPAL:
                return R.string.share_site_myfitnesspal;
            case NIKEFUEL:
                return R.string.share_site_nikefuel;
            case STRAVA:
                return R.string.share_site_strava;
            case TODAYSPLAN:
                return R.string.share_site_todaysplan;
            case RUNKEEPER:
                return R.string.share_site_runkeeper;
            case MAGELLANACTIVE:
                return R.string.share_site_magellanactive;
            case TRAININGPEAKS2:
                return R.string.share_site_trainingpeaks;
            case RIDEWITHGPS:
                return R.string.share_site_ridewithgps;
            case WAHOOCLOUD:
                return R.string.share_site_wahoo;
            case SPORTTRACKS:
                return R.string.share_site_sporttracks;
            case KOMOOT:
                return R.string.share_site_komoot;
            case MAPMYFITNESS2:
                return R.string.share_site_mapmyfitness;
            case TODAYSPLANSKY:
                return R.string.share_site_todaysplan_sky;
            case BESTBIKESPLIT:
                return R.string.share_site_bestbikesplit;
            case CYCLINGANALYTICS:
                return R.string.share_site_cyclinganalytics;
            case DROPBOX:
                return R.string.share_site_dropbox;
            case POWERTRAXX:
                return R.string.share_site_powertraxx;
            case TWITTER:
                return R.string.share_site_twitter;
            case TWOPEAK:
                return R.string.share_site_twopeak;
            case GOOGLEFIT:
                return R.string.share_site_googlefit;
            case WEB4TRAINER:
                return R.string.share_site_web4trainer;
            default:
                Hockey.assert_(name());
                return R.string.share_site_strava;
        }
    }

    @NonNull
    public String getWorkoutUrl(@NonNull String trackId) {
        // Only STRAVA, KOMOOT and SPORTTRACKS use trackId, appending it unchanged to a fixed
        // prefix, so trackId "123" yields a link ending in "/123". TRAININGPEAKS2 ignores trackId
        // and returns a fixed page. Every other site returns getHomePageUrl().
        switch (this) {
            case STRAVA:
                return "https://www.strava.com/activities/" + trackId;
            case KOMOOT:
                return "https://www.komoot.com/tour/" + trackId;
            case SPORTTRACKS:
                return "https://api.sporttracks.mobi/activity/" + trackId;
            case TRAININGPEAKS2:
                return "https://app.trainingpeaks.com/";

            case MYFITNESSPAL:
            case NIKEFUEL:
            case TODAYSPLAN:
            case RUNKEEPER:
            case MAGELLANACTIVE:
            case MAPMYFITNESS2:
            case TODAYSPLANSKY:
            case RIDEWITHGPS:
            case WAHOOCLOUD:
            case POWERTRAXX:
            case CYCLINGANALYTICS:
            case DROPBOX:
            case BESTBIKESPLIT:
            case TWITTER:
            case TWOPEAK:
            case GOOGLEFIT:
            case WEB4TRAINER:
                return getHomePageUrl();
                
            default:
                Logger.assert_(this);
                return getHomePageUrl();
        }
    }

    public boolean requiresLocations() {
        // True only for MAGELLANACTIVE and KOMOOT. Unlike the other switches, the default returns
        // false with no assertion, so a constant added without a case counts as not needing
        // locations.
        switch (this) {
            case MAGELLANACTIVE:
            case KOMOOT:
                return true;

            case MAPMYFITNESS2:
            case MYFITNESSPAL:
            case NIKEFUEL:
            case STRAVA:
            case TODAYSPLAN:
            case RUNKEEPER:
            case TRAININGPEAKS2:
            case SPORTTRACKS:
            case RIDEWITHGPS:
            case CYCLINGANALYTICS:
            case DROPBOX:
            case BESTBIKESPLIT:
            case WAHOOCLOUD:
            case TODAYSPLANSKY:
            case POWERTRAXX:
            case TWITTER:
            case TWOPEAK:
            case GOOGLEFIT:
            case WEB4TRAINER:
                return false;
                
            default:
                return false;
        }
    }

    public boolean isNike() {
        return this == NIKEFUEL;
    }

    public boolean isStrava() {
        return this == STRAVA;
    }

    public boolean isWeb4Trainer() {
        return this == WEB4TRAINER;
    }

    public boolean isWahoo() {
        return this == WAHOOCLOUD;
    }

    /**
     * Read by the comparator in getSortedValues; values need not be unique.
     */
    public int getSortPriority() {
        return sortPriority;
    }

    /**
     * Identifier that fromCode looks up. The static block checks that it is unique, and the
     * numbers follow neither declaration order nor priority.
     */
    private final int code;

    /**
     * Not final, but nothing in this enum assigns it after construction.
     */
    private int sortPriority; // Lower value = first in the list

    private ShareSiteType(int code, int sortPriority) {
        this.code = code;
        this.sortPriority = sortPriority;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    @SuppressWarnings("unused")
    public static ShareSiteType fromCode(int code) {
        // Returns null when no constant carries the code, because SparseArray.get returns null for
        // a missing key; for example, 8 gives STRAVA while 2 gives null.
        return CODE_LOOKUP.get(code);
    }

    @NonNull
    private static SparseArray<ShareSiteType> CODE_LOOKUP = new SparseArray<ShareSiteType>();

    static {
        // A repeated code throws AssertionError during class initialization, so the enum fails to
        // load at all rather than leaving fromCode to pick between two sites.
        for (ShareSiteType site : VALUES) {
            if (CODE_LOOKUP.indexOfKey(site.code) >= 0) {
                throw new AssertionError("Non unique code " + site.code);
            }
            CODE_LOOKUP.put(site.code, site);
        }
    }

    /**
     * @return an array containing copies of the enum constants sorted by priority (lowest first)
     */
    @NonNull
    public static ShareSiteType[] getSortedValues() {
        // values() returns a new array each time, so sorting it leaves VALUES in declaration
        // order. Arrays.sort on objects is stable, so equal priorities keep declaration order. The
        // result starts with STRAVA (1), RIDEWITHGPS (2) and TRAININGPEAKS2 (3).
        ShareSiteType[] values = ShareSiteType.values();
        Arrays.sort(values, new Comparator<ShareSiteType>() {
            public int compare(@NonNull ShareSiteType first, @NonNull ShareSiteType second) {
                return first.getSortPriority() - second.getSortPriority();
            }
        });
        return values;
    }
    
    @Nullable
    private static Set<ShareSiteType> WHITELIST = null;
    
    public static void setWhitelist(@NonNull ShareSiteType ... sites) {
        // Replaces any earlier set instead of adding to it. With no arguments, the set is empty
        // and every site then fails isUploadProvider and isRoutesProvider. Repeated sites collapse
        // to one entry. A null element makes EnumSet throw NullPointerException after WHITELIST
        // has already been replaced by the new set.
        WHITELIST = EnumSet.noneOf(ShareSiteType.class);
        Collections.addAll(WHITELIST, sites);
    }
    
}
