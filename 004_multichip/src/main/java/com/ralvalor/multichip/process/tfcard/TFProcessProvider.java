package com.ralvalor.multichip.process.tfcard;

import com.ralvalor.multichip.process.SuperProcessProvider;

/**
 * TF卡进程（:tfkey）的入口
 */
public class TFProcessProvider extends SuperProcessProvider {
}
