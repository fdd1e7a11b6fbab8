/*
 * Looks up the display name stored in the device contacts for a phone number through the
 * PhoneLookup content provider. It falls back to the number itself when no row matches or the
 * query throws; a null cursor yields null.
 */
package com.ralrevio.support.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

/**
 * Contains handy Contact related helper methods.
 */
public class ContactsHelper {
    
    @NonNull
    private final static Logger L = new Logger("ContactsHelper");
    
    /**
     * Returns the name for the specified number, or the number itself if no contact was found.
     */
    @Nullable
    public static String getContactName(@NonNull Context context, @NonNull String number) {
        Cursor cursor = null;
        Uri uri = null;
        
        String name = number;
        
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The number is URI-encoded so characters such as '#' or spaces stay part of the path
            // segment instead of being read as URI syntax.
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = contentResolver.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            
            if (cursor == null) {
                L.e("getContactName cursor null", uri);
                return null;
            }
            if (!cursor.moveToFirst()) {
                L.i("getContactName NOT FOUND", uri);
            } else {
                int columnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                name = cursor.getString(columnIndex);
                
                L.i("getContactName OK", uri);
            }
        } 
        catch (Exception e) {
            // On failure the method returns whatever name holds, which is the number unless a
            // contact name was already read.
            L.e("getContactName Exception", number, e);
            e.printStackTrace();
            return name;
        }
        
        // Reached only when the query returned a cursor, so cursor is non-null here.
        try {
            if (cursor.isClosed() == false) {
                cursor.close();
            }
        }
        catch (Exception e) {
            L.e("getContactName Exception", number, e);
            e.printStackTrace();
        }
        return name;
    }
    
}
