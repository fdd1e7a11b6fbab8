/*
 * Reads a device menu page through reflection. field walks an object's class chain for a private
 * field by name. selected and of use it to reach the page's mAdapter and return its selected item
 * or all its items, and page gives the fragment in the home activity's content container. Tests
 * combine these to keep pressing buttons until a wanted row is selected.
 */
package com.ralrevio.bolt.launch;

import android.app.Fragment;
import android.widget.ListAdapter;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.activity.BHomeActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What a menu page of the device holds: its rows (the menu adapter's items), the row selected, and a field a row draws
 * from.
 */
final class MenuRows {

    private MenuRows() {
    }

    /** The page the home activity shows. */
    static Fragment page(BHomeActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.ha_content);
    }

    /** The menu's selected row, or null where it has none. */
    static Object selected(Fragment menu) {
        Object adapter = field(menu, "mAdapter");
        // A page without mAdapter gives null here instead of failing.
        return adapter == null ? null : field(adapter, "mSelectedItem");
    }

    /**
     * Returns the adapter's items in order, and an empty list when the page has no mAdapter. The
     * cast fails if mAdapter is not a ListAdapter.
     */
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
        // Superclasses are searched too, so fields declared in a base class are found; the first
        // class declaring the name wins, so a subclass field hides a base field of the same name.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // not declared here
            } catch (IllegalAccessException e) {
                // setAccessible(true) has already run, so an access failure is unexpected and
                // fails the test.
                throw new AssertionError(e);
            }
        }
        return null;
    }
}
