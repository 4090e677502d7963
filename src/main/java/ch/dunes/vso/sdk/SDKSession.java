package ch.dunes.vso.sdk;

/**
 * The plug-in side of a client session: the id under which each datasource keeps the plug-in
 * factory it created for that session.
 */
public class SDKSession {

	private final String id;

	public SDKSession(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean equals(Object obj) {
		return (obj instanceof SDKSession) && (id == null ? ((SDKSession) obj).id == null : id.equals(((SDKSession) obj).id));
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		return "SDKSession[" + id + "]";
	}
}
