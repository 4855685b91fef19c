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
    public static OrderDetail orderSession;
    Activity activity;

    public OrderCheckTask(Activity activity) {
        this.activity = activity;
        requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<CpPay application=\"CheckOrder.Req\" version=\"" + CPGlobaInfo.version + "\""
                + " pluginVersion=\"" + CPGlobaInfo.pluginVersion + "\""
                + " terminalModel=\"" + CPGlobaInfo.terminalModel + "\""
                + " terminalOs=\"" + CPGlobaInfo.terminalOs + "\""
                + " pluginSerialNo=\"" + CPGlobaInfo.pluginSerialNo + "\""
                + " terminalPhysicalNo=\"" + CPGlobaInfo.terminalPhysicalNo + "\">"
                + "<merchantId>" + CPGlobaInfo.merchantId + "</merchantId>"
                + "<merchantOrderId>" + CPGlobaInfo.merchantOrderId + "</merchantOrderId>"
                + "<merchantOrderTime>" + CPGlobaInfo.merchantOrderTime + "</merchantOrderTime>"
                + "<orderKey>" + CPGlobaInfo.orderKey + "</orderKey>"
                + "<sign>" + CPGlobaInfo.sign + "</sign>"
                + "</CpPay>";
        
        try {
            encryptedRequest = Utils.encryptRequest(requestXml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected PayResult verifyOrder(Integer... params) {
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
                CPGlobaInfo.currentTask = null;
                return null;
            }
        }
        
        if(CPGlobaInfo.responseData == null) {
            return null;
        } else {
            
            if(CPGlobaInfo.responseData != null) {
                if(Utils.isValidResponse(CPGlobaInfo.responseData)) {
                } else {
                    CPGlobaInfo.responseData = null;
                    return new PayResult(new Session());
                }
            }
            
            XmlParser xmlParser = new XmlParser();
            try {
                xmlParser.setType(2);
                xmlParser.parse(new StringReader(CPGlobaInfo.responseData));
                orderSession = xmlParser.getOrderDetail();
                Logger.log("data------>" + orderSession.toString());
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
            return xmlParser.getPayResult();
        }
    }

    protected void handleOrderResult(PayResult result) {
        CPGlobaInfo.responseData = null;
        if(result == null) {
            if(! activity.isFinishing()) {
                if(Utils.isSdkMode) {
                    Utils.showSdkDialog(activity,"9901","网络链接超时",null);
                } else {
                    Utils.showDialog(activity,"9901","网络链接超时",null);
                }
            }
        } else {
            if(result.getCode() != null && !result.getCode().equals("")) {
                if(result.getCode().equals("0000")) {
                    if(Utils.isSdkMode || Utils.isAltMode) {
                        if("2".equals(CPGlobaInfo.transType)) {
                            if(Utils.isSdkMode) {
                                Utils.showSdkDialog(activity,"9906","不支持申购操作",null);
                            } else {
                                Utils.showDialog(activity,"9906","不支持申购操作",null);
                            }
                            
                            return;
                        }
                    }
                    if(orderSession.getCvv() == null || orderSession.getCvv().equals("")) {
                        if(!Utils.isSdkMode && !Utils.isAltMode) {
                            Initialize.initInfo.setText("正在验证银行卡信息");
                        }
                        CardInfoCheckTask cardTask = new CardInfoCheckTask(activity,orderSession.getMobile());
                        cardTask.execute(new Integer[0]);
                    } else {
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
                        Intent intent = new Intent(activity,InfoMain.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                } else {
                    if(Utils.isSdkMode) {
                        Utils.showSdkDialog(activity,result.getCode(),"订单验证失败，" + result.getDesc(),null);
                    } else {
                        Utils.showDialog(activity,result.getCode(),"订单验证失败，" + result.getDesc(),null);
                    }
                }
            } else {
                if(AppState.errorCode == null || AppState.errorCode.equals("")) {
                    if(! activity.isFinishing()) {
                        if(Utils.isSdkMode){
                            Utils.showSdkDialog(activity,"9903","订单 验证报文解析失败",null);   
                        }else{
                            Utils.showDialog(activity,"9903","订单 验证报文解析失败",null);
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
    }

    @Override
    protected void onPostExecute(Object data) {
        handleOrderResult((PayResult) data);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return verifyOrder((Integer[]) params);
    }

}
