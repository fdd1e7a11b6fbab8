/*
 * Holds an ordered list of display pages and a counter that hands out page IDs, with most methods
 * synchronizing on a single lock object. Pages come in through addPage, which refuses a page whose
 * ID is already present, or through the default builders, which create typed pages with preset
 * fields trimmed to the field limit that the page type gives for a bolt type. The whole
 * configuration round-trips through a versioned binary form and through JSON, and copy uses the
 * binary form to build a new instance. Readers filter or search the list under the lock and return
 * single pages or ReadOnlyArray views.
 */
package com.ralrevio.crux.display;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding a users display configuration.
 * 
 * Holds multiple CruxDisplayPages.
 */
public class CruxDisplayCfg {

    @NonNull
    private static final Logger L = new Logger("CruxDisplayCfg");
    
    /**
     * Groups the mutable state; most methods synchronize on this instance before they read or
     * change these fields.
     */
    private static class MustLock {
        
        /**
         * List order is the order used by encode, toJson, getPages and index lookups.
         */
        @NonNull
        final Array<CruxDisplayPage> pages = new Array<>();
        
        /**
         * Next ID to hand out; it is saved in both encoded forms, so a decoded configuration
         * carries on numbering from the same point.
         */
        int nextPageId = 0;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // UTILITY
    ////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final MustLock ML = new MustLock();
    
    public CruxDisplayCfg() {
    }
    
    /**
     * Takes a fresh ID from the counter, builds the default page for the type and appends it; the
     * page built here is returned whatever addPage reports.
     */
    @NonNull
    public CruxDisplayPage addDefaultPage(@NonNull CruxDisplayPageType pageType, @NonNull CruxBoltType boltType) {
        CruxDisplayPage page = getDefault(pageType, nextPageId(), boltType);
        L.i("addDefaultPage", pageType, page);
        addPage(page);
        return page;
    }
    
    /**
     * Returns false and logs when a page with the same ID exists. exists locks ML again while it
     * is already held, which Java monitors allow because they are reentrant.
     */
    public boolean addPage(@NonNull CruxDisplayPage page) {
        synchronized (ML) {
            if (!exists(page.getId())) {
                ML.pages.add(page);
                return true;
            } else {
                L.e("addPage page ID exists", page);
                return false;
            }
        }
    }

    /**
     * Same duplicate-ID rule as the appending overload, but inserts at the given position.
     */
    public boolean addPage(int index, @NonNull CruxDisplayPage page) {
        synchronized (ML) {
            if (!exists(page.getId())) {
                ML.pages.add(index, page);
                return true;
            } else {
                L.e("addPage page ID exists", page);
                return false;
            }
        }
    }
    
    /**
     * Copies through the binary form: encode to bytes, then decode into a new configuration. Any
     * decode failure is reported through Logger.assert_ and gives null.
     */
    @Nullable
    public CruxDisplayCfg copy() {
        byte[] bytes = encode();
        Decoder decoder = new Decoder(bytes);
        try {
            return CruxDisplayCfg.decode(decoder);
        } catch (Exception e) {
            Logger.assert_("CruxDisplayCfg copy failed");
            e.printStackTrace();
            return null;
        }
    }
    
    @NonNull
    public byte[] encode() {
    	Encoder encoder = new Encoder();
        encode(encoder);
        return encoder.toByteArray();
    }

    /**
     * Writes format 0, then nextPageId as uint16, the page count as uint8, then each page in list
     * order; decode reads the same sequence. The count and the pages are written under one lock,
     * so they cannot disagree. Because the count is read back as uint8, the format has room for at
     * most 255 pages.
     */
    public void encode(@NonNull Encoder encoder) {
        encoder.format(0);
        
        synchronized (ML) {
            encoder.uint16(ML.nextPageId);
            encoder.uint8(ML.pages.size());
            
            for (CruxDisplayPage page : ML.pages) {
                page.encode(encoder);
            }
        }
    }

    /**
     * Asks getPage for each type, so only the first page of each type is found; types with no page
     * are logged and skipped. Results go into a HashSet, so asking for the same type twice yields
     * it once, and the returned order need not follow the arguments.
     */
    @NonNull
    public Collection<CruxDisplayPage> getDisplayPagesWithType(@NonNull CruxDisplayPageType... pageTypes) {
        Set<CruxDisplayPage> displayPages = new HashSet<CruxDisplayPage>();
        for (CruxDisplayPageType pageType : pageTypes) {
            CruxDisplayPage page = getPage(pageType);
            if (page != null) {
                displayPages.add(page);
            } else {
                L.e("getDisplayPages page", pageType, "null");
            }
        }
        return displayPages;
    }

    /**
     * The index follows list order, the same order encode and getPages use.
     */
    @Nullable
    public CruxDisplayPage getPage(int idx) {
        synchronized (ML) {
            return ML.pages.get(idx);
        }
    }
    
    /**
     * Returns the first page of this type in list order, or null; a later page of the same type is
     * never returned here.
     */
    @Nullable
    public CruxDisplayPage getPage(@NonNull CruxDisplayPageType pageType) {
        synchronized (ML) {
            for (CruxDisplayPage page : ML.pages) {
                if (page.getPageType() == pageType)
                    return page;
            }
            
            return null;
        }
    }
    
    public int getPageCount() {
        synchronized (ML) {
            return ML.pages.size();
        }
    }

    /**
     * Linear search by ID, giving null when no page has it.
     */
    @Nullable
    public CruxDisplayPage getPageWithId(int id) {
        synchronized (ML) {
            for (CruxDisplayPage page : ML.pages) {
                if (page.getId() == id)
                    return page;
            }
            
            return null;
        }
    }

    /**
     * Builds a new list under the lock. A page is dropped when its type reports a category whose
     * include flag is false, or when the page is disabled. Example: with includeMap false, a page
     * whose type reports isMap() is dropped even when enabled, while a disabled page of a type
     * with no such flags is dropped as well.
     */
    @NonNull
    public ReadOnlyArray<CruxDisplayPage> getPages(boolean includeKickr, boolean includeLap, boolean includeClimb, 
                                                       boolean includeMap, boolean includeSegment, boolean includePlannedWorkout, boolean includePedalMonitor) {
        synchronized (ML) {
            Array<CruxDisplayPage> pages = new Array<>();

            for (CruxDisplayPage page : ML.pages) {
                CruxDisplayPageType pageType = page.getPageType();
                
                if (pageType.isKickr() && !includeKickr)
                    continue;

                if (pageType.isLap() && !includeLap)
                    continue;

                if (pageType.isClimb() && !includeClimb)
                    continue;

                if (pageType.isSegment() && !includeSegment)
                    continue;

                if (pageType.isMap() && !includeMap)
                    continue;

                if (pageType.isPlannedWorkout() && !includePlannedWorkout)
                    continue;

                if (pageType.isElemntPedalMonitor() && !includePedalMonitor)
                    continue;

                // Checked after every type filter, so disabled pages are left out whatever the
                // include flags say.
                if (!page.isEnabled())
                    continue;
                
                pages.add(page);
            }
            
            return new ReadOnlyArray<>(pages);
        }
        
    }

    @NonNull
    public ReadOnlyArray<CruxDisplayPage> getPages() {
        synchronized (ML) {
            return new ReadOnlyArray<>(ML.pages);
        }
    }
    
    /**
     * Gives the position of the first page of this type, or -1; setPageIncluded adds a page only
     * on -1.
     */
    public int indexOf(CruxDisplayPageType pageType) {
        synchronized (ML) {
            for (int ii = 0, len = ML.pages.size(); ii < len; ii++) {
                CruxDisplayPage page = ML.pages.get(ii);
                if (page.getPageType() == pageType)
                    return ii;
            }
            
            return -1;
        }
    }

    /**
     * Prints each page's title, or <NoTitle> when blank, along with its ID, type, field count,
     * enabled flag and each field at debug level. Each page lookup takes the lock separately.
     */
    public void log(@NonNull String title, @NonNull Logger l) {
        l.d("==========", title, "==========");
        int pageCount = getPageCount();
        l.d("Page Count:", pageCount);
        for (int ii = 0; ii < pageCount; ii++) {
            CruxDisplayPage page = getPage(ii);
            String pageTitle = page.getTitle();
            if (pageTitle.trim().isEmpty())
                pageTitle = "<NoTitle>";
            l.d("  ", pageTitle, "id=", page.getId());
            l.d("  ", page.getPageType());
            int defnCount = page.getDefnCount();
            l.d("    Defn Count:", defnCount);
            l.d("    Enabled   :", page.isEnabled());
            for (int jj = 0; jj < defnCount; jj++) {
                l.d("    ", page.getDefn(jj));
            }
        }
        l.d("=========================================");
    }

    /**
     * Reads the counter and increments it under one lock, so concurrent callers each get a
     * distinct ID; on a new configuration the first call returns 0 and the next returns 1.
     */
    public int nextPageId() {
        synchronized (ML) {
            int nextPageId = ML.nextPageId;
            ML.nextPageId++;
            return nextPageId;
        }
    }
    
    public boolean removePage(@NonNull CruxDisplayPage page) {
        synchronized (ML) {
            return ML.pages.remove(page);
        }
    }

    @Nullable
    public CruxDisplayPage removePage(int idx) {
        synchronized (ML) {
            return ML.pages.remove(idx);
        }
    }

    /**
     * @return true if page was added or removed
     */
    public boolean setPageIncluded(@NonNull CruxDisplayPageType pageType, 
                                   boolean includePage, 
                                   @NonNull CruxBoltType boltType) {
        // Both branches run under one lock, so checking for the type and adding or removing happen
        // as one step. indexOf and nextPageId take the same lock again, which the reentrant
        // monitor allows.
        boolean modified = false;
        synchronized (ML) {
            // Including adds a default page only when no page of this type exists, so calling it
            // twice still adds one page.
            if (includePage) {
                if (indexOf(pageType) == -1) {
                    CruxDisplayPage page = getDefault(pageType, nextPageId(), boltType);
                    L.i("setPageIncluded adding page", page);
                    // Appends directly rather than through addPage, so there is no ID check; the
                    // ID has just come from the counter.
                    ML.pages.add(page);
                    modified = true;
                }
            } else {
                // Excluding removes every page of the type, using the iterator's own remove so the
                // loop is not broken by the change.
                Iterator<CruxDisplayPage> it = ML.pages.iterator();
                while (it.hasNext()) {
                    CruxDisplayPage page = it.next();
                    if (page.getPageType() == pageType) {
                        L.i("setPageIncluded removing page", page);
                        it.remove();
                        modified = true;
                    }
                }
            }
        }
        return modified;
    }
    
    /**
     * Produces an object with nextPageId and a pages array in list order; fromJson reads the same
     * two keys.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        
        JSONArray jPages = new JSONArray();
        
        // The counter and the pages are read under one lock, so they come from the same moment.
        synchronized (ML) {
            json.put("nextPageId", ML.nextPageId);
            for (CruxDisplayPage page : ML.pages) {
                jPages.put(page.toJson());
            }
        }
        
        json.put("pages", jPages);
        return json;
    }
    
    @Override
    public String toString() {
        // Reads the list size without taking the lock.
        return "CruxDisplayCfg [pages=" + ML.pages.size() + "]";
    }

    ////////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    ////////////////////////////////////////////////////////////////////////////////
    
    private boolean exists(int pageId) {
        // Called from addPage while ML is already held; the reentrant lock allows this.
        synchronized (ML) {
            for (CruxDisplayPage page : ML.pages) {
                if (page.getId() == pageId)
                    return true;
            }
            
            return false;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // STATIC - DECODE / JSON
    ////////////////////////////////////////////////////////////////////////////////
    
    @NonNull
    public static CruxDisplayCfg decode(@NonNull Decoder decoder) throws Exception {
        // Reads the fields in the order encode writes them. The counter is set directly rather
        // than through nextPageId, so numbering continues where the encoded configuration left
        // off.
        decoder.format(0);
        CruxDisplayCfg cfg = new CruxDisplayCfg();
        cfg.ML.nextPageId = decoder.uint16();
        int pageCount = decoder.uint8();
        // Pages that decode to null are logged and skipped, and pages whose ID repeats are dropped
        // by addPage, so the result can hold fewer pages than the count that was read.
        for (int ii = 0; ii < pageCount; ii++) {
            CruxDisplayPage page = CruxDisplayPage.decode(decoder);
            if (page != null) {
                cfg.addPage(page);
            } else {
                L.e("decode CruxDisplayPage decode FAILED", ii);
            }
        }
        return cfg;
    }
    
    @Nullable
    public static CruxDisplayCfg decodeSafe(@NonNull Decoder decoder) {
        // Same as decode, except that any exception becomes a logged null instead of propagating.
        try {
            return decode(decoder);
        } catch (Exception e) {
            L.e("decodeSafe Exception", e);
            e.printStackTrace();
            return null;
        }
    }
    
    @NonNull
    public static CruxDisplayCfg fromJson(@NonNull JSONObject obj) throws JSONException {
        CruxDisplayCfg cfg = new CruxDisplayCfg();
        // getInt and getJSONArray throw JSONException when their key is missing, so both keys are
        // required.
        cfg.ML.nextPageId = obj.getInt("nextPageId");
        
        JSONArray jPages = obj.getJSONArray("pages");
        if (jPages != null) {
            int pageCount = jPages.length();
            for (int ii = 0; ii < pageCount; ii++) {
                JSONObject jPage = jPages.getJSONObject(ii);
                if (jPage == null) {
                    L.e("fromJson no page at", ii);
                } else {
                    CruxDisplayPage page = CruxDisplayPage.fromJson(jPage);
                    // Goes through addPage, so a page whose ID repeats an earlier one is dropped.
                    cfg.addPage(page);
                }
            }
        }
        
        // A result with no pages, including one where every entry after the first repeated an ID,
        // is rejected as invalid.
        if (cfg.getPageCount() == 0) {
            throw new JSONException("CruxDisplayCfg.fromJson no pages");
        }
        
        return cfg;
    }

    @NonNull
    public static CruxDisplayCfg fromJson(String jsonObjStr) throws JSONException {
        // Unlike the JSONObject overload, this one also appends a default planned workout page
        // when none is present, always using the ELEMNT bolt type.
        CruxDisplayCfg ds = fromJson(new JSONObject(jsonObjStr));

        if (ds.getPage(CruxDisplayPageType.PLANNED_WORKOUT) == null) {
            // If the loaded display config does not contain a planned workout page, add one.
            ds.addDefaultPage(CruxDisplayPageType.PLANNED_WORKOUT, CruxBoltType.ELEMNT);
        }
        return ds;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // STATIC - DEFAULT CONFIG
    ////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static CruxDisplayCfg getDefault(boolean includeSegmentPage, 
                                            boolean includePedalMonitorPage,
                                            @NonNull CruxBoltType boltType) {
        // Builds the standard set in a fixed order, with IDs taken from the counter in that same
        // order: lap 0, workout 1, climb 2, map 3, kickr 4 and planned workout 5. Then, if
        // requested, segment takes 6, and pedal monitor takes 6 without segment or 7 with it.
        CruxDisplayCfg cfg = new CruxDisplayCfg();
        
        cfg.addPage(createDefaultLapPage(cfg.nextPageId(), boltType));
        cfg.addPage(createDefaultWorkoutPage(cfg.nextPageId(), boltType));
        cfg.addPage(createDefaultClimbPage(cfg.nextPageId(), boltType));
        cfg.addPage(createDefaultMapPage(cfg.nextPageId(), boltType));
        cfg.addPage(createDefaultKickrPage(cfg.nextPageId(), boltType));
        cfg.addPage(createDefaultPlannedWorkoutPage(cfg.nextPageId(), boltType));
        
        if (includeSegmentPage) {
            cfg.addPage(createDefaultSegmentPage(cfg.nextPageId(), boltType));
        }
        
        if (includePedalMonitorPage) {
            cfg.addPage(createDefaultPedalMonitorPage(cfg.nextPageId(), boltType));
        }
        
        return cfg;
    }

    @NonNull
    public static CruxDisplayPage getDefault(@NonNull CruxDisplayPageType pageType, int id, @NonNull CruxBoltType boltType) {
        // Types that have a builder get preset fields trimmed for boltType. ZOOM, GRAPH, the MINI
        // types and the RNNR types get a page with no fields added here, built with 5, 4, 3 or 2
        // as the third argument. Any other type triggers Logger.assert_ and still returns a page
        // built with 5.
        switch (pageType) {
        case SEGMENT:
            return createDefaultSegmentPage(id, boltType);
        case LAP:
            return createDefaultLapPage(id, boltType);
        case WORKOUT:
            return createDefaultWorkoutPage(id, boltType);
        case CLIMB:
            return createDefaultClimbPage(id, boltType);
        case MAP:
            return createDefaultMapPage(id, boltType);
        case PLANNED_WORKOUT:
            return createDefaultPlannedWorkoutPage(id, boltType);
        case KICKR:
            return createDefaultKickrPage(id, boltType);
        case ZOOM:
            return new CruxDisplayPage(pageType, id, 5);
        case GRAPH:
            return new CruxDisplayPage(pageType, id, 4);
        case ELEMNT_PEDAL_MONITOR:
            return createDefaultPedalMonitorPage(id, boltType);
        case MINI_CALORIES:
        case MINI_CUSTOM:
        case MINI_LAP:
        case MINI_CADENCE:
        case MINI_HEARTRATE:
        case MINI_WORKOUT:
            return new CruxDisplayPage(pageType, id, 3);
        case RNNR_WORKOUT:
        case RNNR_CADENCE:
        case RNNR_LAP:
        case RNNR_CUSTOM:
        case RNNR_CLIMB:
        case RNNR_HEARTRATE:
        case RNNR_POWER:
            return new CruxDisplayPage(pageType, id, 2);
        default:
            Logger.assert_(pageType.name());
            return new CruxDisplayPage(pageType, id, 5);
        }
    }

    @NonNull
    private static CruxDisplayPage createDefaultClimbPage(int id, @NonNull CruxBoltType boltType) {
        CruxDisplayPage climbPage = new CruxDisplayPage(CruxDisplayPageType.CLIMB, id, 4);
        climbPage.addDefn(CruxDefnType.SPEED_CMP_AVG);
        climbPage.addDefn(CruxDefnType.GRADE);
        climbPage.addDefn(CruxDefnType.ASCENT);
        climbPage.addDefn(CruxDefnType.DESCENT);
        climbPage.addDefn(CruxDefnType.VERT_SPEED);
        climbPage.addDefn(CruxDefnType.ELEVATION);
        climbPage.addDefn(CruxDefnType.TEMPERATURE);
        // Seven fields are added in the order listed, then the list is trimmed to the limit the
        // climb page type gives for boltType.
        climbPage.trimDefns( climbPage.getPageType().getMaxFields(boltType) );
        return climbPage;
    }

    @NonNull
    private static CruxDisplayPage createDefaultKickrPage(int id, @NonNull CruxBoltType boltType) {
        CruxDisplayPage kickrPage = new CruxDisplayPage(CruxDisplayPageType.KICKR, id, 1);
        kickrPage.addDefn(CruxDefnType.POWER_03S);
        kickrPage.addDefn(CruxDefnType.DURATION_ACTIVE);
        kickrPage.addDefn(CruxDefnType.SPEED_CMP_AVG);
        kickrPage.addDefn(CruxDefnType.DISTANCE);
        // Four fields are added, then the list is trimmed to the kickr page type's limit for
        // boltType.
        kickrPage.trimDefns( kickrPage.getPageType().getMaxFields(boltType) );
        return kickrPage;
    }

    @NonNull
    private static CruxDisplayPage createDefaultLapPage(int id, @NonNull CruxBoltType boltType) {
        CruxDisplayPage lapPage = new CruxDisplayPage(CruxDisplayPageType.LAP, id, 5);
        lapPage.addDefn(CruxDefnType.SPEED_CMP_LAP_AVG);
        lapPage.addDefn(CruxDefnType.DISTANCE_LAP);
        lapPage.addDefn(CruxDefnType.LAP_NUMBER);
        lapPage.addDefn(CruxDefnType.DURATION_ACTIVE_LAP);
        lapPage.addDefn(CruxDefnType.SPEED_LAP_AVG);
        lapPage.addDefn(CruxDefnType.SPEED_LAST_LAP_AVG);
        lapPage.addDefn(CruxDefnType.DURATION_ACTIVE_LAST);
        lapPage.addDefn(CruxDefnType.SPEED_BEST_AVG);
        lapPage.addDefn(CruxDefnType.DURATION_ACTIVE_BEST);
        lapPage.addDefn(CruxDefnType.ASCENT_LAP);
        lapPage.addDefn(CruxDefnType.DESCENT_LAP);
        // Eleven lap fields are added, then the list is trimmed to the lap page type's limit for
        // boltType.
        lapPage.trimDefns( lapPage.getPageType().getMaxFields(boltType));
        return lapPage;
    }

    @NonNull
    private static CruxDisplayPage createDefaultMapPage(int id, @NonNull CruxBoltType boltType) {
        CruxDisplayPage mapPage = new CruxDisplayPage(CruxDisplayPageType.MAP, id, 1);
        mapPage.addDefn(CruxDefnType.SPEED_CMP_AVG);
        // A single field is added, then trimmed to the map page type's limit for boltType.
        mapPage.trimDefns( mapPage.getPageType().getMaxFields(boltType));
        return mapPage;
    }

    @NonNull
    private static CruxDisplayPage createDefaultPedalMonitorPage(int id, @NonNull CruxBoltType boltType) {
        CruxDisplayPage pedalMonitorPage = new CruxDisplayPage(CruxDisplayPageType.ELEMNT_PEDAL_MONITOR, id, 4);
        pedalMonitorPage.addDefn(CruxDefnType.POWER_03S);
        pedalMonitorPage.addDefn(CruxDefnType.PIONEER_PM_EFFICIENCY);
        pedalMonitorPage.addDefn(CruxDefnType.POWER_BIKE_LR_BALANCE);
        pedalMonitorPage.addDefn(CruxDefnType.CADENCE);
        pedalMonitorPage.addDefn(CruxDefnType.DISTANCE);
        pedalMonitorPage.addDefn(CruxDefnType.SPEED_CMP_AVG);
        // Six fields are added, then the list is trimmed to the pedal monitor page type's limit
        // for boltType.
        pedalMonitorPage.trimDefns( pedalMonitorPage.getPageType().getMaxFields(boltType) );
        return pedalMonitorPage;
    }

    @NonNull
    private static CruxDisplayPage createDefaultPlannedWorkoutPage(int id, @NonNull CruxBoltType boltType) {
        CruxDisplayPage trainingPage = new CruxDisplayPage(CruxDisplayPageType.PLANNED_WORKOUT, id, 4);
        trainingPage.addDefn(CruxDefnType.PLAN_TARGET_POWER);
        trainingPage.addDefn(CruxDefnType.POWER_03S);
        trainingPage.addDefn(CruxDefnType.PLAN_INTERVAL_REMAINING);
        trainingPage.addDefn(CruxDefnType.PLAN_INTERVAL_COUNT);
        trainingPage.addDefn(CruxDefnType.PLAN_WORKOUT_REMAINING);
        trainingPage.addDefn(CruxDefnType.SPEED_CMP_AVG);
        // Six fields are added, leading with the plan's target power, then the list is trimmed to
        // the planned workout page type's limit.
        trainingPage.trimDefns( trainingPage.getPageType().getMaxFields(boltType) );
        return trainingPage;
    }

    @NonNull
    private static CruxDisplayPage createDefaultSegmentPage(int id, @NonNull CruxBoltType boltType) {
        CruxDisplayPage segmentPage = new CruxDisplayPage(CruxDisplayPageType.SEGMENT, id, 4);
        segmentPage.addDefn(CruxDefnType.SEGMENT_DURATION_ACTIVE);
        segmentPage.addDefn(CruxDefnType.SEGMENT_AHEAD_BEHIND_TIME);
        segmentPage.addDefn(CruxDefnType.SEGMENT_DURATION_TARGET);
        segmentPage.addDefn(CruxDefnType.SEGMENT_DISTANCE_REMAINING);
        segmentPage.addDefn(CruxDefnType.SEGMENT_DURATION_ESTIMATED);
        segmentPage.addDefn(CruxDefnType.GRADE);
        segmentPage.addDefn(CruxDefnType.SPEED);
        // Seven fields are added, five of them segment fields, then the list is trimmed to the
        // segment page type's limit for boltType.
        segmentPage.trimDefns( segmentPage.getPageType().getMaxFields(boltType) );
        return segmentPage;
    }

    @NonNull
    private static CruxDisplayPage createDefaultWorkoutPage(int id, @NonNull CruxBoltType boltType) {
        CruxDisplayPage workoutPage = new CruxDisplayPage(CruxDisplayPageType.WORKOUT, id, 5);
        workoutPage.addDefn(CruxDefnType.SPEED_CMP_AVG);
        workoutPage.addDefn(CruxDefnType.DISTANCE);
        workoutPage.addDefn(CruxDefnType.TIME);
        workoutPage.addDefn(CruxDefnType.DURATION_ACTIVE);
        workoutPage.addDefn(CruxDefnType.SPEED_AVG);
        workoutPage.addDefn(CruxDefnType.SPEED_MAX);
        workoutPage.addDefn(CruxDefnType.ASCENT);
        workoutPage.addDefn(CruxDefnType.GRADE);
        workoutPage.addDefn(CruxDefnType.ELEVATION);
        workoutPage.addDefn(CruxDefnType.TEMPERATURE);
        workoutPage.addDefn(CruxDefnType.DESCENT);
        // Eleven fields are added, then the list is trimmed to the workout page type's limit for
        // boltType.
        workoutPage.trimDefns( workoutPage.getPageType().getMaxFields(boltType) );
        return workoutPage;
    }

}
