/*
 * Keeps a per-connection record of capabilities found at run time, in a private SharedPreferences
 * file named after the connection's id. register records one capability type by storing true under
 * its enum name. populate later adds every recorded type back into a caller's set, so the record
 * persists across process restarts.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Set;

public class CapabilityStore {
    
    @NonNull 
    private static final Logger logger = new Logger("CapabilityStore");

    private static final String CAPABILITY_STORE = "com.ralrevio.connector.conn.connections.params.CapabilityStore";
    
    @NonNull
    private static SharedPreferences getPrefs(@NonNull Context context, @NonNull ConnectionParams connectionParams) {
        // Each id gets its own preferences file, so two params with the same id share one record.
        final String name = CAPABILITY_STORE + "-" +  connectionParams.getId();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    
    public static void register(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull CapabilityType capabilityType) {
        getPrefs(context, connectionParams).edit().putBoolean(capabilityType.name(), true).apply();
    }

    static void populate(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull Set<CapabilityType> capabilities) {
        final SharedPreferences prefs = getPrefs(context, connectionParams);
        final Set<String> set = prefs.getAll().keySet();
        
        // Only the keys are read and the stored boolean is ignored. A key that no longer names a
        // CapabilityType is logged and skipped, and the remaining keys are still added.
        for (String name : set) {
            try {
                final CapabilityType capabilityType = Enum.valueOf(CapabilityType.class, name);
                capabilities.add(capabilityType);
                
            } catch (Exception e) {
                logger.e("populate Exception", e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
}
