package ch.dunes.model.dunes;

/**
 * An object whose body is a PolicyContent.
 */
public interface IPolicyContentHolder {

	public PolicyContent getPolicyContent();

	public void initPolicyContent();

	public void loadPolicyContent();

	public void savePolicyContent();
}
