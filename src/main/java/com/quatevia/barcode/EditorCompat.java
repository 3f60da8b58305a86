/*
 * Saves SharedPreferences edits with apply when that method exists and falls back to commit
 * otherwise. The method is looked up once by reflection and kept as null when it is absent. Any
 * failure while invoking it also drops through to commit, so the edit is still written either way.
 */
package com.quatevia.barcode;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract class EditorCompat {
    /**
     * Resolved once, when the class initializes, and reused by every apply call.
     */
    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        Method method = null;
        try {
            /**Gracefully degrade to using commit method.
             * If no such method apply, use commit directly.
             */
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException ignored) {
        }
        return method;
    }

    public static void apply(SharedPreferences.Editor editor) {
        boolean applied = false;
        try {
            if (applyMethod != null) {
                applyMethod.invoke(editor);
                applied = true;
            }
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (IllegalAccessException ignored) {
        }

        // applied stays false when the method is missing or the reflective call threw.
        if (!applied) {
            editor.commit();
        }
    }
}
