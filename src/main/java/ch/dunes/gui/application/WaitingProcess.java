package ch.dunes.gui.application;

/** 
 * Ce processus permet d'executer un bout de code et de suivre la progression
 * de celle-ci
 */
public interface WaitingProcess 
{
	/**
	 * Execute the processus.
	 * @param token The token used to communicate with the WaitingDialog.
	 */
	Object execute(WaitingToken token) throws Throwable;
}
