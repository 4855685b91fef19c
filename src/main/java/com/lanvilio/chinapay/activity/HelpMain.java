/*
 * Shows a help screen with four tappable rows and a back button, routing each tap by comparing the
 * clicked view's id with ids looked up by name. The suggestion and supported-bank rows open their
 * own activities. The company row loads a bundled HTML page into an inline WebView. The hotline
 * row asks for confirmation before handing off to PhoneCallClickListener. The companyInfoShown
 * flag ties the inline page to both back paths: while it is set, the on-screen back button and the
 * hardware back key hide the page instead of leaving, and hideCompanyInfo clears the flag again.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvilio.chinapay.other.PhoneCallClickListener;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

/**
 * 帮助页面
 */
public class HelpMain extends Activity implements OnClickListener
{
	RelativeLayout companyInfoLayout;// 公司信息布局
	RelativeLayout supportBankLayout;// 支持银行列表布局
	RelativeLayout suggestionLayout;// 提交意见布局
	RelativeLayout telLayout;// 客服热线布局
	WebView companyInfoWeb;// 公司信息
	Button backButton;// 后退按钮

	/**
	 * Public; its trimmed text is the number quoted in the hotline dialog, so the label in the
	 * layout sets what the user is told.
	 */
	public TextView telNumberText;// 拨打电话号码

	/**
	 * Set only when the company page is made visible and cleared only in hideCompanyInfo; it
	 * decides whether back hides the page or closes the activity.
	 */
	boolean companyInfoShown;// 是否显示公司信息

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A non-null bundle means the system is recreating the activity; an empty
		// CPGlobaInfo.transType then stops setup after showing an error, before any layout or
		// listener is attached.
		if (savedInstanceState != null)// 如果非主动调用
		{
			if ("".equals(CPGlobaInfo.transType))
			{
				Utils.showError(HelpMain.this, "非法操作，请退出后重试");
				return;
			}
		}
		// Must run before setContentView, as Android rejects window feature requests once content
		// has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置布局
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "chinapay_help_main"));
		// 拿到控件
		companyInfoLayout = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "company_info"));
		companyInfoLayout.setOnClickListener(this);
		supportBankLayout = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "support_bank"));
		supportBankLayout.setOnClickListener(this);
		suggestionLayout = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "sujestion"));
		suggestionLayout.setOnClickListener(this);
		telLayout = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "tel"));
		telLayout.setOnClickListener(this);
		telNumberText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tel_number"));
		backButton = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_back"));
		backButton.setOnClickListener(this);
		companyInfoWeb = (WebView) findViewById(Utils.getResourceId(Utils.packageName, "id", "company_info_web"));
	}

	@Override
	public void onClick(View v)
	{
		// 按钮快速点击处理
		if (Utils.isFastClick())
		{
			// Taps flagged by Utils.isFastClick end here, so a quick double tap cannot start the
			// same activity twice.
			return;
		}

		if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "sujestion"))// 提交意见
		{
			this.startActivity(new Intent(this, SubmitSujestion.class));
		}
		else if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "support_bank"))// 支持银行列表
		{
			this.startActivity(new Intent(this, SustainBankList.class));
		}
		else if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "company_info"))// 公司信息
		{
			// The page is read from the app's bundled assets and reloaded on each tap; it stays
			// visible until either back path hides it.
			companyInfoWeb.loadUrl("file:///android_asset/chinapay_company_info.html");
			companyInfoWeb.setVisibility(View.VISIBLE);
			companyInfoShown = true;
		}
		else if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "tel"))// 客服热线
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(HelpMain.this);
			builder.setTitle("提示");
			// Changing the tel_number label changes the announced number; confirm passes the click
			// to a PhoneCallClickListener built with this activity, and cancel, with no listener,
			// only dismisses the dialog.
			builder.setMessage("您将拨打24小时客服电话:" + telNumberText.getText().toString().trim());
			builder.setPositiveButton("确定", new PhoneCallClickListener(HelpMain.this));
			builder.setNegativeButton("取消", null);
			builder.show();
		}
		else if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_back"))// 返回
		{
			// The back button first closes the inline company page; only a later press, with the
			// flag cleared, finishes the activity.
			if (companyInfoShown)
			{
				hideCompanyInfo();
			}
			else
			{
				this.finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key mirrors the on-screen back button: it is consumed to hide the
		// company page while that page is shown, and otherwise falls through to the default
		// behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && companyInfoShown)
		{
			hideCompanyInfo();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 隐藏公司信息界面
	 */
	private void hideCompanyInfo()
	{
		// GONE removes the WebView from the layout, and clearing the flag lets the next back press
		// leave the activity.
		companyInfoWeb.setVisibility(View.GONE);
		companyInfoShown = false;
	}
}
