package com.ralvalor.tmcjar;

import android.content.Context;

/**
 * The card front that covercard.CardManager drives: it opens a SecureSmsClient, which takes the
 * first of its channels that works, and passes APDUs through it as hex. The answer comes back as
 * hex, the card's status word first; null when no channel is open or the card gave no answer.
 */
public class JCard {

    public interface JCSupported {
        void isSupported(boolean supported);
    }

    private SecureSmsClient client;

    public JCard() {
    }

    public void setPrintLog(boolean printLog) {
        CommonUtils.printLog = printLog;
    }

    public String getOtiType() {
        switch (client == null ? -1 : client.getState()) {
            case SecureSmsClient.MODE_PRIMARY:
                return "High Speed 1";
            case SecureSmsClient.MODE_SECONDARY:
                return "High Speed 2";
            case SecureSmsClient.MODE_TERTIARY:
                return "Low Speed1";
            default:
                return "Not Support";
        }
    }

    public void OpenJCardService(Context context, final JCSupported callback) {
        client = new SecureSmsClient(context, new SecureSmsClient.ReadyListener() {
            @Override
            public void onReady(boolean ready) {
                callback.isSupported(ready);
            }
        });
    }

    public void CloseSEService() {
        if (client != null) {
            client.close();
        }
    }

    public String SendAPDU(String apdu) {
        if (client == null) {
            return null;
        }
        return HexUtils.bytesToHex(client.send(HexUtils.hexToBytes(apdu)));
    }
}
