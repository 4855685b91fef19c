/*
 * Pulls through the XML event by event, collecting the text between tags and dispatching each
 * element's trimmed text on its end tag, by element name and by the type set beforehand. Reply
 * codes and errors apply to every type. Other names go to the shared CPGlobaInfo fields, to the
 * bank list or to the order holder. setType must be called before parse, since the type decides
 * both the routing and whether bank elements open list entries.
 */
package com.lanvilio.chinapay.other;

import android.util.Xml;

import com.lanvilio.chinapay.util.CPGlobaInfo;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the merchant's payment request (type 5) and the gateway's replies: init (1), order check (2),
 * pay (3), card check and feedback (6), bank list (7). An element present but empty is read as "",
 * one that is absent stays null. errorCode and errorMessage, sent instead of a result, go to AppState.
 */
public class XmlParser {
    /**
     * Defaults to 0, which matches no branch, so every unrecognised name then falls to readOrder.
     */
    private int type;
    /**
     * The holders live as long as the parser; a second parse overwrites their fields and appends
     * to bankList.
     */
    private final ResultHolder result = new ResultHolder(new Session());
    private final OrderDetail orderDetail = new OrderDetail(new Session());
    private final ArrayList bankList = new ArrayList();

    public void setType(int type) {
        this.type = type;
    }

    public void parse(Reader reader) throws XmlPullParserException, IOException {
        // Cleared first, so errors from an earlier reply never carry over into this one.
        AppState.errorCode = "";
        AppState.errorMessage = "";
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        StringBuilder text = new StringBuilder();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // The buffer resets only on start tags, so an enclosing element's end tag is read
                // with its last child's text; in <bank><bankName>A</bankName></bank>, bank is read
                // as A and matches no field.
                text.setLength(0);
                if (type == 7 && parser.getName().equals("bank")) {
                    // Each bank element opens an entry that the following bankName and debitFlag
                    // fill.
                    bankList.add(new KeyValue(new Session()));
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                read(parser.getName(), text.toString().trim());
            }
        }
    }

    private void read(String name, String value) {
        // Checked before the type, so these four names are read for every type.
        if (name.equals("respCode")) {
            result.setCode(value);
        } else if (name.equals("respDesc")) {
            result.setDesc(value);
        } else if (name.equals("errorCode")) {
            AppState.errorCode = value;
        } else if (name.equals("errorMessage")) {
            AppState.errorMessage = value;
        } else if (type == 5) {
            readRequest(name, value);
        } else if (type == 1) {
            if (name.equals("pinKey")) {
                CPGlobaInfo.pinKey = value;
            } else if (name.equals("keyVersion")) {
                CPGlobaInfo.keyVersion = value;
            } else if (name.equals("configHash")) {
                CPGlobaInfo.configHash = value;
            }
        } else if (type == 7) {
            // Writes to the latest entry; outside a bank element the list may be empty, and
            // get(-1) throws IndexOutOfBoundsException.
            if (name.equals("bankName")) {
                ((KeyValue) bankList.get(bankList.size() - 1)).setName(value);
            } else if (name.equals("debitFlag")) {
                ((KeyValue) bankList.get(bankList.size() - 1)).setValue(value);
            }
        } else if (type == 2 && name.equals("payType")) {
            // For type 2 only payType is taken out here; its other names still reach readOrder.
            CPGlobaInfo.transType = value;
        } else {
            readOrder(name, value);
        }
    }

    private void readRequest(String name, String value) {
        if (name.equals("merchantId")) {
            CPGlobaInfo.merchantId = value;
        } else if (name.equals("merchantOrderId")) {
            CPGlobaInfo.orderId = value;
        } else if (name.equals("merchantOrderTime")) {
            CPGlobaInfo.orderTime = value;
        } else if (name.equals("orderKey")) {
            CPGlobaInfo.featureCode = value;
        } else if (name.equals("sign")) {
            CPGlobaInfo.signature = value;
        }
    }

    // The screens read each field through the OrderDetail accessor named here.
    private void readOrder(String name, String value) {
        if (name.equals("merchantName")) {
            orderDetail.setIdNumber(value);
        } else if (name.equals("productName")) {
            orderDetail.setOrderNo(value);
        } else if (name.equals("orderAmt")) {
            orderDetail.setCardNo(value);
        } else if (name.equals("realName")) {
            orderDetail.setBankName(value);
        } else if (name.equals("idType")) {
            orderDetail.setHolderName(value);
        } else if (name.equals("idNo")) {
            orderDetail.setCardType(value);
        } else if (name.equals("pan")) {
            orderDetail.setMobile(value);
        } else if (name.equals("panType")) {
            orderDetail.setCvv(value);
        } else if (name.equals("panTypeName")) {
            orderDetail.setExpiryDate(value);
        } else if (name.equals("mobileNumber")) {
            orderDetail.setAmount(value);
        } else if (name.equals("email")) {
            orderDetail.setCurrency(value);
        }
    }

    public ResultHolder getResult() {
        return result;
    }

    public OrderDetail getOrderDetail() {
        return orderDetail;
    }

    public ArrayList getBankList() {
        return bankList;
    }
}
