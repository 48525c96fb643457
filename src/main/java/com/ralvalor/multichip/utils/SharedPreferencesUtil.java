/*
 * Saves and reads small per-card values in two private SharedPreferences files. PIN try counts are
 * keyed by card id joined with role, and card types are keyed by card id alone. The card-type file
 * also holds one boolean flag under a fixed key. Readers return -1 or false when nothing was
 * saved.
 */
package com.ralvalor.multichip.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {


    //文件名（修饰符0：只能被本应用程序读写）
    private final static String FILE_NAME_MAX_PIN_TRY_COUNT = "maxpintrycount";
    private final static String FILE_NAME_CARDID_TYPE = "cardid_type";

    public static boolean setPinTryCount(Context context, String cardId, int role, int tryCount) {
        //创建SharedPreferences对象
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME_MAX_PIN_TRY_COUNT, Context.MODE_PRIVATE);
        //获取编辑器
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is the card id text followed by the role in decimal, so card "A1" with role 2 is
        // stored as "A12".
        editor.putInt(cardId + role, tryCount);
        // Commit writes synchronously and reports whether the write succeeded, and that result is
        // handed back to the caller.
        return editor.commit();
    }

    public static int getPinTryCount(Context context, String cardId, int role) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME_MAX_PIN_TRY_COUNT, Context.MODE_PRIVATE);
        // -1 means no count has been stored for this card and role.
        return sharedPreferences.getInt(cardId + role, -1);
    }


    public static void saveCardIdAndType(Context context, String cardId, int type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME_CARDID_TYPE, Context.MODE_PRIVATE);
        //获取编辑器
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(cardId, type);
        // Apply writes in the background and gives no result, so the caller cannot learn whether
        // the save failed.
        editor.apply();
    }


    public static int getCardType(Context context, String cardId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME_CARDID_TYPE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(cardId, -1);
    }

    public static void setCcPersistence(Context context, boolean persistence) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME_CARDID_TYPE, Context.MODE_PRIVATE);
        //获取编辑器
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag lives in the same file as the card types, under a fixed key instead of a card
        // id.
        editor.putBoolean("CcPersistence", persistence);
        editor.apply();
    }

    public static boolean getCcPersistence(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME_CARDID_TYPE, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("CcPersistence", false);
    }

}
