/*
 * Models a tree of map tile packs, where each pack holds its own tile sets and child packs, and
 * builds that tree from server JSON. fromJson parses the tree recursively and applies per-id
 * versions from an optional lookup. It then calls updateTileCount so that each node caches the
 * total tile count of its subtree. The query methods walk the same tree, collecting descendants or
 * tile sets, finding packs that cover a tile coordinate, or visiting nodes in pre-order through
 * traverse with an early stop.
 */
package com.ralrevio.boltcommon.maps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;

import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.ReadOnlyArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a collection of MapTileSets and an optional sub-collection of {@link BMapTilePack}s.
 */
public class BMapTilePack {

    /**
     * Returning false from onTilePack stops traverse at once, and traverse then returns false.
     */
    public interface TraverseCallback {
        /**
         * @return boolean true to continue
         */
        boolean onTilePack(@NonNull BMapTilePack mapTilePack);
    }

    private final long mId;

    @NonNull
    private final String mName;

    private final long mSizeBytes;

    @NonNull
    private final ReadOnlyArray<BMapTilePack> mChildren;

    @NonNull
    private final ReadOnlyArray<BMapTileSet> mTileSets;

    /**
     * Cached total of tiles in this pack and all descendants. It stays 0 until updateTileCount
     * runs, because the constructor does not compute it.
     */
    private long mTileCount;

    private int mVersion = 1;

    /**
     * Children and tile sets are wrapped as ReadOnlyArray. Callers that build packs directly must
     * call updateTileCount themselves to get a tile count.
     */
    public BMapTilePack(long id,
                        @NonNull String name,
                        long sizeBytes,
                        @NonNull List<BMapTilePack> children,
                        @NonNull List<BMapTileSet> tileSets,
                        int version) {
        mName = name;
        mId = id;
        mSizeBytes = sizeBytes;

        mChildren = new ReadOnlyArray<>(children);
        mTileSets = new ReadOnlyArray<>(tileSets);
        mVersion = version;
    }

    /**
     * @return all descendant BMapTilePacks of this BMapTilePack, direct {@link BMapTilePack#mChildren} first
     */
    @NonNull
    public List<BMapTilePack> getAllSubPacks() {
        // All direct children come first, then each child's descendants in child order. For A with
        // children B and C, where B has child D, the result is [B, C, D].
        List<BMapTilePack> subPacks = new ArrayList<>();
        final int childrenCount = mChildren.size();
        for (int i = 0; i < childrenCount; i++) {
            subPacks.add(mChildren.getNonNull(i));
        }
        for (int i = 0; i < childrenCount; i++) {
            subPacks.addAll(mChildren.getNonNull(i).getAllSubPacks());
        }
        return subPacks;
    }

    /**
     * @return all MapTileSets in this BMapTilePack and its {@link BMapTilePack#mChildren}
     */
    @NonNull
    public List<BMapTileSet> getAllTileSets() {
        // This pack's own tile sets come first, followed by each child's full collection,
        // recursively.
        List<BMapTileSet> tileSets = new ArrayList<>();
        final int tileSetsCount = mTileSets.size();
        for (int i = 0; i < tileSetsCount; i++) {
            tileSets.add(mTileSets.getNonNull(i));
        }
        final int childrenCount = mChildren.size();
        for (int i = 0; i < childrenCount; i++) {
            tileSets.addAll(mChildren.getNonNull(i).getAllTileSets());
        }
        return tileSets;
    }

    public long getId() {
        return mId;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getReadableSize(@NonNull String suffix) {
        return ToString.getSizeString(mSizeBytes, suffix);
    }

    public long getSize() {
        return mSizeBytes;
    }

    @NonNull
    public ReadOnlyArray<BMapTilePack> getChildren() {
        return mChildren;
    }

    public long getTileCount() {
        return mTileCount;
    }

    /**
     * @return only this {@link BMapTilePack} if one of its own tile sets contains a tile at the given coordinate,
     * otherwise the matching {@link BMapTilePack}s among its descendants.
     */
    @NonNull
    public List<BMapTilePack> getTilePacksContainingCoordinate(int x, int y) {
        // Child matches are gathered first, but if any own tile set holds (x, y), only this pack
        // is returned and the child matches are dropped. If neither matches, the list is empty.
        List<BMapTilePack> list = new ArrayList<>();
        final int childrenCount = mChildren.size();
        for (int i = 0; i < childrenCount; i++) {
            list.addAll(mChildren.getNonNull(i).getTilePacksContainingCoordinate(x, y));
        }
        final int tileSetsCount = mTileSets.size();
        for (int i = 0; i < tileSetsCount; i++) {
            if (mTileSets.getNonNull(i).containsCoordinate(x, y)) {
                return Collections.singletonList(this);
            }
        }
        return list;
    }

    @NonNull
    public ReadOnlyArray<BMapTileSet> getTileSets() {
        return mTileSets;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * @return does this BMapTilePack contain other BMapTilePacks
     */
    public boolean isFolder() {
        // A pack counts as a folder only by having child packs, whatever tile sets it also holds.
        return !mChildren.isEmpty();
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    @Override
    public String toString() {
        // The size uses integer division by 1000, so 1500 bytes prints as 1kb.
        return "BMapTilePack [" + mId + " " + mName + " "
                + mSizeBytes / 1000 + "kb subPacks=" + mChildren.size() + " tileSets=" + mTileSets.size()
                + " tileCount=" + mTileCount + " version=" + mVersion + "]";
    }

    /**
     * Recomputes the cached counts of this whole subtree bottom-up; call it after building a pack
     * outside fromJson.
     */
    public void updateTileCount() {
        updateTileCount(this);
    }

    /**
     * Parses each array element into a full pack subtree. Every element must be a JSON object, or
     * getJSONObject throws JSONException.
     */
    @NonNull
    public static List<BMapTilePack> fromJson(@NonNull JSONArray json, @Nullable SparseIntArray versions) throws JSONException {
        List<BMapTilePack> list = new ArrayList<>();
        final int jsonCount = json.length();
        for (int i = 0; i < jsonCount; i++) {
            JSONObject jsonItem = json.getJSONObject(i);
            if (jsonItem != null) {
                BMapTilePack item = BMapTilePack.fromJson(jsonItem, versions);
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Recursively depth-first executes callback on each of the given packs and all their descendants until all
     * have been traversed, or the callback returns false.
     *
     * @return boolean true if complete traversal.
     */
    public static boolean traverse(@NonNull ReadOnlyArray<BMapTilePack> packs, @NonNull TraverseCallback callback) {
        // Stops at the first top-level pack whose subtree traversal is cut short, so later packs
        // are never visited.
        final int count = packs.size();
        for (int i = 0; i < count; i++) {
            if (!traverse(packs.get(i), callback)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recursively depth-first executes callback on the given {@code parent} and all its descendants until all
     * descendants have been traversed, or the callback returns false.
     *
     * @return boolean true if complete traversal.
     */
    public static boolean traverse(@NonNull BMapTilePack parent, @NonNull TraverseCallback callback) {
        // Pre-order: the parent is visited before any child, and a false return prevents its
        // children from being visited at all.
        if (!callback.onTilePack(parent)) {
            return false;
        }

        final ReadOnlyArray<BMapTilePack> children = parent.getChildren();
        final int childCount = children.size();
        for (int i = 0; i < childCount; i++) {
            if (!traverse(children.get(i), callback)) {
                return false;
            }
        }

        return true;
    }

    @NonNull
    private static BMapTilePack fromJson(@NonNull JSONObject json, @Nullable SparseIntArray versions) throws JSONException {
        // name, size and id are required; a missing key makes the org.json getters throw
        // JSONException. The id is read as an int, which is also what the versions lookup needs.
        String name = json.getString("name");
        long size = json.getLong("size");
        int id = json.getInt("id");

        final List<BMapTilePack> subPacks;
        // Missing sub_packs or tile_sets yield an empty list below, so a leaf pack has no children
        // and no sets rather than null.
        if (json.has("sub_packs")) {
            final JSONArray subPacksJson = json.getJSONArray("sub_packs");
            if (subPacksJson != null) {
                subPacks = fromJson(subPacksJson, versions);
            } else {
                subPacks = null;
            }
        } else {
            subPacks = null;
        }

        final List<BMapTileSet> tileSets;
        if (json.has("tile_sets")) {
            final JSONArray tileSetsJson = json.getJSONArray("tile_sets");
            if (tileSetsJson != null) {
                tileSets = BMapTileSet.fromJson(tileSetsJson);
            } else {
                tileSets = null;
            }
        } else {
            tileSets = null;
        }

        // SparseIntArray.get returns 0 for an absent id, so the version stays 1 unless a positive
        // value is stored. For example, a mapping of 7 to 3 gives pack 7 version 3.
        int version = 1;
        if (versions != null) {
            int tilePackVersion = versions.get(id);
            if (tilePackVersion > 0) {
                version = tilePackVersion;
            }
        }

        BMapTilePack tilePack = new BMapTilePack(id,
                name,
                size,
                subPacks == null ? new ArrayList<BMapTilePack>() : subPacks,
                tileSets == null ? new ArrayList<BMapTileSet>() : tileSets,
                version);

        // Children were built and counted first by the recursive fromJson, and this call recounts
        // the whole subtree once more.
        tilePack.updateTileCount();

        return tilePack;
    }

    private static void updateTileCount(@NonNull BMapTilePack tilePack) {
        // Reset first so that repeated calls replace the count instead of adding to it.
        tilePack.mTileCount = 0;
        final int childCount = tilePack.mChildren.size();
        for (int i = 0; i < childCount; i++) {
            BMapTilePack child = tilePack.mChildren.getNonNull(i);
            updateTileCount(child);
            tilePack.mTileCount += child.mTileCount;
        }
        final int tileSetCount = tilePack.mTileSets.size();
        for (int i = 0; i < tileSetCount; i++) {
            BMapTileSet tileSet = tilePack.mTileSets.getNonNull(i);
            // Adds this pack's own tiles to its children's totals. For example, one child with 3
            // tiles plus an own set of 2 coordinates gives 5.
            tilePack.mTileCount += tileSet.getTileCoordinates().size();
        }
    }
}
