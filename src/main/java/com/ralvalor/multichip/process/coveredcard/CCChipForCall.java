/*
 * Describes the covered-card chip under @AutoChipForCall: process name "coveredcard", provider
 * class CCProcessProvider and type 8. It reports itself usable only while CCPermission grants the
 * needed permissions.
 */
package com.ralvalor.multichip.process.coveredcard;

import com.ralvalor.multichip.anno.AutoChipForCall;
import com.ralvalor.multichip.process.SuperChipForCall;

@AutoChipForCall
public class CCChipForCall extends SuperChipForCall {
    public final static String NAME_PROCESS_CC = "coveredcard";

    @Override
    protected Class getProviderClass() {
        return CCProcessProvider.class;
    }

    @Override
    public String getChipName() {
        return NAME_PROCESS_CC;
    }

    /**
     * 覆盖卡需要短信和联系人权限
     */
    @Override
    public boolean isCanUse() {
        return CCPermission.hasPermission(context);
    }

    @Override
    public int getChipType() {
        return 8;
    }
}
