/*
 * Static fields that carry one payment across screens and threads. init clears the per-payment
 * request, the keys and the request state, while terminal info, sessionId, configPrefix and
 * pluginSerialNo survive it.
 */
package com.lanvilio.chinapay.util;

import com.lanvilio.chinapay.other.HttpPostTask;
import com.lanvilio.chinapay.other.TaskExecutor;

/**
 * 一次支付的共享数据：商户的支付请求、终端信息、网关下发的密钥和当前请求的应答
 */
public class CPGlobaInfo {
    public static final String version = "1.0.0";
    public static final String pluginVersion = "1.0.0";
    public static String pluginSerialNo = "";

    // 商户的支付请求
    public static String merchantId;
    public static String orderId;
    public static String orderTime;
    public static String featureCode;
    public static String signature;
    // 订单验证返回的支付类型: "1" 认证, "2" 支付
    public static String transType = "";

    // 终端信息
    public static String terminalModel;
    public static String terminalOs;
    public static String terminalPhysicalNo;

    // 初始化返回的密钥, 和配置文件的前缀
    public static String pinKey;
    public static String keyVersion;
    /**
     * Filled from the config asset by Utils.loadConfig; init does not clear it.
     */
    public static String configPrefix;
    public static String configHash;

    public static String sessionId = "";
    public static String cookie = "";

    // 当前请求: HttpPostTask 出错时置空, 收到应答时写入 responseXml
    public static TaskExecutor taskExecutor;
    /**
     * volatile, so a value written on the request's thread is seen by the thread that reads it.
     */
    public static volatile HttpPostTask currentRequest;
    public static volatile String responseXml;

    public static void init() {
        merchantId = null;
        orderId = null;
        orderTime = null;
        featureCode = null;
        signature = null;
        // transType and cookie go back to empty text rather than null.
        transType = "";
        pinKey = null;
        keyVersion = null;
        configHash = null;
        cookie = "";
        currentRequest = null;
        responseXml = null;
    }
}
