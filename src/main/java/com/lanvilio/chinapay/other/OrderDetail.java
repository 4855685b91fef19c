/*
 * Holds one order's card, holder and payment details as plain strings, attached to the Session
 * given at construction. There is no validation or formatting: each field starts null and keeps
 * whatever its setter receives, so readers must handle null for any value never set.
 */
package com.lanvilio.chinapay.other;

public class OrderDetail {
    /**
     * Final, so the detail stays bound to one session for its lifetime.
     */
    final Session session;

    private String cardNo;
    private String bankName;
    private String cardType;
    /**
     * Stored as a string exactly as given; no date format is enforced here.
     */
    private String expiryDate;
    private String cvv;
    private String holderName;
    private String idNumber;
    private String mobile;
    private String orderNo;
    /**
     * The amount is kept as text, so no numeric parsing or rounding happens in this class.
     */
    private String amount;
    private String currency;

    public OrderDetail(Session session) {
        this.session = session;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
