package ch.dunes.ejb.util.uuid;

import ch.dunes.util.UUID;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * Builds each UUID as high key, low key and machine identifier; one shared instance, obtained
 * through getUUIDGenerator.
 */
public class  UUIDGenerator {

	public static final int HIGH_KEY_BYTES = 16;
	public static final int LOW_KEY_BYTES = 4;

	private static UUIDGenerator _uuidGenerator = null;
	
	private Key highKey = null;
	private Key lowKey = null;
	private String uniqueIdentifier = null;
	private String initialJndiUrl = null;
	
	private UUIDHighKeyGenerator generator = null;
	
	/** Creates a new instance of UUIDGenerator */
	private UUIDGenerator() {
		
		try {
			InitialContext jndiContext = new InitialContext();
			
			Object ref = jndiContext.lookup(UUIDHighKeyGeneratorHome.JNDI_NAME);
			UUIDHighKeyGeneratorHome generatorHome = (UUIDHighKeyGeneratorHome) PortableRemoteObject.narrow(ref, UUIDHighKeyGeneratorHome.class);
			generator = generatorHome.create();

		} catch (Exception ex) {
			// Turned unchecked so the singleton stays null on failure and the next
			// getUUIDGenerator call retries.
			throw new RuntimeException("Cannot initialize UUIDGenerator (Ex : " + ex + ")");
		}

	}
	

	/**
	 * Return a Singleton UUIDGenerator
	 * 
	 * @return the UUIDGenerator
	 */
	public static synchronized UUIDGenerator getUUIDGenerator() {
		
		if (_uuidGenerator == null) {
			_uuidGenerator = new UUIDGenerator();
		}
		
		return _uuidGenerator;
	}
	
	
	/**
	 * Return the next UUID 
	 * 
	 * @return UUID
	 * @throws UUIDGeneratorException
	 */
	public synchronized String getNextUUID() throws UUIDGeneratorException {
		
		String theUUIDString = null;
		
		// If we don't have a high key yet we generate a new one, a new low key
		// and use the unique identifier to construct the UUID.
		if (this.highKey == null) {
			// On the first call a fresh high key is fetched remotely and the low key starts anew.
			this.highKey = findNewHighKey(new Key(HIGH_KEY_BYTES));
			this.lowKey = new Key(LOW_KEY_BYTES);
		} else {
			try {
				// Try to increment the low key. If the low key is at its maximum
				// then an exception is thrown and a new high key is taken.
				this.lowKey.increment();
			} catch (MaxKeyReachedException ex) {
				// Low key exhausted: passing the current high key yields its successor, then the
				// low key restarts.
				this.highKey = findNewHighKey(this.highKey);
				this.lowKey.reinitialise();
			}
		}
		
		// Order must stay high, low, identifier, so keys compare consistently.
		theUUIDString = this.highKey.toString() + this.lowKey.toString() + getUniqueIdentifier();
		
		return theUUIDString;
	}

	
	/**
	 * Return the uniqueIdentifier for the current machine.
	 * 
	 * @return uniqueIdentifier
	 * @throws UUIDGeneratorException 
	 */
	public String getUniqueIdentifier() throws UUIDGeneratorException {
		
		// Cached after the first lookup; a failing or null remote answer falls back to the local
		// id.
		if (this.uniqueIdentifier == null) {
			String identifier = null;
			try {
				identifier = generator.getUniqueIdentifier();
			} catch (Exception ex) {
				identifier = null;
			}
			
			if (identifier == null) {
				identifier = UUID.getDunesUniqueId();
			}
			
			this.uniqueIdentifier = identifier;
		}
		
		return this.uniqueIdentifier;
	}
	
	/**
	 * Get a new High Key from the high key generator.
	 * 	
	 * @param aHighKey 
	 * @throws UUIDGeneratorException
	 * @return The new HighKey
	 */
	private Key findNewHighKey(Key aHighKey) throws UUIDGeneratorException {
		
		Key retKey = null;
		
		try {
			retKey = generator.getNextHighKey(aHighKey, getUniqueIdentifier());
		} catch (Exception ex) {
			throw new UUIDGeneratorException("Unable to get new UID");
		}
		
		return retKey;
	}
	
}
