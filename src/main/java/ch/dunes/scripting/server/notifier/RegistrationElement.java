/*
 * Reference-counted holder of a URI: a new element starts at count 1, retain adds one, and release
 * subtracts one and reports whether the count is zero or below so the caller can drop the
 * registration.
 */
package ch.dunes.scripting.server.notifier;

import ch.dunes.util.URI;

class RegistrationElement {
	
	public int retainCount;
	public URI uri;

	
	public RegistrationElement (URI uri) {
		this.uri = uri;
		this.retainCount = 1;
	}
	
	
	public boolean shouldRelease () {
		return (this.retainCount <= 0);
	}
	
	
	public void retain () {
		this.retainCount++;
	}
	
	
	public boolean release () {
		this.retainCount--;
		return this.shouldRelease ();
	}


	public URI getUri() {
		return this.uri;
	}
}
