package com.ralvalor.multichip.process.coveredcard;

import com.ralvalor.multichip.process.SuperProcessProvider;

/**
 * 覆盖卡进程（:coveredcard）的入口
 */
public class CCProcessProvider extends SuperProcessProvider {
}
