/*
 * Operations to run the server check and read its validity flag and failure reason.
 */
package ch.dunes.model.mbean.checker;

public interface IServerChecker {
    public boolean getServerValid();

    public String getReason();

    public void checkServer();
}
