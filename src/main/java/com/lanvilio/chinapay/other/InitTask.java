/*
 * Runs the startup handshake with the payment server and, on success, starts order verification.
 * The constructor builds and encrypts an Init.Req XML request. doInBackground posts it through an
 * HttpPostTask on a new TaskExecutor and polls CPGlobaInfo.responseXml for up to about 60 seconds,
 * then signature-checks and parses the reply. On the UI thread, showResult either launches
 * OrderCheckTask, optionally after a configuration digest check, or reports an error code through
 * Utils.showError. No progress dialog is shown.
 */
package com.lanvilio.chinapay.other;

import android.app.Activity;
import android.os.AsyncTask;

import com.lanvilio.chinapay.activity.Initialize;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import java.io.StringReader;

public class InitTask extends AsyncTask<Integer, Integer, ResultHolder> {
    String requestXml = "";
    String encryptedXml = "";
    Activity activity;

    public InitTask(Activity activity) {
        this.activity = activity;
        this.requestXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
                .append("<CpPay application=\"Init.Req\" version=\"")
                .append(CPGlobaInfo.version).append("\" pluginVersion=\"").append(CPGlobaInfo.pluginVersion)
                .append("\" terminalModel=\"").append(CPGlobaInfo.terminalModel)
                .append("\" terminalOs=\"").append(CPGlobaInfo.terminalOs)
                .append("\" terminalPhysicalNo=\"").append(CPGlobaInfo.terminalPhysicalNo).append("\">")
                .append("<configVersion>").append(CPGlobaInfo.pluginVersion).append("</configVersion>")
                .append("<merchantId>").append(CPGlobaInfo.merchantId).append("</merchantId>")
                .append("</CpPay>")
                .toString();
        try {
            encryptedXml = Utils.encrypt(requestXml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected ResultHolder postRequest(Integer... params) {
        final HttpPostTask httpPostTask = Utils.sendRequest(AppState.serverAddress + "/cpServer", encryptedXml);
        CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
        CPGlobaInfo.currentRequest = httpPostTask;
        CPGlobaInfo.taskExecutor.execute(httpPostTask);

        // wait 60 seconds
        int count = 0;
        while (CPGlobaInfo.responseXml == null){
            // A cleared currentRequest means HttpPostTask got an empty reply or failed, so waiting
            // longer is pointless.
            if (CPGlobaInfo.currentRequest == null) {
                CPGlobaInfo.currentRequest = null;
                return null;
            }
            try {
                if (count <= 200) {
                    count += 1;
                    Thread.sleep(300);
                } else {
                    // time out
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (CPGlobaInfo.responseXml == null) {
            return null;
        }

        // verify message integrity
        if (CPGlobaInfo.responseXml != null && !Utils.isSignatureValid(CPGlobaInfo.responseXml)) {
            CPGlobaInfo.responseXml = null;
            return new ResultHolder(new Session());
        }

        XmlParser xmlParser = new XmlParser();
        try {
            xmlParser.setType(1);
            xmlParser.parse(new StringReader(CPGlobaInfo.responseXml));
        } catch (Exception e) {
            // Unlike FeedbackTask, a parse exception is only logged; whatever result the parser
            // holds is still returned.
            e.printStackTrace();
        }
        return xmlParser.getResult();
    }

    protected void showResult(ResultHolder responseResult) {
        // Cleared so the next task's poll cannot pick up this reply before its own request resets
        // it.
        CPGlobaInfo.responseXml = null;
        if (responseResult == null) {
            // network exception
            if (!activity.isFinishing()) {
                if (Utils.fullConfirmMode) {
                    Utils.showError(activity, "9901", "网络连接超时", null);
                } else {
                    Utils.showError(activity, "9901", "网络连接超时", null);
                }
            }

        } else if (responseResult.getCode() != null && !responseResult.getCode().equals("")) {

            // Only code 0000 continues to order checking; any other code is shown with the
            // server's description appended.
            if (responseResult.getCode().equals("0000")){

                // When a config prefix is present, the digest of the trimmed prefix followed by
                // the terminal physical number must equal configHash before order checking starts;
                // a mismatch stops with error 9904.
                if (CPGlobaInfo.configPrefix != null && !CPGlobaInfo.configPrefix.equals("")) {

                    String hash = Utils.digest(CPGlobaInfo.configPrefix.trim() + CPGlobaInfo.terminalPhysicalNo);
                    if (hash.equals(CPGlobaInfo.configHash)) {
                        // The status label on Initialize is updated only in the standard mode,
                        // where neither fullConfirmMode nor maskedCardMode is set.
                        if(!Utils.fullConfirmMode&&!Utils.maskedCardMode){
                            Initialize.initInfo.setText("正在验证订单");
                        }

                        // This is the next step in the chain; this task does nothing further after
                        // starting it.
                        new OrderCheckTask(activity).execute(new Integer[0]);
                    } else {
                        if (Utils.fullConfirmMode) {
                            Utils.showError(activity, "9904", "配置文件验证失败", null);
                        } else {
                            Utils.showError(activity, "9904", "配置文件验证失败", null);
                        }
                    }
                } else {
                    // With no prefix, the digest check is skipped and order checking starts
                    // directly.
                    if(!Utils.fullConfirmMode&&!Utils.maskedCardMode){
                        Initialize.initInfo.setText("正在验证订单");
                    }
                    new OrderCheckTask(activity).execute(new Integer[0]);
                }
            } else {
                if (Utils.fullConfirmMode) {
                    Utils.showError(activity, responseResult.getCode(), new StringBuilder("初始化失败，").append(responseResult.getDesc()).toString(), null);
                } else {
                    Utils.showError(activity, responseResult.getCode(), new StringBuilder("初始化失败，").append(responseResult.getDesc()).toString(), null);
                }
            }

        } else if (AppState.errorCode != null && !AppState.errorCode.equals("")) {
            if (!activity.isFinishing()) {
                if (Utils.fullConfirmMode) {
                    Utils.showError(activity, AppState.errorCode, AppState.errorMessage, null);
                } else {
                    Utils.showError(activity, AppState.errorCode, AppState.errorMessage, null);
                }
            }

        } else {
            // This is the final fallback when neither the result nor AppState supplies a code.
            if (!activity.isFinishing()) {
                if (Utils.fullConfirmMode) {
                    Utils.showError(activity, "9903", "初始化报文解析失败", null);
                } else {
                    Utils.showError(activity, "9903", "初始化报文解析失败", null);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(ResultHolder result) {
        showResult(result);
    }

    @Override
    protected ResultHolder doInBackground(Integer... params) {
        return postRequest(params);
    }
}
