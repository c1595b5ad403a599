/*
 * Keeps mail account settings in the context's default shared preferences. The account names are
 * stored as one pipe-separated string under "accounts", and each field is stored under
 * "<name>_<field>". The constructor either loads a stored account with a matching name or adds the
 * name to the list. Setters only stage changes in a shared editor, so nothing is written until
 * save() commits. delete() removes the account and commits at once. The static getNames lists the
 * accounts with the default account first.
 */
package at.brirono.android.x509tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class Account {
	public static final String PREFS_KEY_ALLACCOUNTS = "accounts";
	public static final String PREFS_KEY_DEFAULT_ACCOUNT = "defaultAccount";

	/**
	 * Pipe-separated list of all account names as read by the constructor, e.g. "work|home";
	 * delete() rebuilds the stored list from this copy.
	 */
	String accounts = null;
	private String host = null;
	private String port = null;
	private String user = null;
	private String password = null;
	private String security = null;
	private String authentication = null;
	private String name = null;
	private String senderName = null;
	private boolean defaultAccount = false;

	/**
	 * Static, so every instance and both static-style readers share it; the constructor, getNames
	 * and getDefaultAccount each rebind it to the given context's default preferences.
	 */
	private static SharedPreferences settings;
	/**
	 * Holds the edits staged by the constructor and setters; they reach storage only when save()
	 * or delete() commits.
	 */
	private SharedPreferences.Editor editor;

	public Account(Context context, String name) {
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		editor = settings.edit();
		this.name = name;
		if (settings.contains(PREFS_KEY_ALLACCOUNTS)) {
			accounts = settings.getString(PREFS_KEY_ALLACCOUNTS, "");
			String[] accountsArray = accounts.split("\\|");
			for (String s : accountsArray) {
				if (s.equalsIgnoreCase(name)) {
					load();
				}
			}
			// load() sets host to at least "" (missing keys read as ""), so null here means no
			// stored name matched; e.g. with list "work|home", name "mail" stages
			// "work|home|mail", while "Work" matches "work" ignoring case and appends nothing.
			if (host == null) {
				accounts = accounts + "|" + name;
				editor.putString(PREFS_KEY_ALLACCOUNTS, accounts);
			}
		} else {
			// The first account ever created starts the list and is staged as the default.
			accounts = name;
			editor.putString(PREFS_KEY_ALLACCOUNTS, accounts);
			editor.putString(Account.PREFS_KEY_DEFAULT_ACCOUNT, name);
		}
	}

	/**
	 * Goes through the setters, so each loaded value is also staged back into the editor
	 * unchanged.
	 */
	private void load() {
		this.setSenderName(settings.getString(this.name + "_"
				+ "sendername", ""));
		this.setHost(settings.getString(this.name + "_" + "host", ""));
		this.setPort(settings.getString(this.name + "_" + "port", ""));
		this.setUser(settings.getString(this.name + "_" + "user", ""));
		this.setPassword(settings.getString(this.name + "_"
				+ "password", ""));
		this.setSecurity(settings.getString(this.name + "_"
				+ "security", ""));
		this.setAuthentication(settings.getString(this.name + "_"
				+ "authentication", ""));
		this.setDefaultAccount(settings.getString(PREFS_KEY_DEFAULT_ACCOUNT, "")
				.equalsIgnoreCase(this.name));
	}

	public void save() {
		editor.commit();
	}

	public void delete() {
		editor.remove(this.name + "_" + "host");
		editor.remove(this.name + "_" + "port");
		editor.remove(this.name + "_" + "user");
		editor.remove(this.name + "_" + "password");
		editor.remove(this.name + "_" + "security");
		editor.remove(this.name + "_" + "authentication");
		editor.remove(this.name + "_" + "sendername");
		editor.remove(this.name + "_" + "default");
		// Drops every entry equal to the name ignoring case and rejoins the rest with a trailing
		// pipe that is cut off below, e.g. "work|home|mail" minus "home" gives "work|mail|", then
		// "work|mail".
		String[] accountsArray = accounts.split("\\|");
		String newAccounts = "";
		for (String s : accountsArray) {
			if (!s.equalsIgnoreCase(this.name)) {
				newAccounts = newAccounts + s + "|";
			}
		}
		if (newAccounts.length() == 0)
			editor.remove(PREFS_KEY_ALLACCOUNTS);
		else
			editor.putString(PREFS_KEY_ALLACCOUNTS,
					newAccounts.substring(0, newAccounts.length() - 1));
		// the first account left becomes the default in place of a deleted default
		if (settings.getString(PREFS_KEY_DEFAULT_ACCOUNT, "").equalsIgnoreCase(this.name))
			editor.putString(PREFS_KEY_DEFAULT_ACCOUNT, newAccounts.split("\\|")[0]);
		// Commits at once, together with any edits staged earlier through this instance.
		editor.commit();
	}

	/**
	 * Returns the stored default first, then the other names in stored order, skipping exact
	 * repeats; returns null when no list is stored, and a missing default key puts "" first.
	 */
	public static List<String> getNames(Context context) {
		List<String> accountList = new ArrayList<String>();
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		String accounts;
		if (settings.contains(PREFS_KEY_ALLACCOUNTS)) {
			accountList.add(settings.getString(PREFS_KEY_DEFAULT_ACCOUNT, ""));
			accounts = settings.getString(PREFS_KEY_ALLACCOUNTS, "");
			String[] accountsArray = accounts.split("\\|");
			for (int i = 0; i < accountsArray.length; i++) {
				if (!accountList.contains(accountsArray[i]))
					accountList.add(accountsArray[i]);
			}
			return accountList;
		} else
			return null;
	}

	public void setHost(String host) {
		editor.putString(this.name + "_" + "host", host);
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPort(String port) {
		editor.putString(this.name + "_" + "port", port);
		this.port = port;
	}

	public String getPort() {
		return port;
	}

	public void setUser(String user) {
		editor.putString(this.name + "_" + "user", user);
		this.user = user;
	}

	public String getUser() {
		return user;
	}
	
	public void setPassword(String password) {
		editor.putString(this.name + "_" + "password", password);
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setSecurity(String security) {
		editor.putString(this.name + "_" + "security", security);
		this.security = security;
	}

	public String getSecurity() {
		return security;
	}

	public void setAuthentication(String authentication) {
		editor.putString(this.name + "_" + "authentication", authentication);
		this.authentication = authentication;
	}

	public String getAuthentication() {
		return authentication;
	}

	public String getName() {
		return name;
	}

	public void setSenderName(String senderName) {
		editor.putString(this.name + "_" + "sendername", senderName);
		this.senderName = senderName;
	}

	public String getSenderName() {
		return senderName;
	}

	/**
	 * Passing false only clears the flag; the stored default key is left as it is.
	 */
	public void setDefaultAccount(boolean defaultAccount) {
		if (defaultAccount)
			editor.putString(PREFS_KEY_DEFAULT_ACCOUNT, this.name);
		this.defaultAccount = defaultAccount;
	}

	/**
	 * Reads the committed value, so a default staged but not yet saved is not seen here.
	 */
	public String getDefaultAccount(Context context) {
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(PREFS_KEY_DEFAULT_ACCOUNT, "");
	}

	public boolean isDefaultAccount() {
		return defaultAccount;
	}
}
