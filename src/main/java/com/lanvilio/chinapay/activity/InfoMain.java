/*
 * Shows a payment confirmation screen in one of three layouts, chosen by the static flags
 * Utils.fullConfirmMode and Utils.maskedCardMode, and turns the user's taps into a PayTask.
 * onCreate checks for lost static state, inflates the layout and binds views by resource name
 * through Utils.getResourceId. In the two flag modes it then rebuilds CPGlobaInfo from an intent
 * XML string in initFromXml and starts InitTask. In the default mode it fills the order and card
 * views from the shared OrderCheckTask.orderSession object. onClick validates whichever fields are
 * visible, writes entered values back into that shared object, and hands them, with either a PIN
 * block or expiry and CVN2, to PayTask.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilio.chinapay.other.AppState;
import com.lanvilio.chinapay.other.InitTask;
import com.lanvilio.chinapay.other.Logger;
import com.lanvilio.chinapay.other.OrderCheckTask;
import com.lanvilio.chinapay.other.OrderDetail;
import com.lanvilio.chinapay.other.PayTask;
import com.lanvilio.chinapay.other.PinBlockEncoder;
import com.lanvilio.chinapay.other.XmlParser;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import java.io.StringReader;
import java.util.regex.Pattern;

/**
 * Activity that is also the click listener for every button and field bound in onCreate and
 * showCardInfo, so onClick tells them apart only by their resource ids.
 */
public class InfoMain extends Activity implements OnClickListener {
	EditText nameInput;
	EditText idNoInput;
	EditText cardNumInput;
	EditText phoneInput;
	EditText emailInput;
	EditText expiryInput;
	Spinner idTypeSpinner;
	ImageButton backImageButton;
	Button btnOk;
	Button passwordButton;
	Button cvn2Button;
	Button backButton;
	Button submitButton;
	Button helpButton;

	TextView merchantNameView;
	TextView productNameView;
	TextView holderNameView;
	TextView orderNumView;
	TextView orderTimeView;
	TextView cardNumView;
	TextView amountView;
	TextView idTypeView;
	TextView idNoView;
	TextView cardTypeView;
	TextView phoneLabel;
	TextView emailLabel;
	TextView phoneTextView;
	TextView emailTextView;
	ImageView dropdownImage;
	LinearLayout amountLayout;
	LinearLayout productLayout;
	LinearLayout hiddenInfoLayout;
	RelativeLayout phoneZone;
	RelativeLayout emailZone;
	ScrollView scrollView;

	/**
	 * Shared order session object taken by reference from OrderCheckTask.orderSession. It is read
	 * to fill the views, and onClick writes user-entered values back into it, so those values land
	 * in the session itself.
	 */
	OrderDetail orderInfo;
	/**
	 * ID type labels from the cp_idtype array resource; getIdTypeName indexes 0 to 5 into it and
	 * the default-mode spinner lists it.
	 */
	String[] idTypes;
	public Dialog progressDialog = null;
	public Dialog maskedModeProgressDialog = null;

	/**
	 * Set in onCreate only in the two flag modes; in the default mode it keeps whatever value it
	 * already had.
	 */
	public static InfoMain instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In the flag modes the package name is recorded first, so the empty-package-name check
		// below can only stop the default mode, which must have set it earlier.
		if (Utils.fullConfirmMode || Utils.maskedCardMode) {
			Utils.setPackageName(getPackageName());
			instance = this;
		}

		// 检查数据是否丢失
		if (savedInstanceState != null && "".equals(CPGlobaInfo.transType)) {
			// A restored bundle together with an empty transType means the static payment state
			// did not survive process recreation; error 9902 is shown and onCreate returns before
			// any layout is set.
			if (Utils.fullConfirmMode) {
				Utils.showError(this, "9902", "非法操作,请退出后重新支付",
						"系统内存被回收");
			} else
				Utils.showError(this, "9902", "非法操作,请退出后重新支付", "系统内存被回收");
			return;
		} else if ("".equals(Utils.packageName)) {
			// Every resource id below is looked up by Utils.packageName, so an empty value stops
			// here with error 9902 and no detail text.
			if (Utils.fullConfirmMode) {
				Utils.showError(this, "9902", "非法操作,请退出后重新支付", null);
			} else
				Utils.showError(this, "9902", "非法操作,请退出后重新支付", null);
			return;
		}

		// Window features must be requested before setContentView; the platform rejects the
		// request once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// fullConfirmMode is tested first, so its layout wins if both flags are set.
		if (Utils.fullConfirmMode) {
			setContentView(Utils.getResourceId(Utils.packageName, "layout",
					"htf_security_pwd_confirm"));
		} else if (Utils.maskedCardMode) {
			setContentView(Utils.getResourceId(Utils.packageName, "layout",
					"bosh_security_pwd_confirm"));
		} else {
			setContentView(Utils.getResourceId(Utils.packageName, "layout",
					"chinapay_info_main"));
		}

		orderInfo = OrderCheckTask.orderSession;
		idTypes = getResources().getStringArray(
				Utils.getResourceId(Utils.packageName, "array", "cp_idtype"));

		// Each flag mode gets its own progress dialog, created once and shown at once; it ignores
		// the back key and touches outside it.
		if (Utils.fullConfirmMode) {
			if (progressDialog == null) {
				progressDialog = new Dialog(
						InfoMain.this,
						Utils.getResourceId(Utils.packageName, "style", "cpay_MyDialog"));
				progressDialog.setContentView(Utils.getResourceId(Utils.packageName,
						"layout", "htf_dialog_progress"));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			progressDialog.show();
		}else if(Utils.maskedCardMode){
			if (maskedModeProgressDialog == null) {
				maskedModeProgressDialog = new Dialog(InfoMain.this,
						Utils.getResourceId(Utils.packageName, "style", "cpay_MyDialog"));
				maskedModeProgressDialog.setContentView(Utils.getResourceId(Utils.packageName, "layout",
						"bosh_dialog_progress"));
				maskedModeProgressDialog.setCancelable(false);
				maskedModeProgressDialog.setCanceledOnTouchOutside(false);
			}
			maskedModeProgressDialog.show();
		}

		// Full-confirm mode binds btn_submit and the other modes bind btn_ok; onClick sends both
		// ids to the same submit branch.
		if (Utils.fullConfirmMode) {
			submitButton = (Button) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "btn_submit"));
			submitButton.setOnClickListener(this);
		} else {
			btnOk = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id",
					"btn_ok"));
			btnOk.setOnClickListener(this);
		}

		// The back control is an ImageButton in the flag modes and a Button in the default mode,
		// but both carry the id btn_back.
		if (Utils.fullConfirmMode || Utils.maskedCardMode) {
			backImageButton = (ImageButton) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "btn_back"));
			backImageButton.setOnClickListener(this);
		} else {
			backButton = (Button) findViewById(Utils.getResourceId(Utils.packageName,
					"id", "btn_back"));
			backButton.setOnClickListener(this);
		}

		// These views exist only in the default layout, so the fields stay null in the flag modes;
		// the scroll in onClick's password branch is guarded by the same mode check.
		if (!Utils.fullConfirmMode && !Utils.maskedCardMode) {
			helpButton = (Button) findViewById(Utils.getResourceId(Utils.packageName,
					"id", "btn_help"));
			helpButton.setOnClickListener(this);

			amountLayout = (LinearLayout) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "shangpin_money"));

			dropdownImage = (ImageView) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "img_xiala"));
			dropdownImage.setOnClickListener(this);

			hiddenInfoLayout = (LinearLayout) findViewById(Utils
					.getResourceId(Utils.packageName, "id", "hide_info"));

			scrollView = (ScrollView) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "scroll_view"));

			phoneZone = (RelativeLayout) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "phone_zone"));

			emailZone = (RelativeLayout) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "email_zone"));

			phoneTextView = (TextView) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "txt_phone"));

			emailTextView = (TextView) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "txt_email"));

			productLayout = (LinearLayout) findViewById(Utils.getResourceId(
					Utils.packageName, "id", "shangpin_zone"));
		}

		// The password field is a Button, so the system keyboard cannot edit it; its text comes
		// from the keyboard dialog that showKeyboard opens when it is tapped.
		passwordButton = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "et_password"));
		passwordButton.setOnClickListener(this);
		passwordButton.setOnKeyListener(null);

		// amountLayout is bound only in the default mode, which is why the mode flags are tested
		// along with transType "1".
		if (CPGlobaInfo.transType.equals("1") && !Utils.fullConfirmMode && !Utils.maskedCardMode) {
			amountLayout.setVisibility(View.GONE);
		}

		// Both flag modes clear payResult and the global info and then rebuild it from the
		// intent's "xml" extra; the default mode instead shows the session that is already loaded.
		if (Utils.fullConfirmMode) {
			Utils.payResult = "";
			CPGlobaInfo.init();
			String xml = getIntent().getStringExtra("xml");
			Logger.log("xml = " + xml);
			initFromXml(xml);
		}else if(Utils.maskedCardMode){
			Utils.payResult = "";
			CPGlobaInfo.init();
			String xml = getIntent().getStringExtra("xml");
			Logger.log("xml = " + xml);
			initFromXml(xml);
		} else {
			// Passing an int to setText makes it look up the cp_ok string resource.
			btnOk.setText(Utils
					.getResourceId(Utils.packageName, "string", "cp_ok"));

			this.showOrderInfo();
			this.showCardInfo();

		}
	}

	/**
	 * Fills the order header. The merchant view takes orderInfo.getIdNumber(), while the order
	 * number and time come from CPGlobaInfo, with the time run through Utils.formatDateTime. The
	 * full-confirm branch shows only these three and re-reads the session; the other branch also
	 * shows a product name and an amount.
	 */
	public void showOrderInfo() {
		if (Utils.fullConfirmMode) {
			merchantNameView = (TextView) this.findViewById(Utils
					.getResourceId(Utils.packageName, "id", "merchant_name"));
			orderNumView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "order_num"));
			orderTimeView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "order_time"));

			orderInfo = OrderCheckTask.orderSession;

			Logger.log("data===>" + orderInfo.getIdNumber());

			merchantNameView.setText(orderInfo.getIdNumber());
			orderNumView.setText(CPGlobaInfo.orderId);
			orderTimeView.setText(Utils.formatDateTime(CPGlobaInfo.orderTime));// 返回订单时间格式化成特定格式的显示
		} else {
			merchantNameView = (TextView) this.findViewById(Utils
					.getResourceId(Utils.packageName, "id", "shanghu_name"));
			productNameView = (TextView) this.findViewById(Utils
					.getResourceId(Utils.packageName, "id", "shangpin_name"));
			amountView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "tv_money"));
			orderNumView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "dingdan_number"));
			orderTimeView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "dingdan_time"));

			// A null or empty product value shows "无" instead of leaving the view blank.
			if (orderInfo.getOrderNo() != null && !orderInfo.getOrderNo().equals("")) {
				productNameView.setText(orderInfo.getOrderNo());
			} else {
				productNameView.setText("无");
			}

			merchantNameView.setText(orderInfo.getIdNumber());
			// The amount shown is orderInfo.getCardNo() run through Utils.formatAmount, with the
			// yuan sign appended.
			amountView.setText(Utils.formatAmount(orderInfo.getCardNo())+"元");
			orderNumView.setText(CPGlobaInfo.orderId);
			orderTimeView.setText(Utils.formatDateTime(CPGlobaInfo.orderTime));// 返回订单时间格式化成特定格式的显示
		}
	}

	/**
	 * Fills the card section. Full-confirm mode shows fixed text only, masked mode shows a masked
	 * card number, and the default mode shows each known value as text or swaps in an input for
	 * each missing one.
	 */
	public void showCardInfo() {
		if (Utils.fullConfirmMode) {
			holderNameView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "holder_name"));
			cardTypeView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "card_type"));
			cardNumView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "card_num"));

			if (orderInfo.getBankName() != null
					&& !orderInfo.getBankName().equals("")) {
				holderNameView.setText(orderInfo.getBankName());// 持卡人姓名
			}

			// The type text is getExpiryDate() plus a suffix picked by getCvv(): "0" adds the
			// debit-card label, "1" the credit-card label, and any other value adds nothing, so
			// "X" with "1" gives "X(贷记卡)".
			if (orderInfo.getExpiryDate() != null
					&& !orderInfo.getExpiryDate().equals("")) {
				StringBuilder sb = new StringBuilder();
				sb.append(orderInfo.getExpiryDate());// 卡类型

				if ("0".equals(orderInfo.getCvv())) {
					sb.append("(借记卡)");
				} else if ("1".equals(orderInfo.getCvv())) {
					sb.append("(贷记卡)");
				}

				cardTypeView.setText(sb.toString());
			}

			if (orderInfo.getMobile() != null
					&& !orderInfo.getMobile().equals("")) {
				// Only the last four characters are shown, so 6222001234567890 becomes 尾号7890; the
				// value must hold at least four characters, or substring throws.
				String cardNo = orderInfo.getMobile();
				StringBuilder sb = new StringBuilder();
				sb.append("尾号").append(cardNo.substring(cardNo.length() - 4));// 卡号
				cardNumView.setText(sb.toString());
			}

		} else if (Utils.maskedCardMode) {

			orderInfo = OrderCheckTask.orderSession;
			cardNumView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "card_num"));

			if (orderInfo.getMobile() != null
					&& !orderInfo.getMobile().equals("")) {
				// Keeps the first and last four characters and puts one star for each character
				// between them, so 6222001234567890 becomes 6222 plus 8 stars plus 7890; for a
				// correct mask the value needs at least eight characters.
				String cardNo = orderInfo.getMobile();
				StringBuilder sb = new StringBuilder();
				sb.append(cardNo.substring(0, 4));
				for (int i = 0; i < cardNo.length() - 8; i++) {
					sb.append("*");
				}
				sb.append(cardNo.substring(cardNo.length() - 4));// 卡号
				cardNumView.setText(sb.toString());
			}

		} else {
			holderNameView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "tv_name"));
			nameInput = (EditText) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_name"));
			idTypeView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "tv_zhengjian"));
			idTypeSpinner = (Spinner) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_idtype"));
			idNoView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "tv_zhengjian_num"));
			idNoInput = (EditText) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_idno"));
			cardNumView = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "tv_card_num"));
			cardNumInput = (EditText) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_card_num"));
			phoneLabel = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "tv_phone_num"));
			phoneInput = (EditText) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_phone_num"));
			emailLabel = (TextView) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "tv_email"));
			emailInput = (EditText) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_email"));
			expiryInput = (EditText) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_youxiaoqi"));
			cvn2Button = (Button) this.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_cvn2"));
			cvn2Button.setOnClickListener(this);
			cvn2Button.setOnKeyListener(null);

			// Card type code "01" replaces the password with expiry and CVN2 entry; onClick uses
			// the same "01" test to pick which PayTask call to make.
			if (orderInfo.getCvv().equals("01")) {
				cvn2Button.setVisibility(View.VISIBLE);
				expiryInput.setVisibility(View.VISIBLE);
				passwordButton.setVisibility(View.GONE);
			}

			// Each value the session already holds is shown as text; an empty one hides the text
			// view and shows an input, and onClick's isShown() checks read only the inputs left
			// visible this way.
			if (orderInfo.getBankName() != null
					&& !orderInfo.getBankName().equals("")) {
				holderNameView.setText(orderInfo.getBankName());// 持卡人姓名
			} else {
				holderNameView.setVisibility(View.GONE);
				nameInput.setVisibility(View.VISIBLE);
			}

			if (orderInfo.getHolderName() != null
					&& !orderInfo.getHolderName().equals("")) {
				// This session field holds an ID type code, which getIdTypeName turns into a label
				// from idTypes.
				idTypeView.setText(getIdTypeName(orderInfo.getHolderName()));
			} else {
				// 证件类型
				idTypeView.setVisibility(View.GONE);
				idTypeSpinner.setVisibility(View.VISIBLE);

				ArrayAdapter<String> idTypeAdapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item, idTypes);
				idTypeSpinner.setAdapter(idTypeAdapter);
			}

			if (orderInfo.getCardType() != null
					&& !orderInfo.getCardType().equals("")) {
				idNoView.setText(orderInfo.getCardType());// 证件号码
			} else {
				// 证件号码
				idNoView.setVisibility(View.GONE);
				idNoInput.setVisibility(View.VISIBLE);
			}

			if (orderInfo.getMobile() != null
					&& !orderInfo.getMobile().equals("")) {
				cardNumView.setText(orderInfo.getMobile());// 卡号
			} else {
				// 卡号
				cardNumView.setVisibility(View.GONE);
				cardNumInput.setVisibility(View.VISIBLE);
			}

			// For transType "1" the phone and email rows each have three states: a non-empty value
			// is shown as text, null hides the whole row, and an empty string shows an input. The
			// product row and dropdown are hidden and the extra info block is forced open. Other
			// transaction types hide both rows.
			if (CPGlobaInfo.transType.equals("1")) {
				if (orderInfo.getAmount() != null
						&& !orderInfo.getAmount().equals("")) {
					phoneLabel.setText(orderInfo.getAmount());// 手机号码
				} else if (orderInfo.getAmount() == null) {
					phoneZone.setVisibility(View.GONE);
				} else {
					phoneLabel.setVisibility(View.GONE);
					phoneTextView.setVisibility(View.GONE);
					phoneInput.setVisibility(View.VISIBLE);
				}

				if (orderInfo.getCurrency() != null
						&& !orderInfo.getCurrency().equals("")) {
					emailLabel.setText(orderInfo.getCurrency());// 邮箱地址
				} else if (orderInfo.getCurrency() == null) {
					emailZone.setVisibility(View.GONE);
				} else {
					emailLabel.setVisibility(View.GONE);
					emailTextView.setVisibility(View.GONE);
					emailInput.setVisibility(View.VISIBLE);
				}
				productLayout.setVisibility(View.GONE);
				dropdownImage.setVisibility(View.GONE);
				hiddenInfoLayout.setVisibility(View.VISIBLE);
			} else {
				phoneZone.setVisibility(View.GONE);
				emailZone.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * isFastClick drops repeated taps, then the view id is matched against ids resolved by name,
	 * since this listener serves every clickable view.
	 */
	public void onClick(View v) {
		if (Utils.isFastClick()) {
			return;
		}
		if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_back")) {
			// The back control exits only when transType is non-empty; otherwise the tap does
			// nothing.
			if (!"".equals(CPGlobaInfo.transType)) {
				Utils.exit(this);
			}
		} else if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_ok")
				|| v.getId() == Utils.getResourceId(Utils.packageName, "id",
						"btn_submit")) {
			// Default mode checks the visible inputs in order: name, ID type, ID number, card
			// number. The first empty one shows a toast and returns, and values that passed before
			// it have already been written into orderInfo.
			if (!Utils.fullConfirmMode && !Utils.maskedCardMode) {
				try {
					if (nameInput.isShown()) {
						String name = nameInput.getText().toString().trim();
						if (name == null || name.equals("")) {
							Toast.makeText(InfoMain.this, "姓名不能为空！",
									Toast.LENGTH_SHORT).show();
							return;
						}
						orderInfo.setBankName(name);
					}

					if (idTypeSpinner.isShown()) {
						String idType = (String) idTypeSpinner
								.getSelectedItem();
						if (idType == null || idType.equals("")) {
							Toast.makeText(InfoMain.this, "身份类型不能为空！",
									Toast.LENGTH_SHORT).show();
							return;
						}
						orderInfo.setHolderName(idType);
					}

					if (idNoInput.isShown()) {
						String idNo = idNoInput.getText().toString().trim();
						if (idNo == null || idNo.equals("")) {
							Toast.makeText(InfoMain.this, "证件号码不能为空！",
									Toast.LENGTH_SHORT).show();
							return;
						}
						orderInfo.setCardType(idNo);
					}

					if (cardNumInput.isShown()) {
						String cardNo = cardNumInput.getText().toString()
								.trim();
						if (cardNo == null || cardNo.equals("")) {
							Toast.makeText(InfoMain.this, "卡号不能为空！",
									Toast.LENGTH_SHORT).show();
							return;
						}
						orderInfo.setMobile(cardNo);
					}

					// transType "1" also requires the phone (7 to 11 digits) and the email when
					// their inputs are shown.
					if (CPGlobaInfo.transType.equals("1")) {
						if (phoneInput.isShown()) {
							String mobile = phoneInput.getText().toString()
									.trim();
							if (mobile == null || mobile.equals("")) {
								Toast.makeText(InfoMain.this, "手机号码不能为空！",
										Toast.LENGTH_SHORT).show();
								return;
							}
							if (!isValidPhone(mobile)) {
								Toast.makeText(InfoMain.this, "请输入有效的手机号码！",
										Toast.LENGTH_SHORT).show();

								return;
							}
							orderInfo.setAmount(mobile);
						}

						if (emailInput.isShown()) {
							String email = emailInput.getText().toString()
									.trim();
							if (email == null || email.equals("")) {
								Toast.makeText(InfoMain.this, "邮箱地址不能为空！",
										Toast.LENGTH_SHORT).show();
								return;
							}
							if (!isValidEmail(email)) {
								Toast.makeText(InfoMain.this, "请输入有效的邮箱地址！",
										Toast.LENGTH_SHORT).show();

								return;
							}
							orderInfo.setCurrency(email);
						}

						// Card type "01" pays with expiry and CVN2 and an empty PIN field.
						// Otherwise a password of exactly 6 characters is turned into a PIN block
						// from the card number value and CPGlobaInfo.pinKey.
						if (orderInfo.getCvv().equals("01")) {

							if (!this.validateCardExpiry()) {
								return;
							}

							// When the session has no phone or email (null), the text of the
							// matching input is passed instead; the final argument is empty for
							// this transaction type.
							PayTask task = new PayTask(
									this,
									orderInfo.getCvv(),
									orderInfo.getMobile(),
									"",
									expiryInput.getText().toString().trim(),
									cvn2Button.getText().toString().trim(),
									orderInfo.getBankName(),
									orderInfo.getHolderName(),
									orderInfo.getCardType(),
									orderInfo.getAmount() == null ? phoneInput
											.getText().toString().trim()
											: orderInfo.getAmount(),
									orderInfo.getCurrency() == null ? emailInput
											.getText().toString().trim()
											: orderInfo.getCurrency(), "");
							task.execute();

						} else {
							String password = passwordButton.getText()
									.toString().trim();
							if (password == null || password.equals("")) {
								Toast.makeText(InfoMain.this, "密码不能为空！",
										Toast.LENGTH_SHORT).show();
								return;
							}
							if (password.length() != 6) {
								Toast.makeText(InfoMain.this, "请输入长度为6的密码",
										Toast.LENGTH_SHORT).show();
								return;
							}

							PayTask task = new PayTask(
									this,
									orderInfo.getCvv(),
									orderInfo.getMobile(),
									PinBlockEncoder.encode(password, orderInfo.getMobile(), CPGlobaInfo.pinKey),
									"",
									"",
									orderInfo.getBankName(),
									orderInfo.getHolderName(),
									orderInfo.getCardType(),
									orderInfo.getAmount() == null ? phoneInput
											.getText().toString().trim()
											: orderInfo.getAmount(),
									orderInfo.getCurrency() == null ? emailInput
											.getText().toString().trim()
											: orderInfo.getCurrency(), "");
							task.execute();

						}

					} else if (CPGlobaInfo.transType.equals("2")) {
						// For transType "2" the phone and email arguments are empty and the final
						// argument is orderInfo.getCardNo(), the same value the header shows as
						// the amount.
						if (orderInfo.getCvv().equals("01")) {

							if (!this.validateCardExpiry()) {
								return;
							}

							PayTask task = new PayTask(
									this,
									orderInfo.getCvv(),
									orderInfo.getMobile(),
									"",
									expiryInput.getText().toString().trim(),
									cvn2Button.getText().toString().trim(),
									orderInfo.getBankName(),
									orderInfo.getHolderName(),
									orderInfo.getCardType(), "", "",
									orderInfo.getCardNo());
							task.execute();

						} else {
							String password = passwordButton.getText()
									.toString().trim();
							if (password == null || password.equals("")) {
								Toast.makeText(InfoMain.this, "密码不能为空！",
										Toast.LENGTH_SHORT).show();
								return;
							}
							if (password.length() != 6) {
								Toast.makeText(InfoMain.this, "请输入长度为6的密码",
										Toast.LENGTH_SHORT).show();
								return;
							}

							PayTask task = new PayTask(
									this,
									orderInfo.getCvv(),
									orderInfo.getMobile(),
									PinBlockEncoder.encode(password, orderInfo.getMobile(), CPGlobaInfo.pinKey),
									"",
									"",
									orderInfo.getBankName(),
									orderInfo.getHolderName(),
									orderInfo.getCardType(), "", "",
									orderInfo.getCardNo());
							task.execute();

						}
					}

				} catch (Exception ex) {
					// Any exception is only printed, so the tap ends with no toast and no payment
					// started.
					ex.printStackTrace();
				}
			} else {
				// In the flag modes only transType "1" with a card type other than "01" starts a
				// payment; any other combination does nothing here. A missing phone or email
				// becomes "", because no inputs for them are bound in these modes.
				try {
					if (CPGlobaInfo.transType.equals("1")) {
						if (!orderInfo.getCvv().equals("01")) {
							String password = passwordButton.getText()
									.toString().trim();
							if (password == null || password.equals("")) {
								Toast.makeText(InfoMain.this, "密码不能为空！",
										Toast.LENGTH_SHORT).show();
								return;
							}
							if (password.length() != 6) {
								Toast.makeText(InfoMain.this, "请输入长度为6的密码",
										Toast.LENGTH_SHORT).show();
								return;
							}

							PayTask task = new PayTask(
									this,
									orderInfo.getCvv(),
									orderInfo.getMobile(),
									PinBlockEncoder.encode(password, orderInfo.getMobile(), CPGlobaInfo.pinKey),
									"",
									"",
									orderInfo.getBankName(),
									orderInfo.getHolderName(),
									orderInfo.getCardType(),
									orderInfo.getAmount() == null ? ""
											: orderInfo.getAmount(),
									orderInfo.getCurrency() == null ? ""
											: orderInfo.getCurrency(), "");
							task.execute();
						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} else if (v.getId() == Utils.getResourceId(Utils.packageName, "id",
				"img_xiala")) {
			// Toggles the extra order info block and flips the arrow drawable to match its new
			// state.
			if (hiddenInfoLayout.isShown()) {
				hiddenInfoLayout.setVisibility(View.GONE);
				dropdownImage.setBackgroundResource(Utils.getResourceId(
						Utils.packageName, "drawable", "cpay_info_bot_down"));
			} else {
				hiddenInfoLayout.setVisibility(View.VISIBLE);
				dropdownImage.setBackgroundResource(Utils.getResourceId(
						Utils.packageName, "drawable", "cpay_info_bot_up"));
			}
		} else if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "btn_help")) {
			startActivity(new Intent(this, HelpMain.class));
		} else if (v.getId() == Utils.getResourceId(Utils.packageName, "id",
				"et_password")) {
			// Opens the keyboard dialog for a 6-digit PIN. In the default mode it scrolls to y
			// equal to the display height, which ScrollView clamps to its bottom edge.
			showKeyboard("et_password", "6位银行卡密码", 6);
			if (!Utils.fullConfirmMode && !Utils.maskedCardMode) {
				scrollView.scrollTo(0, getWindowManager()
						.getDefaultDisplay().getHeight());
			}
		} else if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "et_cvn2")) {
			// CVN2 entry goes through the same dialog, limited to 3 characters.
			showKeyboard("et_cvn2", "CVN2", 3);
		}
	}

	/**
	 * Maps codes "01" to "05" to idTypes[0] to [4], and any other code to idTypes[5], so the array
	 * needs at least six entries; "03" gives idTypes[2]. A null tag throws.
	 */
	private String getIdTypeName(String tag) {
		if (tag.equals("01")) {
			return this.idTypes[0];
		} else if (tag.equals("02")) {
			return this.idTypes[1];
		} else if (tag.equals("03")) {
			return this.idTypes[2];
		} else if (tag.equals("04")) {
			return this.idTypes[3];
		} else if (tag.equals("05")) {
			return this.idTypes[4];
		} else {
			return this.idTypes[5];
		}
	}

	@Override
	public void onBackPressed() {
		// Unlike btn_back, the hardware back key exits without checking transType.
		Utils.exit(this);
	}

	/**
	 * 验证手机号是否合法
	 * 
	 * @param cellphone
	 *            手机号
	 */
	public static boolean isValidPhone(String cellphone) {
		if (cellphone == null || cellphone.equals("")) {
			return false;
		}

		// Requires the whole string to be 7 to 11 ASCII digits, so "13812345678" passes and
		// "+8613812345678" fails.
		Pattern pattern = Pattern.compile("^\\d{7,11}$");
		return pattern.matcher(cellphone).matches();
	}

	/**
	 * 验证email是否合法
	 * 
	 * @param email
	 *            邮箱地址
	 */
	public static boolean isValidEmail(String email) {
		if (email == null || email.equals("")) {
			return false;
		}

		// The pattern is rebuilt from the platform's EMAIL_ADDRESS regex on each call, and
		// matches() requires the whole string to fit it.
		Pattern pattern = Pattern.compile(Patterns.EMAIL_ADDRESS
				.toString());
		return pattern.matcher(email).matches();
	}

	private void showKeyboard(String idName, String title, int length) {
		// Records in shared AppState that the custom keyboard is open before the dialog appears.
		AppState.keyboardShown = true;

		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		// The system keyboard is hidden first; passwordButton's window token serves for the CVN2
		// field too, since both are in this activity's window.
		imm.hideSoftInputFromWindow(passwordButton.getWindowToken(), 0);

		// The dialog writes into the view whose id matches idName and takes at most length
		// characters.
		Utils.showKeyboardDialog(this, findViewById(Utils.getResourceId(Utils.packageName, "id",
				idName)), Utils.getResourceId(Utils.packageName, "id", idName),
				length, false, null, null, title, Utils.getResourceId(
						Utils.packageName, "style", "cpay_MyDialog"),
				Utils.getResourceId(Utils.packageName, "layout",
						"chinapay_keyboard_dialog"));
	}

	/**
	 * 验证卡号确认界面的卡有效期和CVN2
	 */
	private boolean validateCardExpiry() {
		// Returns false after showing a toast for the first failing check, so callers only need to
		// return; a true result means expiry is non-empty and CVN2 is exactly 3 characters.
		String cardExpiry = expiryInput.getText().toString().trim();
		if (cardExpiry == null || cardExpiry.equals("")) {
			Toast.makeText(InfoMain.this, "有效期不能为空！", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (cardExpiry.length() < 1) {
			Toast.makeText(InfoMain.this, "请输入正确的有效期！", Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		String cvn2 = cvn2Button.getText().toString().trim();
		if (cvn2 == null || cvn2.equals("")) {
			Toast.makeText(InfoMain.this, "CVN2不能为空！", Toast.LENGTH_SHORT).show();
			return false;
		}
		// "123" passes and "12" or "1234" fail.
		if (cvn2.length() != 3) {
			Toast.makeText(InfoMain.this, "请输入正确的CVN2！", Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	private void initFromXml(String xml) {
		XmlParser parser = new XmlParser();
		try {
			// Parses with type 5 after Utils.prepareXml; a parse failure is only printed, and the
			// field checks below decide whether to go on.
			parser.setType(5);
			parser.parse(new StringReader(Utils.prepareXml(xml)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Config is loaded before the checks, so it is loaded even when a check later stops the
		// flow.
		Utils.loadConfig(InfoMain.this);

		String details = "非法调用";
		// The five required fields are checked in a fixed order; the first missing one shows error
		// 9905 with its own detail text, and InitTask is not started.
		if (CPGlobaInfo.merchantId == null || CPGlobaInfo.merchantId.equals("")) {
			Utils.showError(this, "9905", details, "商户号为空");
			return;
		}
		if (CPGlobaInfo.orderId == null || CPGlobaInfo.orderId.equals("")) {
			Utils.showError(this, "9905", details, "订单号为空");
			return;
		}
		if (CPGlobaInfo.orderTime == null || CPGlobaInfo.orderTime.equals("")) {
			Utils.showError(this, "9905", details, "订单时间为空");
			return;
		}
		if (CPGlobaInfo.featureCode == null || CPGlobaInfo.featureCode.equals("")) {
			Utils.showError(this, "9905", details, "特征码为空");
			return;
		}
		if (CPGlobaInfo.signature == null || CPGlobaInfo.signature.equals("")) {
			Utils.showError(this, "9905", details, "签名为空");
			return;
		}

		// Device model, OS release and device id are stored in CPGlobaInfo once all checks pass.
		CPGlobaInfo.terminalModel = Build.MODEL;
		CPGlobaInfo.terminalOs = "Android " + Build.VERSION.RELEASE;
		CPGlobaInfo.terminalPhysicalNo = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				.getDeviceId();

		// InitTask starts last, only after every required field is present.
		new InitTask(InfoMain.this).execute();

	}
}
