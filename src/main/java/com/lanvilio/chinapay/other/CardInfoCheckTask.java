/*
 * Sends an encrypted GetCardInfo request and, on success, copies the card's CVV and expiry date
 * into OrderCheckTask.orderSession before opening the order screen. The constructor builds and
 * encrypts the XML. verifyCard posts it through a TaskExecutor, then polls the static
 * CPGlobaInfo.responseXml, checks its signature and parses it. handleCardResult clears that static
 * response and turns the result into navigation or an error dialog. The handoff through static
 * fields relies on no other request writing them meanwhile.
 */
package com.lanvilio.chinapay.other;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import java.io.StringReader;

public class CardInfoCheckTask extends AsyncTask {

    /**
     * Built once in the constructor. If encryption throws, encryptedRequest stays "" and that
     * empty string is what gets sent.
     */
    String requestXml = "";
    String encryptedRequest = "";
    /**
     * Filled from the parsed response in verifyCard and read in handleCardResult when the code is
     * 0000.
     */
    OrderDetail cardInfo;
    Activity activity;

    public CardInfoCheckTask(Activity activity,String cardNo) {
        this.activity = activity;
        // Values are concatenated with no XML escaping, so cardNo and the global fields must not
        // contain markup characters.
        requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<CpPay application=\"GetCardInfo.Req\""
                + " version=\"" + CPGlobaInfo.version + "\""
                + " pluginVersion=\"" + CPGlobaInfo.pluginVersion + "\""
                + " terminalModel=\"" + CPGlobaInfo.terminalModel + "\""
                + " terminalOs=\"" + CPGlobaInfo.terminalOs + "\""
                + " pluginSerialNo=\"" + CPGlobaInfo.pluginSerialNo + "\""
                + " terminalPhysicalNo=\"" + CPGlobaInfo.terminalPhysicalNo + "\">"
                + "<pan>"+ cardNo +"</pan>"
                + "</CpPay>";
        try {
            encryptedRequest = Utils.encrypt(requestXml);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null on timeout, cancellation or a parse error. A failed signature check returns a
     * holder with no code. Otherwise it returns the parser's result.
     */
    protected ResultHolder verifyCard(Integer... params) {
        HttpPostTask httpTask = Utils.sendRequest(AppState.serverAddress+"/cpServer",encryptedRequest);
        
        // Executor and request are kept in static fields. If other code sets currentRequest to
        // null, the loop below treats that as cancellation.
        CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
        CPGlobaInfo.currentRequest = httpTask;
        CPGlobaInfo.taskExecutor.execute(httpTask);
        
        // Polls every 300 ms. Sleeps happen while times runs from 0 to 200, which is 201 sleeps or
        // about 60.3 s, before it gives up.
        int times = 0;
        while(true) {
            if(CPGlobaInfo.responseXml != null) {
                break;
            }
            if(CPGlobaInfo.currentRequest != null) {
                try {
                    if(times <= 200) {
                        times++;
                        Thread.sleep(300);
                    } else {
                        break;
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // currentRequest was cleared elsewhere, so the request counts as cancelled and
                // null is returned.
                CPGlobaInfo.currentRequest = null;
                return null;
            }
        }
        
        // After a timeout, responseXml is still null, and handleCardResult reports a network
        // timeout.
        if(CPGlobaInfo.responseXml == null) {
            return null;
        } else{
            if(CPGlobaInfo.responseXml != null) {
                if(Utils.isSignatureValid(CPGlobaInfo.responseXml)) {
                } else {
                    // The response is discarded. The returned holder's code is null, so
                    // handleCardResult reports AppState.errorCode or 9903.
                    CPGlobaInfo.responseXml = null;
                    return new ResultHolder(new Session());
                }
            }
            XmlParser xmlParser = new XmlParser();
            try {
                xmlParser.setType(6);
                xmlParser.parse(new StringReader(CPGlobaInfo.responseXml));
                // A parse exception returns null, which the UI reports the same way as a timeout.
                cardInfo = xmlParser.getOrderDetail();
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
            return xmlParser.getResult();
        }
    }
    
    protected void handleCardResult(ResultHolder result) {
        // Cleared first so the next request's poll loop does not see this stale response.
        CPGlobaInfo.responseXml = null;
        if(result == null) {
            if(! activity.isFinishing()) {
                if(Utils.fullConfirmMode) {
                    Utils.showError(activity,"9901","网络连接超时",null);
                } else {
                    Utils.showError(activity,"9901","网络连接超时",null);
                }
            }
        } else {
            if(result.getCode() != null && !result.getCode().equals("")) {
                // Code 0000 is success. It writes into OrderCheckTask.orderSession, so that
                // session must already be set. InfoMain is opened only when neither
                // fullConfirmMode nor maskedCardMode is on; in those modes it is refreshed below
                // instead.
                if(result.getCode().equals("0000")) {
                    OrderCheckTask.orderSession.setCvv(cardInfo.getCvv());
                    OrderCheckTask.orderSession.setExpiryDate(cardInfo.getExpiryDate());
                    
                    if(!Utils.fullConfirmMode&&!Utils.maskedCardMode) {
                        Intent intent = new Intent(activity,InfoMain.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                } else {
                    if(Utils.fullConfirmMode) {
                        Utils.showError(activity,result.getCode(),"银行卡校验失败，" + result.getDesc(),null);
                    }else{
                        Utils.showError(activity,result.getCode(),"银行卡校验失败，" + result.getDesc(),null);
                    }
                }
            } else {
                // A holder without a code, such as after a failed signature check, shows
                // AppState.errorCode and errorMessage if set, or 9903 otherwise.
                if(AppState.errorCode == null || AppState.errorCode.equals("")) {
                    if(! activity.isFinishing()) {
                        if(Utils.fullConfirmMode){
                            Utils.showError(activity,"9903","卡Bin验证报文解析失败",null);   
                        }else{
                            Utils.showError(activity,"9903","卡Bin验证报文解析失败",null);
                        }                        
                    }
                } else {
                    if(! activity.isFinishing()) {
                        if(Utils.fullConfirmMode){
                            Utils.showError(activity,AppState.errorCode,AppState.errorMessage,null);
                        }else{
                            Utils.showError(activity,AppState.errorCode,AppState.errorMessage,null);
                        }                        
                    }
                }
            }
        }
        // Runs after every outcome. In either mode it cancels InfoMain's progress dialog and
        // redraws, which requires InfoMain.instance to be non-null.
        if(Utils.fullConfirmMode) {
            if(InfoMain.instance.progressDialog != null) {
                InfoMain.instance.progressDialog.cancel();
                InfoMain.instance.showOrderInfo();
                InfoMain.instance.showCardInfo();
            }
        } else if(Utils.maskedCardMode && InfoMain.instance.maskedModeProgressDialog != null) {
            InfoMain.instance.maskedModeProgressDialog.cancel();
            InfoMain.instance.showCardInfo();
        }
    }

    @Override
    protected void onPostExecute(Object data) {
        handleCardResult((ResultHolder) data);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return verifyCard((Integer[]) params);
    }

}
