/*
 * Opens a payment session: it resets the shared result, parses the caller's "xml" extra, loads
 * configuration, and then checks five request fields in CPGlobaInfo. If any of them is missing, it
 * shows an error and stops. When all are present, it records the device model, OS version and
 * device id in CPGlobaInfo and starts InitTask with this activity.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TextView;

import com.lanvilio.chinapay.other.InitTask;
import com.lanvilio.chinapay.other.XmlParser;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import java.io.StringReader;

/**
 * 初始化页面
 */
public class Initialize extends Activity
{
	/**
	 * Static, so it is reachable without an instance and points at the view of whichever instance
	 * last ran onCreate.
	 */
	public static TextView initInfo;// 界面上的文本

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Clears any result left in the static field by an earlier session before the new request
		// is read.
		Utils.payResult = "";

		// The package name must be stored before the first Utils.getResourceId call below, since
		// every resource lookup here passes Utils.packageName.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置包名
		Utils.setPackageName(this.getPackageName());
		// 设置布局
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "chinapay_main"));

		// 拿到支付req数据包
		CPGlobaInfo.init();
		initInfo = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "init_info"));
		String payment_req = this.getIntent().getStringExtra("xml");
		// 解释xml
		XmlParser parser = new XmlParser();
		try
		{
			// A parse failure only prints a stack trace; configuration loading and the field
			// checks below still run.
			parser.setType(5);// xml编码类型
			parser.parse(new StringReader(Utils.prepareXml(payment_req)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Utils.loadConfig(this);

		String errorType = "非法调用";
		// Fields are checked in a fixed order with the same code and title, so only the first
		// missing one is reported; null and empty string both count as missing, and each return
		// skips the device lookup and InitTask.
		if (CPGlobaInfo.merchantId == null || CPGlobaInfo.merchantId.equals(""))// 商户号
		{
			Utils.showError(this, "9905", errorType, "商户号为空");
			return;
		}
		if (CPGlobaInfo.orderId == null || CPGlobaInfo.orderId.equals(""))// 订单号
		{
			Utils.showError(this, "9905", errorType, "订单号为空");
			return;
		}
		if (CPGlobaInfo.orderTime == null || CPGlobaInfo.orderTime.equals(""))// 订单时间
		{
			Utils.showError(this, "9905", errorType, "订单时间为空");
			return;
		}
		if (CPGlobaInfo.featureCode == null || CPGlobaInfo.featureCode.equals(""))// 特征码
		{
			Utils.showError(this, "9905", errorType, "特征码为空");
			return;
		}
		if (CPGlobaInfo.signature == null || CPGlobaInfo.signature.equals(""))// 签名
		{
			Utils.showError(this, "9905", errorType, "签名为空");
			return;
		}
		// 拿到手机硬件信息
		CPGlobaInfo.terminalModel = Build.MODEL;
		CPGlobaInfo.terminalOs = "Android " + Build.VERSION.RELEASE;
		CPGlobaInfo.terminalPhysicalNo = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		// Reached only when every required field passed and the three terminal fields are filled.
		new InitTask(this).execute();
	}

	// 屏蔽物理键的backButton
	@Override
	public void onBackPressed()
	{
	}
}
