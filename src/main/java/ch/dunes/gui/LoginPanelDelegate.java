package ch.dunes.gui;

import ch.dunes.util.UserToken;

/**
 * Does the work behind a LoginPanel: tries a login, is told whether it was accepted, and gives the
 * list of known hosts.
 */
public interface LoginPanelDelegate {
	/**
	 * @return true when the login succeeded
	 * @throws Exception why the login failed; the panel then refuses it with this error
	 */
	public boolean tryLogin(String host, String user, char[] password) throws Exception;

	public void acceptLogin(String host, UserToken token);

	/**
	 * @param e the error of the failed login, or null when the login was simply refused
	 */
	public void refuseLogin(Exception e);

	/**
	 * @return the hosts offered in the host list, or null for none
	 */
	public String[] getHostList();

	public void clearHostList();

	public boolean isHostEditable();
}
