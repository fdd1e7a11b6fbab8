/*
 * Wraps one row of a Parse registrations class keyed by device serial number, with a setter and a
 * getter per column. query finds the row for a serial, or builds an unsaved new one that holds
 * only the serial. register trims the names, fills every column through the wrapper, saves the
 * row, and reports a single boolean. The setters change only the local ParseObject; nothing
 * reaches the server until saveInBackground is called.
 */
package com.ralrevio.support.parse;

import android.support.annotation.NonNull;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.List;

public class ParseKickrRegistration {

    private static final Logger L = new Logger("ParseKickrRegistration");

    private static final String PARSE_CLASS = "KICKRRegistrations";

    /**
     * These are the column names in the Parse class; rows are looked up by COL_SERIAL only.
     */
    private static final String COL_SERIAL = "serial_number";
    private static final String COL_PRODUCT = "product_key";
    private static final String COL_NAME_FULL = "name";
    private static final String COL_NAME_FIRST = "first_name";
    private static final String COL_NAME_LAST = "surname";
    private static final String COL_EMAIL = "email";
    private static final String COL_PLATFORM = "platform";

    @NonNull
    private final ParseObject record;

    /**
     * Wraps the given object without copying it, so setter changes land on that object and are
     * sent by saveInBackground.
     */
    public ParseKickrRegistration(@NonNull ParseObject record) {
        this.record = record;
    }

    public void saveInBackground(SaveCallback saveCallback) {
        ParseSaver.saveInBackground(record, saveCallback);
    }

    //
    // SET
    //

    public void setEmail(String val) {
        record.put(COL_EMAIL, val);
    }

    public void setFirstName(String val) {
        record.put(COL_NAME_FIRST, val);
    }

    public void setFullName(String val) {
        record.put(COL_NAME_FULL, val);
    }

    public void setLastName(String val) {
        record.put(COL_NAME_LAST, val);
    }

    public void setPlatform(String val) {
        record.put(COL_PLATFORM, val);
    }

    public void setProduct(String val) {
        record.put(COL_PRODUCT, val);
    }

    //
    // GET
    //

    public String getEmail() {
        return record.getString(COL_EMAIL);
    }

    public String getFirstName() {
        return record.getString(COL_NAME_FIRST);
    }

    public String getFullName() {
        return record.getString(COL_NAME_FULL);
    }

    public String getLastName() {
        return record.getString(COL_NAME_LAST);
    }

    public String getPlatform() {
        return record.getString(COL_PLATFORM);
    }

    public String getProduct() {
        return record.getString(COL_PRODUCT);
    }

    //

    public interface QueryListener {
        void onResult(ParseKickrRegistration result);
    }

    /**
     * Has three outcomes: no rows gives a new unsaved row holding just the serial; one or more
     * rows gives the first row; a query error gives null.
     */
    public static void query(final String serialNumber, final QueryListener listener)
    {
        L.i("query", serialNumber);
        L.i("query calling ParseLogin.login()");

        ParseQuery<ParseObject> query = ParseQuery.getQuery(PARSE_CLASS);
        query.whereEqualTo(COL_SERIAL, serialNumber);

        L.i("query calling ParseQuery.findInBackground()");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    final int size = objects.size();
                    if (size == 0) {
                        L.i("query ParseQuery.findInBackground() OK no records");
                        // This row exists only locally until a caller saves it, as register does.
                        final ParseObject record = new ParseObject(PARSE_CLASS);
                        record.put(COL_SERIAL, serialNumber);
                        final ParseKickrRegistration result = new ParseKickrRegistration(record);
                        listener.onResult(result);
                    } else if (size == 1) {
                        L.i("query ParseQuery.findInBackground() OK 1 record");
                        final ParseObject record = objects.get(0);
                        final ParseKickrRegistration result = new ParseKickrRegistration(record);
                        listener.onResult(result);
                    } else {
                        // Duplicate rows for one serial are logged as an error, and only the first
                        // is used.
                        L.e("query ParseQuery.findInBackground() OK", size, "records, using first");
                        final ParseObject record = objects.get(0);
                        final ParseKickrRegistration result = new ParseKickrRegistration(record);
                        listener.onResult(result);
                    }
                } else {
                    L.e("query ParseQuery.findInBackground() FAILED", e);
                    e.printStackTrace();
                    listener.onResult(null);
                }
            }
        });
    }

    //

    public interface RegisterListener {
        void onResult(boolean success);
    }

    /**
     * firstName and lastName must be non-null, because trim is called on them before the query
     * starts.
     */
    public static void register(final String serialNumber, final String firstName, final String lastName, final String email,
                                final ProductType productType, final RegisterListener listener) {
        L.i("register");

        final String firstNameFixed = firstName.trim();
        final String lastNameFixed = lastName.trim();

        query(serialNumber, new ParseKickrRegistration.QueryListener() {
            @Override
            public void onResult(ParseKickrRegistration result) {
                if (result != null) {
                    L.i("register query OK");
                    result.setFirstName(firstNameFixed);
                    result.setLastName(lastNameFixed);
                    // The full name joins the trimmed parts with one space; for example, " Ann "
                    // and "Lee" give "Ann Lee". The email is stored untrimmed.
                    result.setFullName(firstNameFixed+" " + lastNameFixed);
                    result.setEmail(email);
                    result.setProduct(toProductString(productType));
                    // The platform column is always set to "Android" by this method.
                    result.setPlatform("Android");
                    result.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                L.i("register save OK");
                                listener.onResult(true);
                            } else {
                                L.e("register save FAILED");
                                listener.onResult(false);
                            }
                        }
                    });
                } else {
                    L.e("register query FAILED");
                    // The listener gets false both here and when the save fails, so callers cannot
                    // tell the two failures apart.
                    listener.onResult(false);
                }
            }
        });
    }

    /**
     * Only two product types are mapped; any other type is logged as an error and stored as an
     * empty string.
     */
    private static String toProductString(ProductType productType) {
        switch (productType) {
            case WAHOO_KICKR:
                return "KICKR";
            case WAHOO_KICKR_SNAP:
                return "KICKRSnap";
            default:
                L.e("toProductString unexpected ProductType", productType);
                return "";
        }
    }
}
