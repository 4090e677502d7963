/*
 * A plain Java object with public fields, a static name, an echo method and two jsConstructor
 * overloads that log a line and may store a name. WrapperTest exposes it to scripts under the name
 * Gogol.
 */
package ch.dunes.vso.sdk.test;

public class TestObject {
	
	public static String cName = "CLASS NAME" ;
	
	public String name ;
	public Object m_object ;
	private String myField ;
	
	public String value ;
	
	
	public String echo(Object obj) {
		return "Echo of "+obj ;
	}
	
	public void putObject(Object obj) {
		System.out.println("Object : "+obj) ;
		m_object = obj ;
	}
	
	public Object getObject() {
		return m_object ;
	}
	
	
	
	public void jsConstructor(){
		System.out.println("CONSTRUCTOR ") ;
	}
	
	/**
	 * paramName must not be null, because toString is called on it.
	 */
	public void jsConstructor(String paramName){
		System.out.println("CONSTRUCTOR : "+paramName.toString() ) ;
		this.name = paramName ;
	}



	/**
	 * @return the myField
	 */
	public String getMyField() {
		return myField;
	}
	
	/**
	 * @param field the myField to set
	 */
	public void setMyField(String field) {
		this.myField = field ;
	} ;
	
	
}
