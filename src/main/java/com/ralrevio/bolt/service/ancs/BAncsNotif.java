/*
 * Decodes an 8-byte notification header into an immutable BAncsNotif holding an event action, five
 * flag booleans, a category, a category count and a notification UID. decode is the only way to
 * build one, and it returns null when the event or category code has no enum constant or when
 * decoding throws. The nested Action and Category enums map wire codes to constants through
 * SparseArray lookups built once per enum.
 */
package com.ralrevio.bolt.service.ancs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;

public class BAncsNotif {

    private static final Logger L = new Logger("BAncsNotif");

    private final boolean mIsSilent;
    private final boolean mIsImportant;
    private final boolean mIsPreExisting;
    private final boolean mIsPositiveAction;
    private final boolean mIsNegativeAction;

    @NonNull
    private final Action mAction;
    @NonNull
    private final Category mCategory;
    private final int mCategoryCount;
    private final long mNotificationUID;

    /**
     * Each flag is one bit of eventFlags, e.g. 0x06 sets important and pre-existing and leaves the
     * other three false; bits above 0x10 are ignored.
     */
    private BAncsNotif(@NonNull Action action, int eventFlags, @NonNull Category category, int categoryCount, long notificationUid) throws Exception {
        mAction = action;
        mIsSilent = (eventFlags & 0x01) > 0;
        mIsImportant = (eventFlags & 0x02) > 0;
        mIsPreExisting = (eventFlags & 0x04) > 0;
        mIsPositiveAction = (eventFlags & 0x08) > 0;
        mIsNegativeAction = (eventFlags & 0x10) > 0;
        mCategory = category;
        mCategoryCount = categoryCount;
        mNotificationUID = notificationUid;
    }

    @Override
    public String toString() {
        return "BAncsNotif [" + mNotificationUID + " " + mAction + " " + mCategory + "]";
    }

    @Nullable
    static BAncsNotif decode(@NonNull byte[] data) {
        try {
            final Decoder decoder = new Decoder(data);
            final int eventId = decoder.uint8();
            final int eventFlags = decoder.uint8();
            final int categoryId = decoder.uint8();
            final int categoryCount = decoder.uint8();
            final long notificationUid = decoder.uint32();

            final Action action = Action.fromCode(eventId);
            if (action == null) {
                L.e("decode invalid eventID " + eventId);
                return null;
            } else {
                final Category category = Category.fromCode(categoryId);
                if (category == null) {
                    L.e("decode invalid categoryID " + categoryId);
                    return null;
                } else {
                    return new BAncsNotif(action, eventFlags, category, categoryCount, notificationUid);
                }
            }

        } catch (Exception e) {
            // Any exception thrown while decoding is logged and turned into null, so callers only
            // need a null check.
            L.e("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public boolean isIsSilent() {
        return mIsSilent;
    }

    public boolean isIsImportant() {
        return mIsImportant;
    }

    public boolean isIsPreExisting() {
        return mIsPreExisting;
    }

    public boolean isIsPositiveAction() {
        return mIsPositiveAction;
    }

    public boolean isIsNegativeAction() {
        return mIsNegativeAction;
    }

    @NonNull
    public Action getAction() {
        return mAction;
    }

    @NonNull
    public Category getCategory() {
        return mCategory;
    }

    public int getCategoryCount() {
        return mCategoryCount;
    }

    public long getNotificationUID() {
        return mNotificationUID;
    }

    /**
     * REMOVE is the only action that makes this true and isAddModify covers the other two, so
     * exactly one of the pair holds for every decoded header.
     */
    public boolean isRemove() {
        return mAction == Action.REMOVE;
    }
    
    public boolean isAddModify() {
        return mAction == Action.ADD || mAction == Action.MODIFY;
    }

    /**
     * Codes 0 to 2 carried in the header's first byte.
     */
    enum Action {
        ADD(0),
        MODIFY(1),
        REMOVE(2),
        ;
        
        
        @NonNull
        public static final Action[] VALUES = values();

        /**
         * Filled when the enum class initializes; a duplicate code stops initialization with an
         * AssertionError instead of letting a later constant shadow an earlier one.
         */
        @NonNull
        private static SparseArray<Action> CODE_LOOKUP = new SparseArray<>();
        static {
            for (Action value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(value.code, value);
            }
        }
        
        private final int code;

        Action(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for a code with no constant, e.g. 3, which decode treats as an invalid
         * header.
         */
        @Nullable
        public static Action fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
    
    /**
     * Codes 0 to 11 carried in the header's third byte; the manager only acts on IncomingCall,
     * MissedCall, Social, Email and Location.
     */
    enum Category {
        Other(0),
        IncomingCall(1),
        MissedCall(2),
        Voicemail(3),
        Social(4),
        Schedule(5),
        Email(6),
        News(7),
        HealthAndFitness(8),
        BusinessAndFinance(9),
        Location(10),
        Entertainment(11),
        ;

        @NonNull
        public static final Category[] VALUES = values();
        
        /**
         * Same uniqueness check as Action's lookup; fromCode returns null for any code outside 0
         * to 11.
         */
        @NonNull
        private static SparseArray<Category> CODE_LOOKUP = new SparseArray<>();
        static {
            for (Category value : VALUES) {
                if (CODE_LOOKUP.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(value.code, value);
            }
        }

        private final int code;

        Category(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static Category fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

}
