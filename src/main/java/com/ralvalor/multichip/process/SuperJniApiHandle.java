package com.ralvalor.multichip.process;

import android.content.Context;
import android.os.Bundle;

import com.ralvalor.multichip.jniapi.JarMultiChipStatusManager;
import com.ralvalor.multichip.param.JniApiParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 芯片进程中芯片的处理：载入芯片的Bundle（JniApiParam 和 binder）。
 * A card id not seen before is announced with status 1, a card that is gone with -1. The
 * provider's calls that come while a load runs share its result.
 */
public abstract class SuperJniApiHandle extends SuperThreadRun<List<Bundle>> {
    private Context context;
    private final Set<String> cardIds = new HashSet<>();

    /**
     * @return the Bundle of each chip that answers
     */
    protected abstract List<Bundle> load(Context context);

    public List<Bundle> getJniApiBinder(Context context) {
        this.context = context;
        return getResult();
    }

    @Override
    protected List<Bundle> getRunResult() {
        return load(context);
    }

    protected void add(Context context, List<Bundle> list, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        JniApiParam param = bundle.getParcelable("JniApiParam");
        synchronized (cardIds) {
            if (cardIds.add(param.cardId)) {
                JarMultiChipStatusManager.getInstance().sendCardStatus(context, param.cardId, param.chipType, 1);
            }
        }
        list.add(bundle);
    }

    /**
     * Announces every known card as gone.
     * @return false when no card was known
     */
    protected boolean removeAll(Context context, int chipType) {
        synchronized (cardIds) {
            for (String cardId : cardIds) {
                JarMultiChipStatusManager.getInstance().sendCardStatus(context, cardId, chipType, -1);
            }
            boolean known = !cardIds.isEmpty();
            cardIds.clear();
            return known;
        }
    }
}
