/*
 * Collects a feedback message and a phone number and sends them through FeedbackTask together with
 * three fields of the current order. The order is read from OrderCheckTask's static session when
 * the activity object is built, and its getAmount value, if non-empty, pre-fills the phone field.
 * Submission happens only after the inputs pass four checks in turn, and every click not dropped
 * as a fast repeat ends by hiding the soft keyboard.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvilio.chinapay.other.FeedbackTask;
import com.lanvilio.chinapay.other.OrderCheckTask;
import com.lanvilio.chinapay.other.OrderDetail;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

/**
 * 意见提交界面
 */
public class SubmitSujestion extends Activity implements OnClickListener
{
	Button backButton;// 后退按钮
	Button submitButton;// 提交按钮

	EditText suggestionInput;// 意见反馈input
	EditText phoneInput;// 电话号码input

	/**
	 * Captured once when the object is constructed, before onCreate; later changes to
	 * OrderCheckTask.orderSession are not seen, and both onCreate and submit expect it to be
	 * non-null.
	 */
	OrderDetail orderInfo = OrderCheckTask.orderSession;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// On recreation with an empty transType, an error is shown and setup stops before the
		// layout or any listener is set.
		if (savedInstanceState != null)// 如果非主动调用
		{
			if ("".equals(CPGlobaInfo.transType))
			{
				Utils.showError(SubmitSujestion.this, "非法操作，请退出后重试");
				return;
			}
		}
		// 设置布局
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "chinapay_sujestion_info"));
		// 拿到控件
		backButton = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_back"));
		backButton.setOnClickListener(this);
		submitButton = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "sujestion_submit"));
		submitButton.setOnClickListener(this);
		suggestionInput = (EditText) findViewById(Utils.getResourceId(Utils.packageName, "id", "et_sujestion"));
		phoneInput = (EditText) findViewById(Utils.getResourceId(Utils.packageName, "id", "et_phone"));

		// Pre-fills the phone field from the order's getAmount value when that is non-empty; the
		// user can still edit it before submitting.
		if (orderInfo.getAmount() != null && !orderInfo.getAmount().equals(""))
		{
			phoneInput.setText(orderInfo.getAmount());
		}
	}

	@Override
	public void onClick(View v)
	{
		// 按钮快速点击处理
		if (Utils.isFastClick())
		{
			return;
		}

		// 返回按钮
		if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_back"))
		{
			this.finish();
		}
		// 提交按钮
		else if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "sujestion_submit"))
		{
			// Both inputs are trimmed first, so whitespace-only text counts as empty.
			String suggestionText = suggestionInput.getText().toString().trim();
			String phoneNumberText = phoneInput.getText().toString().trim();
			// Checks run in order and only the first failure is toasted: empty feedback, empty
			// phone, feedback over 500 characters, then InfoMain.isValidPhone; for example, 501
			// characters with a valid number stops at the length toast.
			if (suggestionText == null || suggestionText.equals(""))
			{
				Toast.makeText(this, "意见反馈内容不能为空！", Toast.LENGTH_SHORT).show();
			}
			else if (phoneNumberText == null || phoneNumberText.equals(""))
			{
				Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
			}
			else if (suggestionText.length() > 500)
			{
				Toast.makeText(this, "内容不能超过500字！", Toast.LENGTH_SHORT).show();
			}
			else if (!InfoMain.isValidPhone(phoneNumberText))
			{
				Toast.makeText(this, "请输入有效的手机号码！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The order's getHolderName, getCardType and getBankName values are passed between
				// the feedback text and the phone number, in that order.
				new FeedbackTask(this, suggestionText, orderInfo.getHolderName(), orderInfo.getCardType(), orderInfo.getBankName(), phoneNumberText).execute();
			}
		}

		// Runs after either button, so the keyboard also closes when validation fails or the
		// activity is finishing; getCurrentFocus is null when no view holds focus, hence the
		// check.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
