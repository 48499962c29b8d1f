/*
 * A static key-value wrapper over the preferences object held in NVContext.data. Each method fills
 * that object from NVContext.getEncryptedSharedPreferences() on first use, so callers need no
 * setup call. Each write uses its own editor and apply(), so writes are queued rather than waited
 * on, and a null string value removes the key. Reads return null or -1 when a key is absent.
 */
package com.fennovan.storage;

import com.fennovan.NVContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class DataStore  {

    /**
     * Writes each map entry through a separate editor and apply(). A null or empty map returns
     * before the preferences are loaded at all.
     */
    public static synchronized void saveData(HashMap<String, String> data) {
        if (data == null || data.size() == 0) {
            return;
        }
        Set keys = data.keySet();
        Iterator iter = keys.iterator();
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }

        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = data.get(key);
            NVContext.data.edit().putString(key, value).apply();
        }
        // asynchronous commit
        NVContext.data.edit().apply();
    }

    public static synchronized void saveData(String key, String data) {
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        // A null value deletes the key, so a later getData for that key returns null.
        if (data != null) {
            NVContext.data.edit().putString(key, data).apply();
        } else {
            NVContext.data.edit().remove(key).apply();
        }
    }

    public static void updateData(String key, String value) {
        saveData(key, value);
    }

    public static synchronized void saveData(String key, long data) {
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        NVContext.data.edit().putLong(key, data).apply();
    }

    public static synchronized String getData(String key) {
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        return NVContext.data.getString(key, null);
    }

    /**
     * Falls back when the stored value is not a long. For example, a key saved through
     * saveData(String, String) as "42" makes getLong throw, so the string is parsed and 42 is
     * returned. An absent key or unparsable text gives -1, the same as a stored -1.
     */
    public static synchronized long getDataLong(String key) {
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        long rv;
        try {
            rv = NVContext.data.getLong(key, -1);
        } catch (Exception ex) {
            String s = NVContext.data.getString(key, "-1");
            try {
                rv = Long.parseLong(s);
            } catch (Exception e2) {
                rv = -1;
            }
        }

        return rv;
    }

    public static boolean isStoreEmpty() {
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        // Any exception from getAll() is treated as an empty store.
        try {
            return (NVContext.data.getAll().isEmpty());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns the value of the first key, in list order, that has a string stored, or null if none
     * has. For keys ["a","b"] where only "b" is set, the value of "b" is returned. An empty list
     * gives null.
     */
    public static String getData(ArrayList<String> lKeys) {
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        for (int i = 0, il = lKeys.size(); i < il; i++) {
            String s = NVContext.data.getString(lKeys.get(i), null);
            if (s != null) {
                return s;
            }
        }
        return null;
    }
}
