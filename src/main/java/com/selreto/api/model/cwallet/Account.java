/*
 * Moshi data holder for a payout account's bank BIC, IBAN, beneficiary and PayPal id.
 */
package com.selreto.api.model.cwallet;

public class Account {

    public String bankBic;
    public String bankIban;
    public String beneficiary;
    public String paypalId;

}
