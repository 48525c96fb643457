package com.ralvalor.multichip.process.board;

import com.ralvalor.multichip.process.SuperProcessProvider;

/**
 * 板载芯片进程（:onboard）的入口
 */
public class OnboardProcessProvider extends SuperProcessProvider {
}
