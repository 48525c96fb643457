/*
 * A process-wide singleton over one private SharedPreferences file. Values are stored as Base64
 * text with no line breaks and decoded again on read.
 */
package com.ralvalor.datapersistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * 按key保存数据（缓存的pin码），存放在应用私有的 SharedPreferences 中。
 */
public class DataPersistence {
    private static final String FILE_NAME = "data_persistence";
    private static DataPersistence instance;

    private final SharedPreferences preferences;

    private DataPersistence(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized DataPersistence getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; contexts passed later are ignored.
            instance = new DataPersistence(context);
        }
        return instance;
    }

    /**
     * @return 没有保存过时返回null
     */
    public byte[] getData(String key) {
        String value = preferences.getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public int addData(String key, byte[] data) {
        // commit writes synchronously; its success maps to 0 and its failure to -1.
        return preferences.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).commit() ? 0 : -1;
    }

    public int deleteData(String key) {
        // Removing a key that was never stored still commits, normally returning 0.
        return preferences.edit().remove(key).commit() ? 0 : -1;
    }
}
