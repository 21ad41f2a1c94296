/*
 * A plain holder for a member coupon: an amount, a time, a serial number and a minimum spend, each
 * with a getter and setter.
 */
package com.obmenia.newphone.base;

/**
 * 会员优惠券
 */
public class YHQBean {
    /**
     * Stored as text, not as a number.
     */
    private String money;
    private String time;
    private String serialNumber;
    /**
     * A whole number, unlike money, which is text.
     */
    private int minexpense;

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getMinexpense() {
        return minexpense;
    }

    public void setMinexpense(int minexpense) {
        this.minexpense = minexpense;
    }
}
