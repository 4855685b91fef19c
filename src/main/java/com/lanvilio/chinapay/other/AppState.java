/*
 * Process-wide static state shared across screens: the gateway address, the last reply's error,
 * and a keyboardShown flag.
 */
package com.lanvilio.chinapay.other;

/**
 * 插件运行状态：网关地址（来自配置文件）和网关应答中的错误
 */
public class AppState {
    public static String serverAddress = "";
    public static String errorCode = "";
    public static String errorMessage = "";
    public static boolean keyboardShown;
}
