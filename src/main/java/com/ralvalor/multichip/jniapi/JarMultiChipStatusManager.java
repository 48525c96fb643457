/*
 * Announces card status changes as Android broadcasts through one lazily created shared instance;
 * callers pass a Context, and the card id, chip type and status travel as intent extras.
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.content.Intent;

/**
 * 卡片状态通知：卡片出现（1）或移除（-1）时发出广播。
 */
public class JarMultiChipStatusManager {
    public static final String ACTION_CARD_STATUS = "com.ralvalor.multichip.action.CARD_STATUS";

    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from each
     * making an instance.
     */
    private static JarMultiChipStatusManager instance;

    private JarMultiChipStatusManager() {
    }

    public static synchronized JarMultiChipStatusManager getInstance() {
        if (instance == null) {
            instance = new JarMultiChipStatusManager();
        }
        return instance;
    }

    /**
     * Broadcasts ACTION_CARD_STATUS with the extras "cardId", "chipType" and "status".
     */
    public void sendCardStatus(Context context, String cardId, int chipType, int status) {
        Intent intent = new Intent(ACTION_CARD_STATUS);
        intent.putExtra("cardId", cardId);
        intent.putExtra("chipType", chipType);
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }
}
