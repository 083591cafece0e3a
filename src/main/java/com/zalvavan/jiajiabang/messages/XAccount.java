/*
 * Saves and reads the login, pwd and face strings in a SharedPreferences file named after this
 * class. storage writes all three in a single commit, and load reads each one back into a new
 * XAccount, with "" as the default when a key is missing.
 */
package com.zalvavan.jiajiabang.messages;

import android.content.Context;
import android.content.SharedPreferences;

public class XAccount {

    public static final String loginPrefKey = "login";
    public static final String pwdPrefKey = "pwd";
    public static final String userfaceUrl = "face";

    public String login;
    public String pwd;
    public String face;


    public static void storage(Context context, String login, String pwd, String face) {
        // Mode 0 is Context.MODE_PRIVATE, and load opens the same file name, so both methods share
        // one store.
        SharedPreferences pref = context.getSharedPreferences(XAccount.class.getSimpleName(), 0);
        // commit writes synchronously and returns a success flag, which is ignored here.
        pref.edit().putString(loginPrefKey, login).putString(pwdPrefKey, pwd).putString(userfaceUrl,face).commit();
    }

    public static XAccount load(Context context) {
		SharedPreferences pref = context.getSharedPreferences(XAccount.class.getSimpleName(), 0);
		XAccount acc = new XAccount();
		acc.login = pref.getString(loginPrefKey, "");
		if (acc.login != null) {
			acc.login = acc.login;
		}
		acc.pwd = pref.getString(pwdPrefKey, "");
		if (acc.pwd != null) {
			acc.pwd = acc.pwd;
		}
        acc.face = pref.getString(userfaceUrl, "");
		return acc;
    }


}
