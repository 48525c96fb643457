package com.ralvalor.multichip.process;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

public interface IChipForCall {

    /**
     * 远程通过此方法调用多模中间件接口
     * @param method 方法名
     * @param packageName 调用方包名
     * @param param 参数包裹
     */
    Bundle callMethod(String method, String packageName, Bundle param);

    /**
     * 获取当前模组名称
     */
    String getChipName();

    /**
     * 当前模组是否可用
     */
    boolean isCanUse();

    /**
     * 获取当前模组多模中间的binder
     */
    List<Bundle> getJniApiBinder();

    int getChipType();

    void setContext(Context context);
}
