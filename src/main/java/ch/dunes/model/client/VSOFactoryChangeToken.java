/*
 * Records a single change to the model: the owner, the affected child, an operation code and a
 * time.
 */
package ch.dunes.model.client;

import ch.dunes.model.IModelObject;

/**
 * <code>VSOFactoryChangeToken</code> describes a delta change made to the model.
 * 
 */
public class VSOFactoryChangeToken {
	public final static String CHANGED = "edit" ;
	public final static String INSERT = "ins" ;
	public final static String INSERT_ROOT = "ins-root" ;
	public final static String DELETE = "del" ;

	public IModelObject owner ;
	
	public IModelObject child ;
	
	public String operation ;

	public long timestamp ;
	
	/**
	 * The operation is meant to be one of the constants above, but it is stored as given without
	 * any check.
	 */
	public VSOFactoryChangeToken(IModelObject anOwner,IModelObject aChild,String anOperation,long aTimestamp) {
		this.owner = anOwner ;
		this.child = aChild ;
		this.operation = anOperation ;
		this.timestamp = aTimestamp ;
	}
	
	public String getOperation() {
		return operation ;
	}
	
	public IModelObject getOwner() {
		return owner ;
	}
	
	public IModelObject getChild() {
		return child ;
	}	
	
	public long getTimestamp() {
		return timestamp ;
	}	
}
