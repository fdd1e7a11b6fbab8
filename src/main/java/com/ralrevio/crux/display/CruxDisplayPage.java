/*
 * Holds one display page: its type, id, default zoom level, enabled flag, title and an ordered
 * list of field types, plus a pedal-monitor graph setting that matters only for
 * ELEMNT_PEDAL_MONITOR pages. Callers edit the field list through the add, remove, replace and
 * trim methods, and addDefn refuses duplicates. The page round-trips through two formats: encode
 * and decode use a fixed binary field order, while toJson and fromJson use named JSON keys. Only
 * the binary form carries the pedal graph type.
 */
package com.ralrevio.crux.display;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout in which a number of CruxDefns are displayed.
 */
public final class CruxDisplayPage {

	@NonNull
	private static final Logger L = new Logger("CruxDisplayPage");

	@NonNull
	private final Array<CruxDefnType> mCruxDefnTypes = new Array<>();

	private boolean mEnabled = true;

	private final int mId, mDefaultZoomLevel;

	@NonNull
	private String mTitle = "";

	@NonNull
	private final CruxDisplayPageType mCruxDisplayPageType;
	
	/**
	 * Value from CruxPedalMonitorGraphType; only its low three bits reach the binary form, and
	 * only for ELEMNT_PEDAL_MONITOR pages.
	 */
	private int mCruxPedalMonitorGraphType;

	public CruxDisplayPage(@NonNull CruxDisplayPageType cruxDisplayPageType, int id, int defaultZoomLevel) {
		mId = id;
		mCruxDisplayPageType = cruxDisplayPageType;
		mDefaultZoomLevel = defaultZoomLevel;
		
		// Pedal-monitor pages start on FORCE_VECTORS_POWER_LR and every other type on NONE; decode
		// and fromJson both rely on this default.
		switch (cruxDisplayPageType) {
		case ELEMNT_PEDAL_MONITOR:
			mCruxPedalMonitorGraphType = CruxPedalMonitorGraphType.FORCE_VECTORS_POWER_LR;
			break;
		default:
			mCruxPedalMonitorGraphType = CruxPedalMonitorGraphType.NONE;
			break;
		}
	}

	public boolean addDefn(@NonNull CruxDefnType cruxDefnType, int index) {
		if (mCruxDefnTypes.contains(cruxDefnType)) {
			L.w("addDefn", cruxDefnType, "already exists");
			return false;
		}
		
		// An index past the end becomes an append: with 3 entries, index 10 becomes 3.
		index = Math.min(index, mCruxDefnTypes.size());
		
		L.i("addDefn", cruxDefnType, "to index", index);
		
		mCruxDefnTypes.add(index, cruxDefnType);
		return true;
	}

	public boolean addDefn(@NonNull CruxDefnType cruxDefnType) {
		if (mCruxDefnTypes.contains(cruxDefnType)) {
			L.w("addDefn", cruxDefnType, "already exists");
			return false;
		}
		
		mCruxDefnTypes.add(cruxDefnType);
		
		L.i("addDefn", cruxDefnType, "size=", mCruxDefnTypes.size());
		return true;
	}
	
	public void clearDefns() {
		mCruxDefnTypes.clear();
	}

	/**
	 * True once any stored type is accepted by category.contains; an empty page returns false.
	 */
	public boolean contains(@NonNull CruxDefnCategory category) {
		for (CruxDefnType cruxDefnType : mCruxDefnTypes) {
			if (category.contains(cruxDefnType)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsDefn(@NonNull CruxDefnType cruxDefnType) {
		return mCruxDefnTypes.contains(cruxDefnType);
	}

	public void encode(@NonNull Encoder encoder) {
		// Starts with all 16 bits set, so non-pedal pages send 0xFFFF. For a pedal-monitor page
		// the AND keeps only the graph type's low three bits: TORQUE_CHART_POWER_LR (4) encodes as
		// 0x0004, and a stored 9 would encode as 1.
		int pageSpecificCfgData = 0xFFFF;

		switch (mCruxDisplayPageType) {
		case ELEMNT_PEDAL_MONITOR:
			pageSpecificCfgData &= (mCruxPedalMonitorGraphType & 0x0007);
			break;
		default:
			break;
		}
		
		// Order and widths must match decode exactly: uint16 id, uint8 type code, uint8 zoom, bool
		// enabled, length-prefixed title, uint16 config bits, uint8 field count, then a uint16
		// code per field.
		encoder.format(0);
		encoder.uint16(mId);
		encoder.uint8(mCruxDisplayPageType.getCode());
		encoder.uint8(mDefaultZoomLevel);
		encoder.bool(mEnabled);
		encoder.stringWithLen(mTitle);
		encoder.uint16(pageSpecificCfgData);
		encoder.uint8(mCruxDefnTypes.size());
		for (CruxDefnType cruxDefnType : mCruxDefnTypes) {
			encoder.uint16(cruxDefnType.getCode());
		}
	}

	@NonNull
	public Array<CruxDefnType> getCruxDefnTypes() {
		return new Array<>(mCruxDefnTypes);
	}

	@NonNull
	public Array<CruxDefn> getCruxDefns() {
		final Array<CruxDefn> cruxDefns = new Array<>();
		for (CruxDefnType cruxDefnType : mCruxDefnTypes) {
			cruxDefns.add(cruxDefnType.getStdDefn());
		}
		return cruxDefns;
	}

	@NonNull
	public CruxDisplayPageType getCruxDisplayPageType() {
		return mCruxDisplayPageType;
	}
	
	public int getCruxPedalMonitorGraphType() {
		return mCruxPedalMonitorGraphType;
	}
	
	public void setCruxPedalMonitorGraphType(int cruxPedalMonitorGraphType) {
		mCruxPedalMonitorGraphType = cruxPedalMonitorGraphType;
	}

	public int getDefaultZoomLevel() {
		return mDefaultZoomLevel;
	}

	@Nullable
	public CruxDefnType getDefn(int index) {
		return mCruxDefnTypes.get(index); 
	}

	public int getDefnCount() {
		return mCruxDefnTypes.size();
	}

	public int getDefnCountToDisplay(@NonNull CruxBoltType cruxBoltType) {
		// Caps the stored count at the type's limit for the device. A WORKOUT page with 12 fields
		// shows 9 when isBolt() is true and 11 otherwise, and a GRAPH page shows 0.
		return Math.min(mCruxDefnTypes.size(), getPageType().getMaxFields(cruxBoltType));
	}

	public int getId() {
		return mId;
	}

	@NonNull
	public final CruxDisplayPageType getPageType() {
		return mCruxDisplayPageType;
	}

	@NonNull
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(@NonNull String title) {
		mTitle = title;
	}

	public int indexOfDefn(@NonNull CruxDefnType cruxDefnType) {
		return mCruxDefnTypes.indexOf(cruxDefnType);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		L.i("setEnabled", enabled); 
		mEnabled = enabled;
	}

	/**
	 * Matches by CruxDefnCategory.fromDefn equality, not by category.contains as the contains
	 * method does. Deletion goes through iterator.remove so the walk can continue, and the return
	 * is the number removed, 0 when nothing matched.
	 */
	public int removeAll(CruxDefnCategory category) {
		L.i("removeAll", category);
		
		int count = 0;
		
		Iterator<CruxDefnType> iterator = mCruxDefnTypes.iterator();
		
		while (iterator.hasNext()) {
			CruxDefnType cruxDefnType = iterator.next();
			CruxDefnCategory cruxDefnCategory = CruxDefnCategory.fromDefn(cruxDefnType);
			
			L.v("removeAll checking", cruxDefnType, cruxDefnCategory);
			
			if (cruxDefnCategory == category) {
				L.i("removeAll removing", cruxDefnType);
				iterator.remove();
				count++;
			}
		}
		
		return count;
	}

	@Nullable
	public CruxDefnType removeDefn(int index) {
		CruxDefnType cruxDefnType = mCruxDefnTypes.remove(index);
		L.i("removeDefn", cruxDefnType, "from index", index); 
		return cruxDefnType;
	}

	public boolean removeDefn(@NonNull CruxDefnType cruxDefnType) {
		boolean success = mCruxDefnTypes.remove(cruxDefnType);
		L.i("removeDefn", cruxDefnType, success ? "OK" :"NOT FOUND"); 
		return success;
	}

	public void replaceDefn(@NonNull CruxDefnType cruxDefnType, int index) {
		// Removes and then inserts at the same index, so the new type takes the old one's
		// position; no duplicate check is made here.
		CruxDefnType old = mCruxDefnTypes.remove(index);
		mCruxDefnTypes.add(index, cruxDefnType);
		L.i("replaceDefn", old, "with", cruxDefnType,"at index",index); 
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", mCruxDisplayPageType.getCode());
		jsonObject.put("id", mId);
		jsonObject.put("zoomLevel", mDefaultZoomLevel);
		jsonObject.put("enabled", mEnabled);
		jsonObject.put("title", mTitle);

		JSONArray json = new JSONArray();
		for (CruxDefnType type : mCruxDefnTypes) {
			json.put(type.getCode());
		}
		jsonObject.put("defns", json);
		return jsonObject;
	}

	@Override
	public String toString() {
		return "CruxDisplayPage [" + mCruxDisplayPageType + " " + mId + " enabled=" + mEnabled
				+ " defns=" + mCruxDefnTypes.size() + "]";
	}
	

	/**
	 * Remove defn(s) to ensure defn count is the maximum specified. Removes defn(s) from the bottom of the stack.
	 */
	public void trimDefns(int count) {
		// A count of 0 empties the page, and a count at or above the current size changes nothing.
		while (mCruxDefnTypes.size() > count) {
			mCruxDefnTypes.remove(mCruxDefnTypes.size()-1);
		}
	}
	
	@Nullable
	public static CruxDisplayPage decode(@NonNull Decoder decoder) {
		decoder.format(0);
		
		int id               = decoder.uint16();
		int typeCode         = decoder.uint8();
		int zoomLevel        = decoder.uint8();
		boolean enabled      = decoder.bool();
		String title         = decoder.stringWithLen();
		int pageSpecificCfgData  = decoder.uint16();
		int cruxDefnTypesCount = decoder.uint8();

		// Every field code is read before the page type is checked, so even when this returns null
		// the decoder has consumed the whole page record. Codes that fromCode does not know are
		// logged and skipped rather than failing the page.
		Array<CruxDefnType> cruxDefnTypes = new Array<>();
		for (int idx = 0; idx < cruxDefnTypesCount; ++idx) {
			int cruxDefnTypeCode = decoder.uint16();
			
			CruxDefnType cruxDefnType = CruxDefnType.fromCode(cruxDefnTypeCode);
			if (cruxDefnType != null) {
				cruxDefnTypes.add(cruxDefnType);
			} else {
				L.e("decode unexpected defnCode " + cruxDefnTypeCode);
			}
		}

		CruxDisplayPageType cruxDisplayPageType = CruxDisplayPageType.fromCode(typeCode);
		
		if (cruxDisplayPageType == null) {
			L.e("decode unexpected typeCode " + typeCode);
			return null;
		}

		CruxDisplayPage cruxDisplayPage = new CruxDisplayPage(cruxDisplayPageType, id, zoomLevel);
		
		cruxDisplayPage.mEnabled = enabled;
		cruxDisplayPage.mTitle = title;
		// Decoded types are added directly, without the duplicate check that addDefn applies.
		cruxDisplayPage.mCruxDefnTypes.addAll(cruxDefnTypes);
		
		switch (cruxDisplayPageType) {
		case ELEMNT_PEDAL_MONITOR: {
			// Only the low three bits carry the graph type. Values 0 and 7 fail isValid and fall
			// back to FORCE_VECTORS_POWER_LR; for example 0xFFFF masks to 7 and falls back.
			int cruxPedalMonitorGraphType = pageSpecificCfgData & 0x0007;
			if (CruxPedalMonitorGraphType.isValid(cruxPedalMonitorGraphType)) {
				cruxDisplayPage.mCruxPedalMonitorGraphType = cruxPedalMonitorGraphType;
			} else {
				L.w("decode pageSpecificCfgData invalid", pageSpecificCfgData, cruxPedalMonitorGraphType);
				cruxDisplayPage.mCruxPedalMonitorGraphType = CruxPedalMonitorGraphType.FORCE_VECTORS_POWER_LR;
			}
		} break;
		default:
			break;
		
		}

		return cruxDisplayPage;
	}

	@NonNull
	public static CruxDisplayPage fromJson(@NonNull JSONObject jsonObject) throws JSONException {
		int id = jsonObject.getInt("id");

		int typeCode = jsonObject.getInt("type");
		CruxDisplayPageType cruxDisplayPageType = CruxDisplayPageType.fromCode(typeCode);
		
		// Unlike decode, an unknown page type or field code here throws JSONException instead of
		// returning null or skipping the code.
		if (cruxDisplayPageType == null) { throw new JSONException("Unexpected typeCode "+typeCode); }

		int zoomLevel = jsonObject.getInt("zoomLevel");

		// The JSON has no graph-type key, so a pedal-monitor page keeps the constructor's
		// FORCE_VECTORS_POWER_LR.
		CruxDisplayPage cruxDisplayPage = new CruxDisplayPage(cruxDisplayPageType, id, zoomLevel);

		cruxDisplayPage.mEnabled = jsonObject.getBoolean("enabled");

		String title = jsonObject.getString("title");
		cruxDisplayPage.mTitle = (title == null) ? "" : title;

		JSONArray defns = jsonObject.getJSONArray("defns");
		if (defns != null) {
			for (int i = 0; i < defns.length(); i++) {
				int defnCode = defns.getInt(i);
				CruxDefnType defnType = CruxDefnType.fromCode(defnCode);
				if (defnType != null) {
					cruxDisplayPage.mCruxDefnTypes.add(defnType);
				} else {
					throw new JSONException("Unexpected defnCode "+defnCode);
				}
			}
		}
		return cruxDisplayPage;
	}
}
