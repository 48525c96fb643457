/*
 * Supplies a virtual HSM's device id, card id, data file and password from a lazily created
 * singleton. getId reads a cached id from SharedPreferences, or falls back to the Android id, then
 * IMEI, then MAC address. getCardId derives the card id from that id and persists both values
 * together. getVhsmDatFile and getVhsmPwd both rely on getCardId, and every resolved value is
 * memoized in fields, so later calls reuse the first values found.
 */
package com.ralvalor.multichip.process.vhsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.ralvalor.multi.unitepin.jar.MultiChipUnitePinManager;
import com.ralvalor.multichip.utils.PermissionUtil;

import java.io.File;

public class DefaultVhsmBean extends VhsmBean {

    private static DefaultVhsmBean instance;
    private Context context;
    private String defaultId;
    private String defaultCardId;
    private File defaultVhsmFile;
    private static final String CACHE_FILE_NAME = "default_vhsm";
    private static final String DEFAULT_CARD_ID_KEY = "defaultCardId";
    private static final String DEFAULT_ID_KEY = "defaultId";

    private DefaultVhsmBean(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation: only the context passed on the first call is kept, and later
     * context arguments are ignored.
     */
    public static DefaultVhsmBean make(Context context) {
        if (instance == null) {
            synchronized (DefaultVhsmBean.class) {
                if (instance == null) {
                    instance = new DefaultVhsmBean(context);
                }
            }
        }
        return instance;
    }

    @Override
    public String getId() throws VhsmBeanException {
        // The cache is read only while the field is empty, and it fills both fields only when both
        // keys are stored.
        if (TextUtils.isEmpty(defaultId)) {
            getDefaultIdAndCardIdInCache();
        }
        if (!TextUtils.isEmpty(defaultId)) {
            return defaultId;
        }
        // Fall back from Android id to IMEI to MAC address
        String id = VhsmUtils.getAndroidId(context);
        if (TextUtils.isEmpty(id)) {
            id = VhsmUtils.getImei(context);
            if (TextUtils.isEmpty(id)) {
                id = VhsmUtils.getMacAddress(context);
            }
        }
        // If every source is empty, defaultId keeps its old null or empty value and that is
        // returned.
        if (!TextUtils.isEmpty(id)) {
            defaultId = id;
        }
        return defaultId;
    }

    @Override
    public String getCardId() throws VhsmBeanException {
        if (!TextUtils.isEmpty(defaultCardId)) {
            return defaultCardId;
        }
        // Calling getId may load a cached card id, but the card id is still recomputed from the id
        // below and overwrites it.
        String id = getId();
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        defaultCardId = VhsmUtils.calcVhsmCardId(id);
        // Persisting the pair lets a later process start get the same id from the cache instead of
        // the device sources.
        saveDefaultIdAndCardIdInCache(id, defaultCardId);
        return defaultCardId;
    }

    @Override
    public File getVhsmDatFile() throws VhsmBeanException {
        if (defaultVhsmFile != null) {
            return defaultVhsmFile;
        }
        boolean granted = PermissionUtil.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (!granted) {
            throw new VhsmBeanException("NoPermission");
        }
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/xdja/vhsm";
        File vhsmDatafileDir = new File(filePath);
        // A mkdirs failure reuses the "NoPermission" message, so handleVhsmBeanException maps it
        // to -10029 as well.
        if (!vhsmDatafileDir.exists() && !vhsmDatafileDir.mkdirs()) {
            throw new VhsmBeanException("NoPermission");
        }
        String cardId = getCardId();
        if (TextUtils.isEmpty(cardId)) {
            throw new VhsmBeanException("Get cardId is null!");
        }
        // For example, card id "ABC" gives the file "ABC.dat" inside the vhsm directory.
        String fileName = cardId + ".dat";
        defaultVhsmFile = new File(vhsmDatafileDir, fileName);
        return defaultVhsmFile;
    }

    @Override
    public String getVhsmPwd() {
        try {
            // A pair counts as usable only when first is 0 and second is non-empty; otherwise the
            // request is retried with 1.
            Pair<Integer, String> pinPair = MultiChipUnitePinManager.getInstance().getPin(context, getCardId(), 17);
            if (pinPair != null && pinPair.first  == 0 && !TextUtils.isEmpty(pinPair.second)) {
                return pinPair.second;
            }
            pinPair = MultiChipUnitePinManager.getInstance().getPin(context, getCardId(), 1);
            if (pinPair != null && pinPair.first == 0 && !TextUtils.isEmpty(pinPair.second)) {
                return pinPair.second;
            }
        } catch (VhsmBeanException e) {
            e.printStackTrace();
        }
        // No PIN available: use the default password
        StringBuilder sb = new StringBuilder();
        // Builds the default password "111111".
        for (int i = 0; i < 6; i++) {
            sb.append("1");
        }
        return sb.toString();
    }

    @Override
    public int handleVhsmBeanException(VhsmBeanException e) {
        // The "NoPermission" message maps to -10029, and every other message maps to -10001.
        if (e.getMessage().equals("NoPermission")) {
            return -10029;
        }
        return -10001;
    }

    private synchronized void saveDefaultIdAndCardIdInCache(String id, String cardId) {
        // Partial pairs are never written, so the cache holds both keys or neither.
        if (TextUtils.isEmpty(cardId) || TextUtils.isEmpty(id)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(DEFAULT_CARD_ID_KEY, cardId);
        edit.putString(DEFAULT_ID_KEY, id);
        // apply() writes asynchronously, while the fields below are updated at once.
        edit.apply();
        defaultCardId = cardId;
        defaultId = id;
    }

    private Pair<String, String> getDefaultIdAndCardIdInCache() {
        SharedPreferences preferences = context.getSharedPreferences(CACHE_FILE_NAME, Context.MODE_PRIVATE);
        String cardId = preferences.getString(DEFAULT_CARD_ID_KEY, "");
        String id = preferences.getString(DEFAULT_ID_KEY,"");
        // Returns an empty pair and leaves both fields unchanged when either key is missing.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(cardId)) {
            return Pair.create("", "");
        }
        defaultId = id;
        defaultCardId = cardId;
        return Pair.create(id, cardId);
    }
}
