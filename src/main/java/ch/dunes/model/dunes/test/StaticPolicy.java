/*
 * Builds a fixed sample Policy in memory on a client factory, with two object items and one
 * schedule item, each carrying scripted events. Checked exceptions are printed, and whatever
 * policy was built up to that point is returned.
 */
package ch.dunes.model.dunes.test;

import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.text.ParseException;

public class StaticPolicy {
	
	/**
	 * The private constructor keeps the class from being instantiated, so only the static method
	 * is used.
	 */
	private StaticPolicy(){   }
	
	public static Policy getStaticPolicy(){
		Policy policy = null;
		try {
			VSOFactoryClient m_factory;
			m_factory = new VSOFactoryClient(false);
			policy = new Policy(m_factory, "001");
			// The policy is registered with the factory before its content is initialised and
			// filled.
			policy.register(m_factory);			
			policy.initPolicyContent();
			policy.setName("Simple static policy");
			policy.setDescription("This is a simple static policy");
			
			PolicyItem pitem1 = new PolicyItemObject("item-1", new URI("dunes://policy.sample.example/Sample?id=002"));
			policy.addPolicyItem(pitem1);
			PolicyEventDescriptor pe = new PolicyTriggerEventDescriptor("OnInit");
			pitem1.addEvent(pe);
			pe.setScript("//this is a simple script : event1a");
			// This is a gauge event on "cpu" with bounds 10 and 90; item-3 below repeats the same
			// shape with its own scripts.
			PolicyGaugeEventDescriptor pgd = new PolicyGaugeEventDescriptor("cpu");						
			pgd.setMinValue(new Double(10));
			pgd.setMaxValue(new Double(90));
			pitem1.addEvent(pgd);
			pgd.setScript("//this is a simple script : event1b");
			
			PolicyItem pitem3 = new PolicyItemObject("item-3", new URI("dunes://policy.sample.example/Sample?id=002"));
			((PolicyItemObject)pitem3).setType(PolicyItemObject.TYPE_ANY);
			policy.addPolicyItem(pitem3);
			pe = new PolicyTriggerEventDescriptor("OnInit");
			pitem3.addEvent(pe);
			pe.setScript("//this is a simple script : event3a");
			pgd = new PolicyGaugeEventDescriptor("cpu");						
			pgd.setMinValue(new Double(10));
			pgd.setMaxValue(new Double(90));
			pitem3.addEvent(pgd);	
			pgd.setScript("//this is a simple script : event3b");
			
			// This schedule item has period "every-days", times "10:00:00,11:00:00" and zone
			// "GMT", and carries a single OnExecute trigger.
			PolicyItem pitem2 = new PolicyItemSchedule("item-2", "every-days", "10:00:00,11:00:00", "GMT");
			policy.addPolicyItem(pitem2);
			pe = new PolicyTriggerEventDescriptor("OnExecute");
			pitem2.addEvent(pe);
			pe.setScript("//this is a simple script");
		} catch (AlreadyRegisteredException e) {
			e.printStackTrace();
		} catch (MalformedURIException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return policy;
	}
}
