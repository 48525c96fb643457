package com.ralvalor.multichip;

interface IMultiChipUnitePin {
    int handlePinResult(String cardId, int role, in byte[] pin, int verifyResult, String method,
            int callingUid, int callingPid, String fromInterface);

    Bundle getPin(String cardId, int role);

    Bundle getUsn(String cardId);
}
