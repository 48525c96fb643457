/*
 * Decides whether a named multi-card feature is on by reading a string flag from private
 * SharedPreferences and, only when that is empty, from a properties file in assets that is loaded
 * once and cached statically. Only the exact value "false" turns a feature off.
 */
package com.ralvalor.multichip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 多卡在本地文件控制是否启动某功能
 *
 */
public class CardProcessUtil {

    public static final String ASSET_FILE_NAME = "MultiCard.properties";

    public static final String SP_NAME_multi_card_provide_flag = "multi_card_provide_flag";

    private static Properties multiCardProperties;

    /**
     * 判断是否启动某功能，先取SharedPreferences，再取配置文件
     */
    public static synchronized boolean judgeIsStartProcess(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME_multi_card_provide_flag, Context.MODE_PRIVATE);
        // The empty default makes a missing preference fall through to the asset file.
        String flag = sp.getString(key, "");
        if (TextUtils.isEmpty(flag)) {
            //SharedPreferences没有取到值时
            Properties properties = getMultiCardProperties(context);
            flag = properties.getProperty(key, "");
        }

        // The match is case-sensitive, so "False", a missing key or a failed asset load all give
        // true.
        if ("false".equals(flag)) {
            return false;
        } else {
            //默认都是true
            return true;
        }

    }

    /**
     * 获取配置文件内容
     */
    public static Properties getMultiCardProperties(Context context) {
        if (multiCardProperties == null) {
            try {
                // This is created before opening the asset, so if the open fails an empty
                // Properties stays cached, is never retried and never returns null.
                multiCardProperties = new Properties();
                //assets路径下
                InputStream is = context.getAssets().open(ASSET_FILE_NAME);
                multiCardProperties.load(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return multiCardProperties;
    }
}
