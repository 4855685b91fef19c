package com.lanvilio.chinapay.other;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import java.io.StringReader;

public class CardInfoCheckTask extends AsyncTask {

    String requestXml = "";
    String encryptedRequest = "";
    OrderDetail cardInfo;
    Activity activity;

    public CardInfoCheckTask(Activity activity,String mobile) {
        this.activity = activity;
        requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<CpPay application=\"GetCardInfo.Req\""
                + " version=\"" + CPGlobaInfo.version + "\""
                + " pluginVersion=\"" + CPGlobaInfo.pluginVersion + "\""
                + " terminalModel=\"" + CPGlobaInfo.terminalModel + "\""
                + " terminalOs=\"" + CPGlobaInfo.terminalOs + "\""
                + " pluginSerialNo=\"" + CPGlobaInfo.pluginSerialNo + "\""
                + " terminalPhysicalNo=\"" + CPGlobaInfo.terminalPhysicalNo + "\">"
                + "<pan>"+ mobile +"</pan>"
                + "</CpPay>";
        try {
            encryptedRequest = Utils.encryptRequest(requestXml);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    protected PayResult verifyCard(Integer... params) {
        HttpPostTask httpTask = Utils.sendRequest(AppState.serverUrl+"/cpServer",encryptedRequest);
        
        CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
        CPGlobaInfo.currentTask = httpTask;
        CPGlobaInfo.taskExecutor.execute(httpTask);
        
        int times = 0;
        while(true) {
            if(CPGlobaInfo.responseData != null) {
                break;
            }
            if(CPGlobaInfo.currentTask != null) {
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
                CPGlobaInfo.currentTask = null;
                return null;
            }
        }
        
        if(CPGlobaInfo.responseData == null) {
            return null;
        } else{
            if(CPGlobaInfo.responseData != null) {
                if(Utils.isValidResponse(CPGlobaInfo.responseData)) {
                } else {
                    CPGlobaInfo.responseData = null;
                    return new PayResult(new Session());
                }
            }
            XmlParser xmlParser = new XmlParser();
            try {
                xmlParser.setType(6);
                xmlParser.parse(new StringReader(CPGlobaInfo.responseData));
                cardInfo = xmlParser.getOrderDetail();
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
            return xmlParser.getPayResult();
        }
    }
    
    protected void handleCardResult(PayResult result) {
        CPGlobaInfo.responseData = null;
        if(result == null) {
            if(! activity.isFinishing()) {
                if(Utils.isSdkMode) {
                    Utils.showSdkDialog(activity,"9901","网络连接超时",null);
                } else {
                    Utils.showDialog(activity,"9901","网络连接超时",null);
                }
            }
        } else {
            if(result.getCode() != null && !result.getCode().equals("")) {
                if(result.getCode().equals("0000")) {
                    OrderCheckTask.orderSession.setCvv(cardInfo.getCvv());
                    OrderCheckTask.orderSession.setExpiryDate(cardInfo.getExpiryDate());
                    
                    if(!Utils.isSdkMode&&!Utils.isAltMode) {
                        Intent intent = new Intent(activity,InfoMain.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                } else {
                    if(Utils.isSdkMode) {
                        Utils.showSdkDialog(activity,result.getCode(),"银行卡校验失败，" + result.getDesc(),null);
                    }else{
                        Utils.showDialog(activity,result.getCode(),"银行卡校验失败，" + result.getDesc(),null);
                    }
                }
            } else {
                if(AppState.errorCode == null || AppState.errorCode.equals("")) {
                    if(! activity.isFinishing()) {
                        if(Utils.isSdkMode){
                            Utils.showSdkDialog(activity,"9903","卡Bin验证报文解析失败",null);   
                        }else{
                            Utils.showDialog(activity,"9903","卡Bin验证报文解析失败",null);
                        }                        
                    }
                } else {
                    if(! activity.isFinishing()) {
                        if(Utils.isSdkMode){
                            Utils.showSdkDialog(activity,AppState.errorCode,AppState.errorMessage,null);
                        }else{
                            Utils.showDialog(activity,AppState.errorCode,AppState.errorMessage,null);
                        }                        
                    }
                }
            }
        }
        if(Utils.isSdkMode) {
            if(InfoMain.instance.progressDialog != null) {
                InfoMain.instance.progressDialog.cancel();
                InfoMain.instance.showOrderInfo();
                InfoMain.instance.showCardInfo();
            }
        } else if(Utils.isAltMode && InfoMain.instance.boshProgressDialog != null) {
            InfoMain.instance.boshProgressDialog.cancel();
            InfoMain.instance.showCardInfo();
        }
    }

    @Override
    protected void onPostExecute(Object data) {
        handleCardResult((PayResult) data);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return verifyCard((Integer[]) params);
    }

}
