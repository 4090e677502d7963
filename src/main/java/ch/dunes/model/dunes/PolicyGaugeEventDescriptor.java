package ch.dunes.model.dunes;

/**
 * Policy event fired when a gauge leaves the range between its minimum and maximum values (kind
 * "gauge" in the policy XML). A null bound is not checked.
 */
public class PolicyGaugeEventDescriptor extends PolicyEventDescriptor {

	private Double minValue;

	private Double maxValue;

	public PolicyGaugeEventDescriptor(String type) {
		super(type);
	}

	/**
	 * The gauge watched ("cpu", "mem"...), which is the name of the event.
	 */
	public String getKey() {
		return getName();
	}

	public Double getMinValue() {
		return minValue;
	}

	public void setMinValue(Double minValue) {
		this.minValue = minValue;
	}

	public Double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
	}
}
