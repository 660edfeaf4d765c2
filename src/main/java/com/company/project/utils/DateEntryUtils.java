/*
 * Persists a draft and a list of entries by Java-serializing each value, Base64-encoding the bytes
 * and storing the text under its own key in one private preferences file; reading runs the same
 * steps backwards. Writes use commit, so a save blocks until the file is written and returns
 * whether it succeeded. Any decode or deserialization failure reads as nothing stored, so an
 * unreadable value gives null or an empty list rather than an exception.
 */
package com.company.project.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.company.project.model.DateEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the install form: the entry being edited and the list of saved entries, each
 * kept as a serialized object in SharedPreferences.
 */
public class DateEntryUtils {

    /**
     * Renaming the file or a key leaves data already stored under the old name unread.
     */
    private static final String PREFERENCE_NAME = "date_entry";
    private static final String KEY_ENTRY = "date_entry_info";
    private static final String KEY_ENTRY_LIST = "date_entry_list_info";

    /**
     * @return the entry being edited, or null when none is stored
     */
    public static DateEntry readDateEntryInfo(Context context) {
        return (DateEntry) read(context, KEY_ENTRY);
    }

    /**
     * Stores the entry being edited; null clears it.
     */
    public static boolean saveDateEntryInfo(Context context, DateEntry dateEntry) {
        return save(context, KEY_ENTRY, dateEntry);
    }

    /**
     * @return the saved entries, an empty list when none are stored
     */
    @SuppressWarnings("unchecked")
    public static List<DateEntry> readDateEntryListInfo(Context context) {
        List<DateEntry> list = (List<DateEntry>) read(context, KEY_ENTRY_LIST);
        // Never null: a missing or unreadable list becomes a new empty list.
        return list == null ? new ArrayList<DateEntry>() : list;
    }

    public static boolean saveDateEntryListInfo(Context context, List<DateEntry> dateEntries) {
        // Copied into an ArrayList so the object written is of one serializable list class
        // whatever list type the caller passed.
        return save(context, KEY_ENTRY_LIST, dateEntries == null ? null : new ArrayList<>(dateEntries));
    }

    private static Object read(Context context, String key) {
        String text = preferences(context).getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
            try {
                return in.readObject();
            } finally {
                // The finally block closes the stream even when readObject throws.
                in.close();
            }
        } catch (Exception e) {
            // Bad Base64, truncated bytes or a changed class all end here.
            e.printStackTrace();
            return null;
        }
    }

    private static boolean save(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value == null) {
            // Removing the key makes the next read return null, or an empty list for the list key.
            return editor.remove(key).commit();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream's buffer into the byte array before the bytes are
            // taken.
            out.close();
            return editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
