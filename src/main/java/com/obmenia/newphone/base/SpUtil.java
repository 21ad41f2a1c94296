/*
 * Stores and reads a handful of boolean flags in SharedPreferences, either in a private named file
 * or in the app's default preferences file, depending on the constructor. Each getter falls back
 * to false when its key has never been written. Each setter writes through one shared editor and
 * commits at once.
 */
package com.obmenia.newphone.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SpUtil {
    /**
     * Chosen once in the constructor; every getter and setter uses this same file.
     */
    SharedPreferences sp;
    /**
     * Created once and reused by every setter; each setter commits straight away, so no write
     * waits on a later call.
     */
    SharedPreferences.Editor editor;

    public SpUtil(Context context, String fileName) {
        sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public SpUtil(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sp.edit();
    }

    public boolean isFirstRun() {
        return sp.getBoolean("isfirst", false);
    }

    public void setFirstRun(boolean isFirst) {
        editor.putBoolean("isfirst", isFirst);
        // commit() writes synchronously, so the value can be read back on the next line.
        editor.commit();
    }

    public boolean isLogined() {
        return sp.getBoolean("islogin", false);
    }

    public void setLogined(boolean islogined) {
        editor.putBoolean("islogin", islogined);
        editor.commit();
    }
    public boolean isSecondLogined() {
        return sp.getBoolean("issecondlogin", false);
    }

    public void setSecondLogined(boolean islogined) {
        editor.putBoolean("issecondlogin", islogined);
        editor.commit();
    }
    public boolean isRefrash() {
        return sp.getBoolean("isrefrash", false);
    }

    public void setRefrash(boolean islogined) {
        editor.putBoolean("isrefrash", islogined);
        editor.commit();
    }


    public boolean isPrintBill() {
        return sp.getBoolean("isPrintBill", false);
    }

    public void setPrintBill(boolean islogined) {
        editor.putBoolean("isPrintBill", islogined);
        editor.commit();
    }
    public boolean isPrintCheckout() {
        return sp.getBoolean("isPrintCheckout", false);
    }

    public void setPrintCheckout(boolean islogined) {
        editor.putBoolean("isPrintCheckout", islogined);
        editor.commit();
    }
}
