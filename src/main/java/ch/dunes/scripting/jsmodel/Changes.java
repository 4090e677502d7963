package ch.dunes.scripting.jsmodel;

/**
 * One change found by ChangesHelper: the target (the property that changed) and its new value.
 */
public class Changes {

	private String target;

	private Object value;

	public Changes(String target, Object value) {
		this.target = target;
		this.value = value;
	}

	public String toString() {
		return target + "=" + value;
	}
}
