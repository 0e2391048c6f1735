/*
 * One bank card with its bank name, card type and card number.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

/**
 * 银行卡
 */
public class Bank {

    private String bankname;
    private String cardtype;
    private String cardno;

    public String getBankname() {
        return bankname;
    }

    public String getCardtype() {
        return cardtype;
    }

    public String getCardno() {
        return cardno;
    }

    /**
     * Two cards are equal when cardno, bankname and cardtype all match, with matching nulls
     * counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bank bank = (Bank) o;
        return TextUtils.equals(cardno, bank.cardno) &&
                TextUtils.equals(bankname, bank.bankname) &&
                TextUtils.equals(cardtype, bank.cardtype);
    }

    /**
     * Hashes the card number alone, which holds with equals since equal cards share cardno.
     */
    @Override
    public int hashCode() {
        return cardno != null ? cardno.hashCode() : 0;
    }
}
