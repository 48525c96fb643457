/*
 * Reads one key from a properties file in the app's assets, loading the whole file again on each
 * call.
 */
package com.ralvalor.multichip.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取assets下配置文件中的值
 */
public class GetValueFromProperties {

    /**
     * @return 文件或键不存在时返回null
     */
    public static String getValue(Context context, String fileName, String key) {
        Properties properties = new Properties();
        // A missing or unreadable file is only logged and leaves properties empty, so getProperty
        // then returns null.
        try (InputStream is = context.getAssets().open(fileName)) {
            properties.load(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties.getProperty(key);
    }
}
