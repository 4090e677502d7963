/*
 * Tests that URI splits an object URI into host, service name and single-quoted query values,
 * undoes the percent escapes in those values, and prints back exactly the text it was given.
 * Because of that, parsing a URI's own output gives an equal URI. It also checks URIs built by
 * URIGenerator, values without quotes, a missing dunesName, and inputs that must raise
 * MalformedURIException.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Object URIs as URIGenerator writes them: dunes://host/Service?name='escaped value'&... */
public class URITest {

	@Test
	public void roundTripOfAnEscapedSdkObjectUri() throws Exception {
		// The escapes %20, %26, %3D and %25 encode space, ampersand, equals and percent, so the id
		// decodes to "vm one&two=3%". The single quotes only delimit each value.
		String text = "dunes://service.dunes.ch/CustomSDKObject?id='vm%20one%26two%3D3%25'&dunesName='VC:VirtualMachine'";
		URI uri = new URI(text);
		assertEquals("CustomSDKObject", uri.getServiceName());
		assertEquals("vm one&two=3%", uri.getId());
		assertEquals("VC:VirtualMachine", uri.getDunesObjectName());
		assertEquals("service.dunes.ch", uri.getURI().getHost());
		// toString must return the original escaped text, not a fresh encoding of the decoded
		// values.
		assertEquals(text, uri.toString());
		assertEquals(uri, new URI(uri.toString()));
	}

	@Test
	public void roundTripThroughUriGenerator() throws Exception {
		// The id holds a space, an ampersand, single quotes, an equals sign and a percent sign,
		// which are all characters the query syntax itself uses. The round trip therefore shows
		// they are escaped when written.
		URI built = ch.dunes.model.URIGenerator.toUri("VC:VirtualMachine", "vm-1 & 'x'=%");
		URI parsed = new URI(built.toString());
		assertEquals("vm-1 & 'x'=%", parsed.getId());
		assertEquals("VC:VirtualMachine", parsed.getDunesObjectName());
		assertEquals(ch.dunes.model.URIGenerator.SDK_OBJECT, parsed.getServiceName());
	}

	@Test
	public void unquotedValuesAndMissingNames() throws Exception {
		URI uri = new URI("dunes://policy.sample.example/Sample?id=002");
		assertEquals("002", uri.getId());
		// There is no dunesName parameter, so the object name is expected to be the service name,
		// "Sample".
		assertEquals("Sample", uri.getDunesObjectName());
		assertNull(uri.getQuery().get("name"));
	}

	@Test
	public void malformedUrisAreRefused() {
		assertThrows(MalformedURIException.class, () -> new URI("not an uri"));
		// There is no host between "//" and the path.
		assertThrows(MalformedURIException.class, () -> new URI("dunes:///Workflow?id='1'"));
		// "%2" is an escape cut short after one hex digit.
		assertThrows(MalformedURIException.class, () -> new URI("dunes://host/Workflow?id='%2'"));
		assertThrows(MalformedURIException.class, () -> new URI(null));
	}
}
