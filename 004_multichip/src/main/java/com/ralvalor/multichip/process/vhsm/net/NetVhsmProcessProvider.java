package com.ralvalor.multichip.process.vhsm.net;

import com.ralvalor.multichip.process.SuperProcessProvider;

/**
 * 网络VHSM进程（:netVhsm）的入口
 */
public class NetVhsmProcessProvider extends SuperProcessProvider {
}
