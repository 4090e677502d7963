package ch.dunes.vso.app;

/**
 * Interface of Delegate for the login dialog
 * 
 */
public interface VSOLoginDialogDelegate {

	/**
	 * Called when login is accepted
	 * 
	 * @param dialog
	 *            the login dialog
	 */
	void loginAccepted(VSOLoginDialog dialog);

	/**
	 * Called when login is refused
	 * 
	 * @param dialog
	 *            the login dialog
	 */
	boolean loginRefused(VSOLoginDialog dialog);

	/**
	 * Called when login is canceled
	 * 
	 * @param dialog
	 *            the login dialog
	 */
	void loginCanceled(VSOLoginDialog dialog);

}
