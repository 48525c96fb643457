/*
 * A singleton that stores per-chip settings in one SharedPreferences file and reads the fallback
 * from properties. It also derives whether the current process's chip is usable and whether the
 * low channel is closed.
 */
package com.ralvalor.multichip;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralvalor.multichip.utils.CardProcessUtil;
import com.ralvalor.multichip.utils.GetValueFromProperties;

/**
 * 芯片是否可用的设置：SharedPreferences 中的值优先，没有时取 MultiCard.properties。
 */
public class MultiJniApiConfig {

    public enum CanUseFlag {
        ENABLE, UNABLE, DEFAULTED
    }

    private static MultiJniApiConfig instance;
    private Context context;

    private MultiJniApiConfig(Context context) {
        // Holds the application context when one exists, so the singleton does not keep the
        // caller's component.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized MultiJniApiConfig getInstance(Context context) {
        if (instance == null) {
            instance = new MultiJniApiConfig(context);
        }
        return instance;
    }

    /**
     * DEFAULTED 删除设置，之后由配置文件决定。
     */
    public synchronized void setChipCanUseFlag(String chipName, CanUseFlag flag) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                CardProcessUtil.SP_NAME_multi_card_provide_flag, Context.MODE_PRIVATE).edit();
        if (flag == CanUseFlag.DEFAULTED) {
            editor.remove(chipName);
        } else {
            // ENABLE is stored as "true" and UNABLE as "false".
            editor.putString(chipName, String.valueOf(flag == CanUseFlag.ENABLE));
        }
        // The write is synchronous and its result is ignored.
        editor.commit();
    }

    public boolean judgeChipCanUse(String chipName) {
        return CardProcessUtil.judgeIsStartProcess(context, chipName);
    }

    public boolean judgeStateFromProperties(String chipName) {
        // Only the exact text "false" disables; a missing key (default "") or any other value
        // counts as usable.
        return !"false".equals(CardProcessUtil.getMultiCardProperties(context).getProperty(chipName, ""));
    }

    /**
     * 芯片进程（包名:芯片名）中，该芯片可用时返回true；主进程总是true。
     */
    public boolean isCurrentProcessCanUse() {
        // Application.getProcessName needs API level 28 or later.
        String processName = Application.getProcessName();
        int index = processName.indexOf(':');
        // For example, "pkg:chipA" gives index 3 and checks "chipA"; a name with no colon gives −1
        // and returns true.
        return index < 0 || judgeChipCanUse(processName.substring(index + 1));
    }

    public boolean isCloseLowChannel() {
        // Only the exact value "true" closes the low channel; any other value or null gives false.
        return "true".equals(GetValueFromProperties.getValue(context, "config.properties", "closeLowChannel"));
    }
}
