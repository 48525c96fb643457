/*
 * Reports whether all five SMS and contacts permissions are granted, by asking PermissionUtil for
 * the denied subset and returning true only when that list is empty.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.Manifest;
import android.content.Context;

import com.ralvalor.multichip.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public class CCPermission {


    public static boolean hasPermission(Context context) {

        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_SMS);
        permissionList.add(Manifest.permission.SEND_SMS);
        permissionList.add(Manifest.permission.RECEIVE_SMS);
        permissionList.add(Manifest.permission.READ_CONTACTS);
        permissionList.add(Manifest.permission.WRITE_CONTACTS);
        // An empty list means nothing is denied.
        List<String> deniedPers = PermissionUtil.getDeniedPermissions(context, permissionList);

        if (deniedPers.size() == 0) {
            return true;
        }

        return false;


    }


}
