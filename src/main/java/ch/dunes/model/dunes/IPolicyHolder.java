package ch.dunes.model.dunes;

import java.util.Collection;

/**
 * An object on which policies are applied.
 */
public interface IPolicyHolder {

	public String getId();

	public Collection getPolicies();
}
