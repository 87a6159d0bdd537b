package com.pelvirel.android.accounts;

import android.accounts.Account;
import android.content.Context;

public class AccountManager {

	/**
	 * The name of the device's first account, or null when there is none or it can't be read.
	 */
	public static String getCurrentUserAccount(Context context) {
		try {
			// Any exception from the account service gives null, the same as an empty account
			// list.
			Account[] accounts = android.accounts.AccountManager.get(context).getAccounts();
			return (accounts.length > 0) ? accounts[0].name : null;
		} catch (Exception e) {
			return null;
		}
	}
}
