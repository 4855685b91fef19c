/*
 * Submits a card payment to the server and routes the outcome either to the ResultInfo screen or
 * back to the calling app. The constructor builds and encrypts an OrderPay.Req XML request with
 * the card, holder and order fields. doInBackground posts it through an HttpPostTask on a new
 * TaskExecutor and polls CPGlobaInfo.responseXml for up to about 90 seconds before signature
 * checking and parsing. onPreExecute picks a dialog by Utils.fullConfirmMode. showResult dismisses
 * that same dialog, derives a code and description, and finishes the activity.
 */
package com.lanvilio.chinapay.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lanvilio.chinapay.activity.ResultInfo;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import java.io.StringReader;

public class PayTask extends AsyncTask<Integer, Integer, ResultHolder> {
	String requestXml = "";
	String encryptedXml = "";
	ProgressDialog progressDialog;
	LoadingDialog loadingDialog;
	Activity activity;
	/**
	 * Set only in the masked-card or full-confirm path of showResult, where they feed
	 * Utils.payResult.
	 */
	private String resultCode;
	private String resultDesc;
	
	public PayTask(Activity activity,String cardType,String pCardNo,String pPin,String pExpiry,String pCvn2,String pHolder,String pIdType, String pIdNo,String pMobile,String pEmail,String sum){
        this.activity = activity;
        // All card and holder values are appended exactly as passed in, while the key version and
        // signature come from CPGlobaInfo.
        this. requestXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
                .append("<CpPay application=\"OrderPay.Req\" version=\"").append(CPGlobaInfo.version).append("\" pluginVersion=\"").append(CPGlobaInfo.pluginVersion).append("\" terminalModel=\"").append(CPGlobaInfo.terminalModel).append("\" terminalOs=\"").append(CPGlobaInfo.terminalOs).append("\" pluginSerialNo=\"").append(CPGlobaInfo.pluginSerialNo).append("\" terminalPhysicalNo=\"").append(CPGlobaInfo.terminalPhysicalNo).append("\">")
                .append("<merchantId>").append(CPGlobaInfo.merchantId).append("</merchantId>")
                .append("<merchantOrderId>").append(CPGlobaInfo.orderId).append("</merchantOrderId>")
                .append("<merchantOrderTime>").append(CPGlobaInfo.orderTime).append("</merchantOrderTime>")
                .append("<merchantOrderAmt>").append(sum).append("</merchantOrderAmt>")
                .append("<payType>").append(CPGlobaInfo.transType).append("</payType>")
                .append("<orderKey>").append(CPGlobaInfo.featureCode).append("</orderKey>")
                .append("<panType>").append(cardType).append("</panType>")
                .append("<pan>").append(pCardNo).append("</pan>")
                .append("<pin>").append(pPin).append("</pin>")
                .append("<panData>").append(pExpiry).append("</panData>")
                .append("<cvn2>").append(pCvn2).append("</cvn2>")
                .append("<realName>").append(pHolder).append("</realName>")
                .append("<idType>").append(pIdType).append("</idType>")
                .append("<idNo>").append(pIdNo).append("</idNo>")
                .append("<mobileNumber>").append(pMobile).append("</mobileNumber>")
                .append("<email>").append(pEmail).append("</email>")
                .append("<keyVersion>").append(CPGlobaInfo.keyVersion).append("</keyVersion>")
                .append("<sign>").append(CPGlobaInfo.signature).append("</sign>")
                .append("</CpPay>")
                .toString();
        // the request holds card data, so only the order id is logged
        Logger.log("Pay------->" + CPGlobaInfo.orderId);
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

        // wait about 90 seconds
        int count = 0;
        // The limit is 300 rather than 200, so up to 301 sleeps of 300 ms give about 90.3 seconds,
        // longer than the 60-second HTTP timeouts in HttpPostTask.
        while (CPGlobaInfo.responseXml == null){
            if (CPGlobaInfo.currentRequest == null) {
                CPGlobaInfo.currentRequest = null;
                return null;
            }
            try {
                if (count <= 300) {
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
            xmlParser.setType(3);
            xmlParser.parse(new StringReader(CPGlobaInfo.responseXml));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlParser.getResult();
    }

    protected void showResult(ResultHolder responseResult) {
		// Relies on Utils.fullConfirmMode having the same value as in onPreExecute, since only the
		// dialog for that mode was created and the other is null.
		if(Utils.fullConfirmMode){
          loadingDialog.dismiss();
	    }else{
          progressDialog.dismiss();
	    }

        // Cleared so a later task's polling loop does not read this reply.
        CPGlobaInfo.responseXml = null;
		
        // In the standard mode the result is handed to the ResultInfo activity as resultCode and
        // resultDesc extras.
        if (!Utils.maskedCardMode  && !Utils.fullConfirmMode ) {
            Intent intent = new Intent(activity, ResultInfo.class);
            // The code is chosen in order: no result gives 9901, then the server's code with its
            // description, then the AppState error, and finally 9903.
            if (responseResult == null) {
                Bundle resultBundle = new Bundle();
                resultBundle.putString("resultCode", "9901");
                resultBundle.putString("resultDesc", "网络链接超时");
                intent.putExtras(resultBundle);
            } else if (responseResult.getCode() != null && !responseResult.getCode().equals("")) {

                Bundle resultBundle = new Bundle();
                resultBundle.putString("resultCode", responseResult.getCode());
                resultBundle.putString("resultDesc", responseResult.getDesc());
                intent.putExtras(resultBundle);

            } else if (AppState.errorCode != null && !AppState.errorCode.equals("")){
                Bundle resultBundle = new Bundle();
                resultBundle.putString("resultCode", AppState.errorCode);
                resultBundle.putString("resultDesc", AppState.errorMessage);
                intent.putExtras(resultBundle);
            } else {

                Bundle resultBundle = new Bundle();
                resultBundle.putString("resultCode", "9903");
                resultBundle.putString("resultDesc", "报文解析失败");
                intent.putExtras(resultBundle);
            }
            activity.startActivity(intent);
        }else{
        	
        	// Uses the same order as above, but the chosen code and description are kept in fields
        	// for the reply to the calling app.
        	if (responseResult == null) {
                resultCode = "9901";
                resultDesc="网络链接超时";
            } else if (responseResult.getCode() != null && !responseResult.getCode().equals("")) {

               resultCode=responseResult.getCode();
               resultDesc=responseResult.getDesc();

            } else if (AppState.errorCode != null && !AppState.errorCode.equals("")){

            	resultCode=AppState.errorCode;
            	resultDesc=AppState.errorMessage;
            } else {
           	 resultCode="9903";
           	 resultDesc="报文解析失败";
           }
        	// Builds the XML fragment left in Utils.payResult: code 0000 produces only
        	// <respCode>0000</respCode>, while a code such as 0012 with description X gives
        	// <respCode>0012</respCode><respDesc>X</respDesc>.
        	if(resultCode.equals("0000")){
        		Utils.payResult="<respCode>0000</respCode>";
        	 }else if(null!=resultCode&&!resultCode.equals("")){
        		if(null != resultDesc && !resultDesc.equals("")){
        			 Utils.payResult="<respCode>"+resultCode+"</respCode>"+"<respDesc>"+resultDesc+ "</respDesc>";
        		}else{
       		         // A missing description is replaced by the app's cp_reason_unknow string
       		         // resource, looked up by name through Utils.getResourceId.
       		         Utils.payResult="<respCode>"+resultCode+"</respCode>"+"<respDesc>"+Utils.context.getString(Utils.getResourceId(Utils.context,"string","cp_reason_unknow"))+"</respDesc>";
         		}
        	 }else{
         		 Utils.payResult="<respCode>11111</respCode><respDesc>"+Utils.context.getString(Utils.getResourceId(Utils.context,"string","cp_reason_unknow"))+"</respDesc>";
         	 }
        	activity.finish();
        	// Clears OrderCheckTask's static order session along with closing the activity.
        	OrderCheckTask.orderSession = null;
            // 返回调用插件的应用
         }
         // Runs in both modes, so the payment screen always closes; in the standard mode this
         // happens after ResultInfo has been started.
         activity.finish();
    }

	@Override
    protected void onPreExecute() {
		
        if (Utils.fullConfirmMode) {
            // A dialog that already exists is not recreated or shown again.
            if(loadingDialog == null)
           {
             // Style and layout are looked up by name in Utils.context's resources.
             loadingDialog = new LoadingDialog(activity,Utils.getResourceId(Utils.context,"style","cpay_MyDialog"),"正在进行安全认证，请稍后...");
             loadingDialog.setContentView(Utils.getResourceId(Utils.context,"layout","htf_dialog_progress"));
             loadingDialog.setCancelable(false);
             loadingDialog.setCanceledOnTouchOutside(false);
             loadingDialog.show();
            }
        } else {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("联网中,请稍后...");
            // Not cancelable, so the user cannot dismiss it while the request is outstanding.
            progressDialog.setCancelable(false);
            progressDialog.show();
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
