package com.ralvalor.multichip;

interface IRelateStart {
    void callback(String msg);
}
