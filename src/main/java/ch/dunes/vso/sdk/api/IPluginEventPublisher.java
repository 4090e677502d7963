package ch.dunes.vso.sdk.api;

import java.util.Properties;

/** Where a plug-in pushes the triggers and gauges of the objects that policies watch. */
public interface IPluginEventPublisher {

	void pushTrigger(String type, String id, String triggerName, Properties additionalProperties);

	void pushGauge(String type, String id, String gaugeName, String deviceName, Double gaugeValue);
}
