package com.dranetra.entities;

/**
 * Login and account name are fixed at construction. The link stays null and the sync flag stays
 * false until their setters are called.
 */
public class Account {

	private final String login;
	private final String accountName;
	private String accountLink;
	private boolean isSynced;

	public Account(String accountName, String login) {
		this.accountName = accountName;
		this.login = login;
	}

	/**
	 * Returns account's login
	 *
	 * @return Login
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Returns full account name
	 *
	 * @return Account name
	 */
	public String getAccountName() {
		return accountName;
	}

	/**
	 * Returns stored account link
	 *
	 * @return Account link
	 */
	public String getAccountLink() {
		return accountLink;
	}

	/**
	 * Set account link
	 *
	 * @param accountLink link of account
	 */
	public void setAccountLink(String accountLink) {
		this.accountLink = accountLink;
	}

	/**
	 * Indicates if account was synced
	 *
	 * @return true if synced, false if not
	 */
	public boolean isSynced() {
		return isSynced;
	}

	/**
	 * Indicate if account data was synced
	 *
	 * @param isSynced Flag indicating if account data is synced
	 */
	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

	@Override
	public String toString() {
		// The sync flag is not part of this text.
		return "Account{" +
				"login='" + login + "\'; " +
				"accountName='" + accountName + "\'; " +
				"accountLink='" + accountLink + "\'"
				+ "}";
	}
}
