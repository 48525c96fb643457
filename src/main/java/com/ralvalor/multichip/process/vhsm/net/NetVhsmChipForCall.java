/*
 * Describes the network virtual-HSM chip to the multi-chip framework: its process name, chip type
 * 32, and NetVhsmProcessProvider as its provider class. The chip counts as usable only when the
 * phone-state permission and both storage permissions are all granted.
 */
package com.ralvalor.multichip.process.vhsm.net;

import android.Manifest;
import android.content.Context;

import com.ralvalor.multichip.anno.AutoChipForCall;
import com.ralvalor.multichip.process.SuperChipForCall;
import com.ralvalor.multichip.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

@AutoChipForCall
public class NetVhsmChipForCall extends SuperChipForCall {
    public final static String NAME_PROCESS_NETVHSM = "netVhsm";

    @Override
    protected Class getProviderClass() {
        return NetVhsmProcessProvider.class;
    }

    @Override
    public String getChipName() {
        return NAME_PROCESS_NETVHSM;
    }

    @Override
    public boolean isCanUse() {
        List<String> permissions = new ArrayList<>();
        //判断是否拥有电话权限
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        //判断是否有读写存储的权限
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A single denied permission out of the three makes the chip unusable.
        List<String> deniedPermissions = PermissionUtil.getDeniedPermissions(context, permissions);
        if (deniedPermissions.size() > 0) {
            return false;
        }
        return true;
    }

    @Override
    public int getChipType() {
        return 32;
    }

    @Override
    public void setContext(Context context) {
        // This is the context isCanUse passes to PermissionUtil, so it must be set before isCanUse
        // is called.
        this.context = context;
    }
}
