/*
 * Decides whether a CWallet account has a usable repayment method. A bank account needs
 * beneficiary, BIC and IBAN all non-empty, PayPal needs a non-empty PayPal ID, and either one is
 * enough.
 */
package com.selreto.util;

import com.selreto.api.model.cwallet.Account;

public final class CWalletRepaymentMethodHelper {

    public static boolean hasRepaymentMethod(Account account) {
        return hasBankAccount(account)||hasPaypal(account);
    }

    public static boolean hasBankAccount(Account account) {
        String bankAccountBeneficiary = account.beneficiary;
        String bankAccountBic = account.bankBic;
        String bankAccountIban = account.bankIban;
        // For example, beneficiary and IBAN set but an empty BIC gives false.
        return (bankAccountBeneficiary != null)&&(!bankAccountBeneficiary.isEmpty())&&
                (bankAccountBic != null)&&(!bankAccountBic.isEmpty())&&
                (bankAccountIban != null)&&(!bankAccountIban.isEmpty());
    }

    public static boolean hasPaypal(Account account) {
        String paypalEmail = account.paypalId;
        return (paypalEmail != null) && (!paypalEmail.isEmpty());
    }
}
