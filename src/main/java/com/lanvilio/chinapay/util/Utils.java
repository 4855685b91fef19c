package com.lanvilio.chinapay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.lanvilio.chinapay.other.AppState;
import com.lanvilio.chinapay.other.Base64Codec;
import com.lanvilio.chinapay.other.ErrorClickListener;
import com.lanvilio.chinapay.other.ExitClickListener;
import com.lanvilio.chinapay.other.FinishClickListener;
import com.lanvilio.chinapay.other.HttpPostTask;
import com.lanvilio.chinapay.other.InputViewHolder;
import com.lanvilio.chinapay.other.ObserverTask;
import com.lanvilio.chinapay.other.TaskListener;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    /**
     * Modes the merchant's app sets before it starts the plug-in: fullConfirmMode and maskedCardMode
     * start at InfoMain and hand the result straight back; quickSecurePay changes the result screen.
     */
    public static boolean fullConfirmMode;
    public static boolean maskedCardMode;
    public static boolean quickSecurePay;

    /** The result for the merchant's app: {@code <respCode>…</respCode><respDesc>…</respDesc>}. */
    public static String payResult = "";
    public static String packageName = "";
    public static Context context;

    private static String transportKey = "";
    private static long lastClickTime;

    // Without an answer on its way, the task waiting for this request stops.
    private static final TaskListener requestListener = new TaskListener() {
        public void onStart(ObserverTask task) {
        }

        public void onFinished(ObserverTask task, boolean synchronous, boolean cancelled, Throwable error) {
            CPGlobaInfo.currentRequest = null;
        }

        public void onResult(ObserverTask task, Object result) {
        }
    };

    public static void setPackageName(String name) {
        packageName = name;
    }

    /** The id in the R class of the given package, or 0 where there is none. */
    public static int getResourceId(String packageName, String type, String name) {
        try {
            return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** Reads the asset chinapay_config.properties: the gateway's address, its transport key and the config prefix. */
    public static void loadConfig(Context c) {
        context = c.getApplicationContext();
        Properties config = new Properties();
        try {
            InputStream in = c.getAssets().open("chinapay_config.properties");
            config.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppState.serverAddress = config.getProperty("serverAddress", "");
        transportKey = config.getProperty("transportKey", "");
        CPGlobaInfo.configPrefix = config.getProperty("configPrefix", "");
    }

    /** The merchant's request comes Base64-encoded in the extra "xml". */
    public static String prepareXml(String xml) {
        return new String(Base64Codec.decode(xml.trim(), 0), StandardCharsets.UTF_8);
    }

    /** A dialog that closes the screen. */
    public static void showError(Activity activity, String message) {
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message).setCancelable(false)
                .setPositiveButton("确定", new FinishClickListener(activity)).show();
    }

    /** A dialog whose OK leaves the code and description in payResult and closes the screen. */
    public static void showError(Activity activity, String code, String desc, String defaultDesc) {
        String message = desc == null || desc.equals("") ? defaultDesc : defaultDesc == null ? desc : desc + "，" + defaultDesc;
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message).setCancelable(false)
                .setPositiveButton("确定", new ErrorClickListener(activity, code, desc, defaultDesc)).show();
    }

    public static void exit(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("提示").setMessage("确定要退出支付吗？")
                .setPositiveButton("确定", new ExitClickListener(activity)).setNegativeButton("取消", null).show();
    }

    /** True for a click within half a second of the one before. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        long gap = now - lastClickTime;
        lastClickTime = now;
        return gap >= 0 && gap < 500;
    }

    /** yyyyMMddHHmmss as yyyy-MM-dd HH:mm:ss. */
    public static String formatDateTime(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(time));
        } catch (Exception e) {
            return time;
        }
    }

    /** An amount in fen as yuan with two decimals. */
    public static String formatAmount(String fen) {
        return new BigDecimal(fen).movePointLeft(2).setScale(2).toPlainString();
    }

    public static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** SHA-256 in lower-case hex. */
    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request for the gateway: AES with the transport key, in Base64. */
    public static String encrypt(String xml) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(transportKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64Codec.encodeToString(cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8)), 2);
    }

    /** A reply is signed by {@code <sign>}: the digest of the reply without it, followed by the transport key. */
    public static boolean isSignatureValid(String xml) {
        int start = xml.indexOf("<sign>");
        int end = xml.indexOf("</sign>");
        if (start < 0 || end < start) {
            return false;
        }
        String unsigned = xml.substring(0, start) + xml.substring(end + "</sign>".length());
        return xml.substring(start + "<sign>".length(), end).equals(digest(unsigned + transportKey));
    }

    public static HttpPostTask sendRequest(String url, String body) {
        return new HttpPostTask(requestListener, url, body);
    }

    /**
     * The plug-in's own keyboard: digits go into the dialog's input, at most maxLength of them, and
     * OK puts them into target. plainText false hides them behind dots.
     */
    public static void showKeyboardDialog(Activity activity, View target, int targetId, int maxLength, boolean plainText,
            String hint, DialogInterface.OnDismissListener onDismiss, String title, int theme, int layout) {
        final TextView field = (TextView) target;
        final Dialog dialog = new Dialog(activity, theme);
        dialog.setContentView(layout);
        ((TextView) dialog.findViewById(getResourceId(packageName, "id", "keyboard_title"))).setText(title);
        final TextView input = (TextView) dialog.findViewById(getResourceId(packageName, "id", "keyboard_input"));
        new InputViewHolder(input, dialog.findViewById(getResourceId(packageName, "id", "keyboard_clear")));
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        if (!plainText) {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        input.setHint(hint);
        input.setText(field.getText(), TextView.BufferType.EDITABLE);
        for (int i = 0; i < 10; i++) {
            final String digit = String.valueOf(i);
            dialog.findViewById(getResourceId(packageName, "id", "key_" + i)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    input.append(digit);
                }
            });
        }
        dialog.findViewById(getResourceId(packageName, "id", "key_ok")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                field.setText(input.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
