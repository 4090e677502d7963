package ch.dunes.model.util.invokers;

/**
 *  Invokes the MBean KeyStoreWarden.
 */
public class KeyStoreWardenInvoker {

	//======================= Ctors ==========================

	public KeyStoreWardenInvoker() {

	}

}
