package ch.dunes.vso.sdk.xml;

import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.scripting.SDKObjectDescription;

/**
 * The API of a plug-in module for its web documentation: the same document as APIXmlWriter, with
 * the Java class behind each scripting object and, for singletons, the name scripts reach it by.
 */
public class APIXmlWriter4Doc extends APIXmlWriter {

	public APIXmlWriter4Doc(SDKModuleDescription module) {
		super(module);
	}

	@Override
	protected String objectAttributes(SDKObjectDescription od) {
		return attribute("java-class", od.getJavaClassName()) + attribute("singleton", od.getSingletonName());
	}
}
