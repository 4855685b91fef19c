/*
 * Fetches the list of supported banks from the server and binds it to the list view of the bank
 * list screen, with a progress dialog that cannot be cancelled shown meanwhile. onPreExecute shows
 * the dialog on the UI thread. doInBackground runs fetchBankList off the UI thread to GET
 * supportBank.jsp. onPostExecute passes the body to showBankList, which parses it as XML and binds
 * a SimpleAdapter. Any network, status or read failure reaches showBankList as null and is shown
 * as a timeout error.
 */
package com.lanvilio.chinapay.other;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import com.lanvilio.chinapay.activity.SustainBankList;
import com.lanvilio.chinapay.util.Utils;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BankListTask extends AsyncTask {
    
    /**
     * Built in the constructor with the activity as its context, so it can be shown before the
     * request starts and dismissed on both exits of showBankList.
     */
    ProgressDialog progressDialog;
    final SustainBankList bankListActivity;
    
    public BankListTask(SustainBankList bankListActivity) {
        this.bankListActivity = bankListActivity;
        progressDialog = new ProgressDialog(bankListActivity);
    }
    
    /**
     * Returns the UTF-8 body only for HTTP 200. Any other status leaves responseData null, and a
     * protocol or I/O error, including a timeout, prints the trace and returns null.
     */
    protected String fetchBankList(Void... params) {
        HttpGet request = new HttpGet(AppState.serverAddress + "/supportBank.jsp");
        HttpResponse response;
        String responseData = null;
        
        // Connect and socket-read timeouts are both 30000 ms, so a stalled connect or read ends in
        // an IOException after 30 s instead of holding the background thread.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        
        try {
            response = new DefaultHttpClient(httpParameters).execute(request);
        } catch( ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        }
        
        int responseCode = response.getStatusLine().getStatusCode();
        if(responseCode == HttpStatus.SC_OK) {
            try {
                responseData = EntityUtils.toString(response.getEntity(),"UTF-8");
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return responseData;
    }
    
    protected void showBankList(String responseData) {
        // A null body stands for every failure in fetchBankList, and an empty 200 body is treated
        // the same way. The error dialog is skipped once the activity is finishing, but the
        // progress dialog is still dismissed.
        if(responseData == null || responseData.equals("")) {
            if(! bankListActivity.isFinishing()) {
                Utils.showError(bankListActivity,"9901","网络连接超时",null);
            }
            progressDialog.dismiss();
            return;
        }
        
        XmlParser xmlParser = new XmlParser();
        xmlParser.setType(7);
        try {
            // Surrounding whitespace is trimmed before parsing. If parsing throws, the bank items
            // are set to null and the adapter below is still built from whatever createBankData
            // returns.
            xmlParser.parse(new StringReader(responseData.trim()));
            SustainBankList.setBankItems(bankListActivity,xmlParser.getBankList());
        } catch (Exception e) {
            e.printStackTrace();
            SustainBankList.setBankItems(bankListActivity,null);
        }
        
        // Maps each row's keys onto the view ids of the chinapay_bank_item layout, which is looked
        // up by name through Utils.context.
        SimpleAdapter simpleAdapter = new SimpleAdapter(bankListActivity,
                SustainBankList.createBankData(bankListActivity),
                Utils.getResourceId(Utils.context,"layout", "chinapay_bank_item"),
                SustainBankList.getBankKeys(bankListActivity),
                SustainBankList.getBankResourceIds(bankListActivity));
        SustainBankList.getBankListView(bankListActivity).setAdapter(simpleAdapter);
        progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage("正在获取银行列表,请稍后");
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object data) {
        showBankList((String) data);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return fetchBankList((Void[]) params);
    }
}
