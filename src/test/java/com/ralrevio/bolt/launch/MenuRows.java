package com.ralrevio.bolt.launch;

import android.app.Fragment;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What a menu page of the device holds: its rows (the menu adapter's items), and a field a row draws from. */
final class MenuRows {

    private MenuRows() {
    }

    static List<Object> of(Fragment menu) {
        List<Object> rows = new ArrayList<>();
        ListAdapter adapter = (ListAdapter) field(menu, "mAdapter");
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /** The named field of the object or its classes, or null where it has none. */
    static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // not declared here
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }
}
