/*
 * Verifies the merchant order with the server and keeps the returned details in the static
 * orderSession. The constructor builds and encrypts a CheckOrder request from CPGlobaInfo.
 * verifyOrder posts it through a TaskExecutor, polls CPGlobaInfo.responseXml, checks the signature
 * and parses it. handleOrderResult then starts a CardInfoCheckTask when the order has no CVV,
 * opens or refreshes InfoMain when it has one, or shows an error dialog. CardInfoCheckTask uses
 * the same static response handoff and writes back into orderSession.
 */
package com.lanvilio.chinapay.other;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.activity.Initialize;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import java.io.StringReader;

public class OrderCheckTask extends AsyncTask {
    
    String requestXml = "";
    String encryptedRequest = "";
    /**
     * Static so CardInfoCheckTask and the screens can read and update it. It is reassigned only
     * after a successful parse and keeps its previous value when parsing throws.
     */
    public static OrderDetail orderSession;
    Activity activity;

    public OrderCheckTask(Activity activity) {
        this.activity = activity;
        // Values are concatenated with no XML escaping, so the CPGlobaInfo fields must not contain
        // markup characters.
        requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<CpPay application=\"CheckOrder.Req\" version=\"" + CPGlobaInfo.version + "\""
                + " pluginVersion=\"" + CPGlobaInfo.pluginVersion + "\""
                + " terminalModel=\"" + CPGlobaInfo.terminalModel + "\""
                + " terminalOs=\"" + CPGlobaInfo.terminalOs + "\""
                + " pluginSerialNo=\"" + CPGlobaInfo.pluginSerialNo + "\""
                + " terminalPhysicalNo=\"" + CPGlobaInfo.terminalPhysicalNo + "\">"
                + "<merchantId>" + CPGlobaInfo.merchantId + "</merchantId>"
                + "<merchantOrderId>" + CPGlobaInfo.orderId + "</merchantOrderId>"
                + "<merchantOrderTime>" + CPGlobaInfo.orderTime + "</merchantOrderTime>"
                + "<orderKey>" + CPGlobaInfo.featureCode + "</orderKey>"
                + "<sign>" + CPGlobaInfo.signature + "</sign>"
                + "</CpPay>";
        
        try {
            // If encryption throws, encryptedRequest stays "" and that empty string is what gets
            // sent.
            encryptedRequest = Utils.encrypt(requestXml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null on timeout, cancellation or a parse error. A failed signature check returns a
     * holder with no code. Otherwise it returns the parser's result.
     */
    protected ResultHolder verifyOrder(Integer... params) {
        HttpPostTask httpTask = Utils.sendRequest(AppState.serverAddress+"/cpServer",encryptedRequest);
        
        // Executor and request are kept in static fields. If other code sets currentRequest to
        // null, the loop below treats that as cancellation.
        CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
        CPGlobaInfo.currentRequest = httpTask;
        CPGlobaInfo.taskExecutor.execute(httpTask);
        // Polls every 300 ms. Sleeps happen while times runs from 0 to 300, which is 301 sleeps or
        // about 90.3 s, longer than the card check's 60.3 s.
        int times = 0;
        while(true) {
            if(CPGlobaInfo.responseXml != null) {
                break;
            }
            if(CPGlobaInfo.currentRequest != null) {
                try {
                    if(times <= 300) {
                        times++;
                        Thread.sleep(300);
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // currentRequest was cleared elsewhere, so the request counts as cancelled and
                // null is returned.
                CPGlobaInfo.currentRequest = null;
                return null;
            }
        }
        
        if(CPGlobaInfo.responseXml == null) {
            return null;
        } else {
            
            if(CPGlobaInfo.responseXml != null) {
                if(Utils.isSignatureValid(CPGlobaInfo.responseXml)) {
                } else {
                    // The response is discarded. The returned holder's code is null, so
                    // handleOrderResult reports AppState.errorCode or 9903.
                    CPGlobaInfo.responseXml = null;
                    return new ResultHolder(new Session());
                }
            }
            
            XmlParser xmlParser = new XmlParser();
            try {
                xmlParser.setType(2);
                xmlParser.parse(new StringReader(CPGlobaInfo.responseXml));
                orderSession = xmlParser.getOrderDetail();
                // If getOrderDetail returned null, toString throws here. The catch below then
                // returns null, the same as any other parse failure.
                Logger.log("data------>" + orderSession.toString());
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
            return xmlParser.getResult();
        }
    }

    protected void handleOrderResult(ResultHolder result) {
        // Cleared first so the next poll loop, including the card check started below, does not
        // see this stale response.
        CPGlobaInfo.responseXml = null;
        if(result == null) {
            if(! activity.isFinishing()) {
                if(Utils.fullConfirmMode) {
                    Utils.showError(activity,"9901","网络链接超时",null);
                } else {
                    Utils.showError(activity,"9901","网络链接超时",null);
                }
            }
        } else {
            if(result.getCode() != null && !result.getCode().equals("")) {
                if(result.getCode().equals("0000")) {
                    // In either mode, transType "2" is rejected with 9906 and the method returns
                    // early, so neither the card check nor the InfoMain refresh runs.
                    if(Utils.fullConfirmMode || Utils.maskedCardMode) {
                        if("2".equals(CPGlobaInfo.transType)) {
                            if(Utils.fullConfirmMode) {
                                Utils.showError(activity,"9906","不支持申购操作",null);
                            } else {
                                Utils.showError(activity,"9906","不支持申购操作",null);
                            }
                            
                            return;
                        }
                    }
                    // A missing CVV is filled by the card-info check, which is passed
                    // orderSession.getMobile() as its number. The Initialize status text is set
                    // only outside both modes.
                    if(orderSession.getCvv() == null || orderSession.getCvv().equals("")) {
                        if(!Utils.fullConfirmMode && !Utils.maskedCardMode) {
                            Initialize.initInfo.setText("正在验证银行卡信息");
                        }
                        CardInfoCheckTask cardTask = new CardInfoCheckTask(activity,orderSession.getMobile());
                        // The empty Integer array matches the Integer[] cast in
                        // CardInfoCheckTask.doInBackground.
                        cardTask.execute(new Integer[0]);
                    } else {
                        // With a CVV present, InfoMain is refreshed in either mode. Outside both
                        // modes it is opened and the current activity is finished.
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
                        if(!Utils.fullConfirmMode && !Utils.maskedCardMode) {
                            Intent intent = new Intent(activity,InfoMain.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }
                } else {
                    if(Utils.fullConfirmMode) {
                        // Any code other than 0000 is shown with the order-failure prefix and the
                        // server's description.
                        Utils.showError(activity,result.getCode(),"订单验证失败，" + result.getDesc(),null);
                    } else {
                        Utils.showError(activity,result.getCode(),"订单验证失败，" + result.getDesc(),null);
                    }
                }
            } else {
                // A holder without a code, such as after a failed signature check, shows
                // AppState.errorCode and errorMessage if set, or 9903 otherwise.
                if(AppState.errorCode == null || AppState.errorCode.equals("")) {
                    if(! activity.isFinishing()) {
                        if(Utils.fullConfirmMode){
                            Utils.showError(activity,"9903","订单 验证报文解析失败",null);   
                        }else{
                            Utils.showError(activity,"9903","订单 验证报文解析失败",null);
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
    }

    @Override
    protected void onPostExecute(Object data) {
        handleOrderResult((ResultHolder) data);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return verifyOrder((Integer[]) params);
    }

}
