package ch.dunes.model;

/**
 * An element whose allowed operations (edit, export, view source...) are restricted by a string
 * of operation letters, read by OperationsUtilities.
 */
public interface IOperationsVerifier {

	public String getAllowedOperations();

	public void setAllowedOperations(String allowedOperations);
}
