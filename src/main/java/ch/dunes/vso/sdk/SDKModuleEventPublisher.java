/*
 * Forwards plugin triggers and gauges to a root publisher only when the finder for the given type
 * declares a matching event. Undeclared events are logged and dropped. The forwarded type is
 * qualified with the module name.
 */
package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.policy.SDKFinderEvent;
import ch.dunes.vso.sdk.policy.SDKFinderGauge;
import ch.dunes.vso.sdk.policy.SDKFinderTrigger;

import java.util.Properties;

import org.jboss.logging.Logger;

public class SDKModuleEventPublisher implements IPluginEventPublisher 
{
    private static final Logger log = Logger.getLogger(SDKModuleEventPublisher.class);


    private IPluginEventPublisher sdkEventPublisher;
    
    private SDKModuleDescription module;
    
    public SDKModuleEventPublisher (SDKModuleDescription module, IPluginEventPublisher rootPublisher) {
    	this.sdkEventPublisher = rootPublisher;
    	this.module = module;
    }
    
	public void pushTrigger(String type, String id, String triggerName, Properties additionalProperties) {
		String fullType = module.getModuleName()+":"+type;

		// The type must name a finder of this module, because the returned finder is dereferenced
		// without a null check.
		SDKFinder finder = module.getFinderWithType(type);
		
		for (SDKFinderEvent event : finder.getFinderEvents()) {
			if (event instanceof SDKFinderTrigger) {
				if (event.getEventName().equals(triggerName)) {
					sdkEventPublisher.pushTrigger(fullType,id,triggerName,additionalProperties);
					return;
				}
			}
		}
		
		log.warn("The SDK module " + module.getModuleName() + " is trying to push the trigger '" + triggerName + "' not defined in the vso.xml file. This trigger is ignored !");
		
	}

	public void pushGauge(String type, String id, String gaugeName, String deviceName, Double gaugeValue) {
		String fullType = module.getModuleName()+":"+type;
		
		SDKFinder finder = module.getFinderWithType(type);
		// Declared gauge events carry a "Threshold." prefix, for example "cpu" must match
		// "Threshold.cpu", but the unprefixed name is what gets forwarded.
		String realGaugeName = "Threshold." + gaugeName;
		
		for (SDKFinderEvent event : finder.getFinderEvents()) {
			if (event instanceof SDKFinderGauge) {
				if (event.getEventName().equals(realGaugeName)) {
					sdkEventPublisher.pushGauge(fullType,id,gaugeName,deviceName,gaugeValue);
					return;
				} 
			} 
		}
		
		log.warn("The SDK module " + module.getModuleName() + " is trying to push the gauge '" + gaugeName + "' not defined in the vso.xml file. This gauge is ignored !");
		
	}
}
