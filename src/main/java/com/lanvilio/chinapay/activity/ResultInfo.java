/*
 * Shows the outcome of a payment or card verification, passed in as resultCode and resultDesc
 * extras, and writes a matching response string into the static Utils.payResult.
 * Utils.quickSecurePay picks one of two layouts and setup branches. In the regular branch,
 * CPGlobaInfo.transType "1" or "2" further hides rows or swaps texts, and the order figures come
 * from OrderCheckTask.orderSession. The result string is saved into the instance state so a
 * recreated screen can restore it and close, and the return button clears the stored order
 * session.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanvilio.chinapay.other.OrderCheckTask;
import com.lanvilio.chinapay.other.OrderDetail;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

/**
 * 交易结果界面
 */
public class ResultInfo extends Activity implements OnClickListener
{
	LinearLayout moneyLayout;// 金额布局
	LinearLayout merchantZone;// 商户信息布局
	Button returnButton;// 返回按钮
	Button helpButton;// 帮助按钮（失败时显示）

	TextView titleText;// 标题
	TextView successText;// 成功文字显示
	TextView resultText;// 交易结果文字提示
	TextView merchantNameText;// 商户名
	TextView productNameText;// 商品名字
	TextView moneyText;// 交易金额
	TextView timeText;// 交易时间
	TextView orderNumberText;// 订单号
	TextView reasonText;// 失败时显示失败原因
	TextView resultStatusText;// 认证状态

	ImageView resultImage;

	RelativeLayout failInfoLayout;// 失败布局
	RelativeLayout successInfoLayout;// 成功布局

	TableRow reasonRow;

	OrderDetail orderInfo;// 订单详情
	/**
	 * Both come from the launching intent; "0000" is the only success code, and any other value,
	 * null included, takes the failure path.
	 */
	private String resultCode;
	private String resultDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On recreation with an empty CPGlobaInfo.transType, the string saved in
		// onSaveInstanceState is copied back into Utils.payResult when present, and the activity
		// closes at once instead of rebuilding its views.
		if (savedInstanceState != null)// 如果非主动调用
		{
			if ("".equals(CPGlobaInfo.transType))
			{
				if (savedInstanceState.getString("payresult") != null)
				{
					Utils.payResult = savedInstanceState.getString("payresult");
				}
				this.finish();
				return;
			}
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置布局
		if (Utils.quickSecurePay)// 快捷安全支付设置不同布局
		{
			setContentView(Utils.getResourceId(Utils.packageName, "layout", "htf_verify_succeed"));
		}
		else
		{
			setContentView(Utils.getResourceId(Utils.packageName, "layout", "chinapay_result_info"));
		}

		// 取到交易结果
		resultCode = this.getIntent().getStringExtra("resultCode");
		resultDesc = this.getIntent().getStringExtra("resultDesc");
		// The order is taken from OrderCheckTask's static session, not from the intent; only the
		// regular branch reads it, and there it must be non-null before this screen opens.
		orderInfo = OrderCheckTask.orderSession;
		if (!Utils.quickSecurePay)
		{
			moneyLayout = (LinearLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "moneymoney"));
			// 拿到控件
			returnButton = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_return"));
			returnButton.setOnClickListener(this);
			successText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "result_success_text"));
			resultText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "result_text"));
			merchantNameText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_shanghu_name"));
			productNameText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_shangpin"));
			moneyText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_money"));
			failInfoLayout = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "result_fail_info"));
			successInfoLayout = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "result_success_info"));
			reasonText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "result_reason"));
			timeText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_time"));
			orderNumberText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_order_number"));
			helpButton = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_help"));
			helpButton.setOnClickListener(this);
			merchantZone = (LinearLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "merchant_zone"));

			// The merchant name view shows getIdNumber, the product view getOrderNo (or "无" when
			// that is null or empty), and the amount view getCardNo passed through
			// Utils.formatAmount with a 元 suffix.
			merchantNameText.setText(orderInfo.getIdNumber());
			timeText.setText(Utils.formatDateTime(CPGlobaInfo.orderTime));// 交易时间
			orderNumberText.setText(CPGlobaInfo.orderId);// 订单号
			if (orderInfo.getOrderNo() == null || orderInfo.getOrderNo().equals(""))
			{
				productNameText.setText("无");
			}
			else
			{
				productNameText.setText(orderInfo.getOrderNo());
			}
			moneyText.setText(Utils.formatAmount(orderInfo.getCardNo()) + "元");// 格式化金额

			// Success gives the bare response code; transType "1" hides the amount and merchant
			// rows, "2" sets the payment-success text, and any other value keeps the layout
			// defaults; the help button is hidden only here.
			if ("0000".equals(resultCode))
			{
				Utils.payResult = "<respCode>0000</respCode>";// 接收商户支付app的返回值
				// 区分快捷和认证
				if (CPGlobaInfo.transType.equals("1"))
				{
					moneyLayout.setVisibility(View.GONE);
					merchantZone.setVisibility(View.GONE);
				}
				else if (CPGlobaInfo.transType.equals("2"))
				{
					successText.setText(Utils.getResourceId(Utils.packageName, "string", "cp_pay_sucess"));
				}

				helpButton.setVisibility(View.GONE);
			}
			else
			{
				// Failure swaps the success block for the fail block and shows the help button;
				// the reason text and response string then depend on which of code and description
				// arrived.
				successInfoLayout.setVisibility(View.GONE);
				failInfoLayout.setVisibility(View.VISIBLE);

				helpButton.setVisibility(View.VISIBLE);
				if (CPGlobaInfo.transType.equals("1"))
				{
					moneyLayout.setVisibility(View.GONE);
					resultText.setText(Utils.getResourceId(Utils.packageName, "string", "cp_oauth_failed"));
					merchantZone.setVisibility(View.GONE);
				}
				else if (CPGlobaInfo.transType.equals("2"))
				{
					resultText.setText(Utils.getResourceId(Utils.packageName, "string", "cp_pay_failed"));
				}

				// For resultCode "1234" and resultDesc "timeout" the reason reads "1234|timeout"
				// and payResult becomes <respCode>1234</respCode><respDesc>timeout</respDesc>; an
				// empty description swaps in the cp_reason_unknow string, and a null or empty code
				// leaves the reason view untouched and reports code 11111.
				if (resultCode != null && !resultCode.equals(""))
				{
					if (resultDesc != null && !resultDesc.equals(""))
					{
						reasonText.setText(resultCode + "|" + resultDesc);// 失败原因
						Utils.payResult = "<respCode>" + resultCode + "</respCode>" + "<respDesc>" + resultDesc + "</respDesc>";
					}
					else
					{
						reasonText.setText(Utils.getResourceId(Utils.packageName, "string", "cp_reason_unknow"));
						Utils.payResult = "<respCode>" + resultCode + "</respCode>" + "<respDesc>" + getString(Utils.getResourceId(Utils.packageName, "string", "cp_reason_unknow")) + "</respDesc>";
					}
				}
				else
				{
					Utils.payResult = "<respCode>" + 11111 + "</respCode>" + "<respDesc>" + getString(Utils.getResourceId(Utils.packageName, "string", "cp_reason_unknow")) + "</respDesc>";
				}
			}
		}
		else if (Utils.quickSecurePay)// 快捷安全支付的认证结果页面
		{
			// This layout has a title bar, a status image and a reason row instead of order
			// details, and only the return button gets a listener, so help cannot be reached from
			// this screen.
			titleText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "title_actionbar"));
			returnButton = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_return"));
			returnButton.setOnClickListener(this);
			resultImage = (ImageView) findViewById(Utils.getResourceId(Utils.packageName, "id", "result_img"));
			resultStatusText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "result_text"));
			reasonText = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "result_reason"));
			reasonRow = (TableRow) findViewById(Utils.getResourceId(Utils.packageName, "id", "result_reason_zone"));
			// Success hides the reason row and uses the ic_succeed image; failure shows the row
			// with ic_failed and builds reasonText and payResult by the same three cases as the
			// regular branch, including code 11111 when no code arrived.
			if ("0000".equals(resultCode))
			{
				titleText.setText("添加银行卡成功");
				reasonRow.setVisibility(View.GONE);
				resultImage.setImageResource(Utils.getResourceId(Utils.packageName, "drawable", "ic_succeed"));
				Utils.payResult = "<respCode>0000</respCode>";
				resultStatusText.setText("认证成功!");
			}
			else
			{
				titleText.setText("添加银行卡失败");
				reasonRow.setVisibility(View.VISIBLE);
				resultImage.setImageResource(Utils.getResourceId(Utils.packageName, "drawable", "ic_failed"));
				resultStatusText.setText("认证失败!");

				if (resultCode != null && !resultCode.equals(""))
				{
					if (resultDesc != null && !resultDesc.equals(""))
					{
						reasonText.setText(resultCode + "|" + resultDesc);// 失败原因
						Utils.payResult = "<respCode>" + resultCode + "</respCode>" + "<respDesc>" + resultDesc + "</respDesc>";
					}
					else
					{
						reasonText.setText(Utils.getResourceId(Utils.packageName, "string", "cp_reason_unknow"));
						Utils.payResult = "<respCode>" + resultCode + "</respCode>" + "<respDesc>" + getString(Utils.getResourceId(Utils.packageName, "string", "cp_reason_unknow")) + "</respDesc>";
					}
				}
				else
				{
					Utils.payResult = "<respCode>" + 11111 + "</respCode>" + "<respDesc>" + getString(Utils.getResourceId(Utils.packageName, "string", "cp_reason_unknow")) + "</respDesc>";
				}
			}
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

		if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_help"))// 帮助
		{
			// Reachable only from the regular layout, where the help button is shown on failure.
			this.startActivity(new Intent(this, HelpMain.class));
		}
		else if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_return"))// 后退
		{
			// The order is cleared after finish is requested, so a later session does not see this
			// one's order details.
			this.finish();
			OrderCheckTask.orderSession = null;// 清空session里的订单信息
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the static result so the recreation check in onCreate can put it back into
		// Utils.payResult.
		outState.putString("payresult", Utils.payResult);
	}

	@Override
	public void onBackPressed()
	{
		// Hardware back only finishes; unlike the return button, it leaves
		// OrderCheckTask.orderSession as it is.
		this.finish();
	}
}
