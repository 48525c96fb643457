package com.ralvalor.multichip;

interface IGetMultiJniApi {
    List<Bundle> getMultiJniApi();

    Bundle callMethod(in Bundle bundle);
}
