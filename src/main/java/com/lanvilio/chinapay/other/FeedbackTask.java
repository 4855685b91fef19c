/*
 * Sends the user's feedback comments and identity fields to the payment server and reports the
 * outcome in a toast. The constructor builds and encrypts a GetFeedback.Req XML request.
 * doInBackground hands it to an HttpPostTask on a new TaskExecutor, then polls
 * CPGlobaInfo.responseXml, which that task fills. The reply is signature-checked and parsed, and
 * onPostExecute shows the result on the UI thread. AsyncTask order matters because onPreExecute
 * creates the progress dialog that showResult dismisses.
 */
package com.lanvilio.chinapay.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import java.io.StringReader;

public class FeedbackTask extends AsyncTask<Integer, Integer, ResultHolder> {
    String requestXml = "";
    String encryptedXml = "";
    ProgressDialog progressDialog;
    Activity activity;

    public FeedbackTask(Activity activity, String comments, String idType, String idNo, String realName, String mobileNumber) {
        this.activity = activity;
        // Only the comments text goes through Utils.escapeXml; the id, name and mobile values and
        // the CPGlobaInfo fields are appended exactly as given.
        this.requestXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
                .append("<CpPay application=\"GetFeedback.Req\" version=\"")
                .append(CPGlobaInfo.version).append("\" pluginVersion=\"").append(CPGlobaInfo.pluginVersion)
                .append("\" terminalModel=\"").append(CPGlobaInfo.terminalModel)
                .append("\" terminalOs=\"").append(CPGlobaInfo.terminalOs)
                .append("\" pluginSerialNo=\"").append(CPGlobaInfo.pluginSerialNo)
                .append("\" terminalPhysicalNo=\"").append(CPGlobaInfo.terminalPhysicalNo).append("\">")
                .append("<merchantId>").append(CPGlobaInfo.merchantId).append("</merchantId>")
                .append("<merchantOrderId>").append(CPGlobaInfo.orderId).append("</merchantOrderId>")
                .append("<comments>").append(Utils.escapeXml(comments)).append("</comments>")
                .append("<idType>").append(idType).append("</idType>")
                .append("<idNo>").append(idNo).append("</idNo>")
                .append("<realName>").append(realName).append("</realName>")
                .append("<mobileNumber>").append(mobileNumber).append("</mobileNumber>")
                .append("</CpPay>")
                .toString();

        // If encryption throws, the error is only logged and encryptedXml keeps its initial empty
        // value, which postRequest then posts.
        try {
            encryptedXml = Utils.encrypt(requestXml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected ResultHolder postRequest(Integer... params) {
        HttpPostTask httpPostTask = Utils.sendRequest(AppState.serverAddress + "/cpServer", encryptedXml);
        CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
        CPGlobaInfo.currentRequest = httpPostTask;
        CPGlobaInfo.taskExecutor.execute(httpPostTask);

        // wait 60 seconds
        int count = 0;
        // Polls every 300 ms; count is raised before each sleep, so the loop sleeps at most 201
        // times, about 60.3 seconds, before breaking out with responseXml still null.
        while (CPGlobaInfo.responseXml == null){
            // HttpPostTask clears currentRequest when the body is empty or the call fails, so this
            // returns null at once instead of waiting out the timeout.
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
            // The rejected reply is cleared and a ResultHolder around a new Session is returned in
            // place of a parsed result.
            CPGlobaInfo.responseXml = null;
            return new ResultHolder(new Session());
        }

        XmlParser xmlParser = new XmlParser();

        try {
            xmlParser.setType(6);
            xmlParser.parse(new StringReader(CPGlobaInfo.responseXml));
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure returns null, so showResult reports it with the same toast as a
            // timeout.
            return null;
        }

        return xmlParser.getResult();
    }

    protected void showResult(ResultHolder responseResult) {
        // Clearing the shared reply here keeps the next task's polling loop from reading this
        // response before its own HttpPostTask has reset it.
        CPGlobaInfo.responseXml = null;
        progressDialog.dismiss();
        if (responseResult == null) {
            // network exception
            Toast.makeText(activity, "网络连接超时,请重试", Toast.LENGTH_SHORT).show();
        } else if (responseResult.getCode() != null && !responseResult.getCode().equals("")) {
            // Only code 0000 finishes the activity; any other code leaves the form open so the
            // user can resubmit.
            if (responseResult.getCode().equals("0000")) {
                Toast.makeText(activity, "意见提交成功", Toast.LENGTH_SHORT).show();
                activity.finish();
            } else {
                Toast.makeText(activity, "意见提交失败，请重试", Toast.LENGTH_SHORT).show();
            }
        } else {
            // With no code in the result, an error stored in AppState is shown if present; both
            // AppState fields are then reset so the message does not carry over to a later result.
            if (AppState.errorCode != null && !AppState.errorCode.equals("")) {
                Toast.makeText(activity, AppState.errorMessage + ",请重试", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "报文解析失败,请重试", Toast.LENGTH_SHORT).show();
            }
            AppState.errorCode = "";
            AppState.errorMessage = "";
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("联网中,请稍后...");
        progressDialog.setCancelable(false);
        progressDialog.show();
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
