/*
 * Helpers that write and read values in the private "share_data" preferences file. put picks the
 * typed setter from the value's runtime type and saves through EditorCompat. setBoolean instead
 * commits synchronously. getString returns the caller's default when the key is absent.
 */
package com.quatevia.barcode;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * save SharePreferences
 */
public abstract class SPUtils {

    public static void put(Context context, String key, Object object) {
        SharedPreferences preferences = context.getSharedPreferences(
                "share_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (object instanceof String) {
            editor.putString(key, (String)object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer)object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean)object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float)object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long)object);
        } else {
            // Any other type is stored as its toString text, so a Double 1.5 is saved as "1.5"; a
            // null value matches no branch and throws NullPointerException here.
            editor.putString(key, object.toString());
        }

        EditorCompat.apply(editor);
    }

    public static void setBoolean(Context context, String key, boolean object) {
        SharedPreferences preferences = context.getSharedPreferences("share_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, object);
        // commit writes to disk on the calling thread before it returns.
        editor.commit();
    }


    public static String getString(Context context, String key, String defaultObject) {
        SharedPreferences sp = context.getSharedPreferences("share_data",
                Context.MODE_PRIVATE);
        // Throws ClassCastException if the key holds a non-string value, such as an Integer stored
        // by put.
        return sp.getString(key, defaultObject);
    }

}
