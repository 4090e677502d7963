/*
 * Event descriptor for policy trigger events. It adds nothing to PolicyEventDescriptor and passes
 * the type string straight to its constructor.
 */
package ch.dunes.model.dunes;

/**
 * <p>
 * {@link PolicyTriggerEventDescriptor} is a {@link PolicyEventDescriptor}
 * for policy trigger events.
 * </p>
 * 
 */
public class PolicyTriggerEventDescriptor extends PolicyEventDescriptor {
	/**
	 * The constructor for {@link PolicyTriggerEventDescriptor}.
	 * 
	 * @param type the type of the policy event descriptor.
	 */
	public PolicyTriggerEventDescriptor(String type) {
		super(type);
	}

}
