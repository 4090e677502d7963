/*
 * Finder whose id accessor and property list come at run time from the datasource's plugin
 * adaptor, used only when that adaptor implements IDynamicFinder. The id accessor, property array
 * and attribute array are cached in fields after the first successful lookup. getAttributes merges
 * the runtime properties with the hidden flags of the inherited XML finder properties.
 * convertToResult turns a plugin object into a FinderResult by one of three routes: copying an
 * existing FinderResult, reading an IPropertyBean, or reflecting over an arbitrary bean using the
 * id expression and each property's bean name or accessor expression.
 */
package ch.dunes.vso.sdk;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.reflection.ReflectorNullException;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.sdk.api.IDynamicFinder;
import ch.dunes.vso.sdk.api.SDKFinderProperty;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.jboss.logging.Logger;

public class SDKDynamicFinder extends SDKFinder{

	
    protected static Logger log = Logger.getLogger(SDKDynamicFinder.class);
    
    /**
     * Cached result of _getProperties; stays null while the adaptor returns null, so the lookup is
     * retried on each call.
     */
    protected SDKFinderProperty[] sdkFinderProperties;

    /**
     * Cached once built, even when empty, so later changes to the adaptor's properties are not
     * seen.
     */
    protected FinderAttribute[] finderAttributes;
    
    public SDKDynamicFinder(SDKModuleDescription module, String type, SDKDatasource datasource) {
        super(module,type,datasource);
        
    }

    protected SDKDynamicFinder(SDKModuleDescription module, String type) {
        super(module,type);
    }

    /**
     * A lookup failure is logged and returns null without caching, so the next call tries again.
     */
    public String getIdAccessor() {
    	try {
			if (idAccessor==null) {
				setIdAccessor(_getIdAccessor(getType()));
			}
			return idAccessor;
		} catch (SDKFinderException e) {
			log.error("getIdAccessor() --> ",e);
		}
		return null;
    }
    
    /**
     * The cache ignores the type argument once filled: later calls return the first result
     * whatever type they pass.
     */
    public SDKFinderProperty[] getProperties(String type) {
    	try {
			if (sdkFinderProperties==null) {
				sdkFinderProperties = _getProperties(type);
			}
			return sdkFinderProperties;					
		} catch (SDKFinderException e) {
			log.error("getProperties() --> ",e);
		}
		return null;
    }
    
    public FinderAttribute[] getAttributes() {
		try {
			if (finderAttributes==null) {
				Vector<FinderAttribute> attributes = new Vector<FinderAttribute>();
				
				// Get properties from end user 
				SDKFinderProperty[] sdkFinderProperties = _getProperties(getType()); 
				if (sdkFinderProperties == null) sdkFinderProperties = new SDKFinderProperty[0];
				
				for (SDKFinderProperty property : sdkFinderProperties) {
					
					boolean xmlPropertyHidden = false;
					// If several XML properties share the attribute name, the last one in
					// m_finderProperties decides the hidden flag; properties with no XML match are
					// shown.
					for (SDKFinderProperty xmlProperty : m_finderProperties) {
						if (property.getAttributeName().equals(xmlProperty.getAttributeName())) {
							xmlPropertyHidden = xmlProperty.isHidden();
						}
					}
					
					if (!xmlPropertyHidden) {
						FinderAttribute finderAtt = new FinderAttribute();
						finderAtt.setName(property.getAttributeName());
						finderAtt.setDisplayName(StringUtil.toTitleCase(property.getDisplayName()));
						finderAtt.setDescription(property.getDescription());
						finderAtt.setShowInDescription(property.isShowInDescription());
						finderAtt.setShowInTable(property.isShowInColumn());
						//TODO: Dynamic Finder : set a real type
						finderAtt.setType(0);
						if (property.getPossibleResultType()!=null) {
							// A result type naming a finder of this module is replaced by that
							// finder's full type; otherwise the plugin's value is kept unchanged.
							SDKFinder finder = getModule().getFinderWithType(property.getPossibleResultType());
							if (finder!=null) {
								finderAtt.setPossibleResultType(finder.getFullType());
							} else {
								finderAtt.setPossibleResultType(property.getPossibleResultType());
							}
						}
						attributes.add(finderAtt);						
					} 
					
				}
				// Copy them into an array
				finderAttributes = new FinderAttribute[attributes.size()];
				attributes.toArray(finderAttributes);
			}
			return finderAttributes;
		} catch (SDKFinderException e) {
			log.error("getAttributes() --> ",e);
		}
		return null;

    }
    
    public String _getIdAccessor(String type) throws SDKFinderException {
    	try {
	        // Adaptors that do not implement IDynamicFinder get null, which getIdAccessor caches
	        // as no accessor.
	        if ( !(datasource.getPluginAdaptor() instanceof IDynamicFinder) )
				return null;
	        return ((IDynamicFinder)datasource.getPluginAdaptor()).getIdAccessor(type);
		} catch (Exception ex) {
			// Any adaptor failure becomes SDKFinderException with the original text in the message
			// but without the cause attached.
			throw new SDKFinderException("Unable to execute 'getIdAccessor' for type : "+getType()+" : "+ex);
		}
    }

    public SDKFinderProperty[] _getProperties(String type) throws SDKFinderException {
    	try {
			if ( !(datasource.getPluginAdaptor() instanceof IDynamicFinder) )
				return null;

			List<SDKFinderProperty> result = ((IDynamicFinder)datasource.getPluginAdaptor()).getProperties(type);
	        if ( result == null )
	            return null;
	        
	        // Copies the plugin's list into an array sized to it, so an empty list gives a
	        // zero-length array rather than null.
	        return result.toArray(new SDKFinderProperty[result.size()]);
		} catch (Exception ex) {
			throw new SDKFinderException("Unable to execute 'getProperties' for type : "+getType()+" : "+ex);
		}
    }

    /**
     * Chooses the conversion by the runtime class of obj, with FinderResult checked before
     * IPropertyBean. Every route produces a result typed as module name, colon and finder type.
     * For example, module "vc" and type "VM" give "vc:VM".
     */
    public FinderResult convertToResult(Object obj) throws SDKFinderException {
        if ( obj instanceof FinderResult )
		{
			FinderResult other = (FinderResult)obj;
			String fullType = getModule().getModuleName()+":"+getType();
			
			FinderResult result = new FinderResult(fullType,other.getId()); 
			// Keeps the source id and all properties but replaces the type with this module's
			// qualified type.
			result.getProperties().putAll(other.getProperties());
			return result;
		}
		else  
		if ( obj instanceof IPropertyBean)
		{
			IPropertyBean propertyBean = (IPropertyBean)obj;
			String fullType = getModule().getModuleName()+":"+getType();
			
			FinderResult result;
			try 
			{
				// The bean property named by the id accessor supplies the id; a missing property
				// or null value aborts the conversion with SDKFinderException.
				Object id = propertyBean.getProperty(getIdAccessor());
				
				if ( id == null )
				{
					String error = "convertToResult() --> Finder '"+getFullType()+"' property ID '"+getIdAccessor()+"' is null for the IPropertyBean '"+propertyBean+"'";
					log.warn(error);
					throw new SDKFinderException(error);
				}
				
				result = new FinderResult(fullType,id.toString()); 
			} 
			catch (NoSuchPropertyException e) 
			{
				String error = "convertToResult() --> Finder '"+getFullType()+"' unable to find the ID property '"+getIdAccessor()+"' for the IPropertyBean '"+propertyBean+"'";
				log.warn(error);
				throw new SDKFinderException(error);


			}
			
			for (String key : propertyBean.getProperties().keySet())
			{
				Object value = propertyBean.getProperties().get(key);
				// Set values are skipped and null values are stored as an empty string, so every
				// remaining entry becomes text.
				if ( value instanceof Set )
					continue;
				
				result.getProperties().setProperty(key,value != null?value.toString():"");
			}
			return result;
		}
		else
		{
			try
			{  
				// Any SDKFinderException thrown in this block is caught by the final catch and
				// rethrown with an "unexpected error" message, so the specific text appears only
				// in the log. A null obj fails the same way.
				String fullType = getModule().getModuleName()+":"+getType();
				BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
				
				
				Object id = null;
				try 
				{
					// idAccessorTree is the compiled form of the id expression; null here means
					// there is no usable expression and the object cannot be identified.
					if ( idAccessorTree == null )
					{
						String error = "convertToResult() --> Finder '"+getFullType()+"' id '"+getIdAccessor()+"', unable to compile the expression";
						log.warn(error);
						throw new SDKFinderException(error);
					}
					
					id = Reflector.invokeExpressionOnTarget(idAccessorTree,obj);
					if ( id == null )
					{
						String error = "convertToResult() --> Finder '"+getFullType()+"' id '"+getIdAccessor()+"' is null for the Finder object '"+obj+"'";
						log.warn(error);
						throw new SDKFinderException(error);
					}
				} 
				catch (ReflectorException e) 
				{
					String error = "convertToResult() --> Finder '"+getFullType()+"' unable to invoke expression '"+getIdAccessor()+"' on Finder object '"+obj+"', reason '"+e.getMessage()+"'";
					log.warn(error);
					throw new SDKFinderException(error);
				}
					

				FinderResult finderResult = new FinderResult(fullType,id.toString());
				
				// Goes through the cached getProperties, so all conversions share the array
				// fetched on first use.
				SDKFinderProperty[] sdkFinderProperties = getProperties(getType());
				if (sdkFinderProperties == null) sdkFinderProperties = new SDKFinderProperty[0];

				for (int i = 0; i < sdkFinderProperties.length; i++)
				{
					SDKFinderProperty finderProperty = sdkFinderProperties[i];
					String beanProperty = finderProperty.getBeanProperty();
					String propertyAccessor = finderProperty.getPropertyAccessor();
					
					boolean found = false;
					Object returned = null;
					// A non-empty bean property takes precedence over the property accessor; the
					// accessor is used only when beanProperty is null or empty.
					if ( beanProperty != null && !beanProperty.equals("") )
					{
						PropertyDescriptor[] pDescs = beanInfo.getPropertyDescriptors();
						for (int j = 0; j < pDescs.length && !found; j++) 
						{
							PropertyDescriptor pDesc = pDescs[j];
							if ( pDesc.getName().equals(beanProperty) )
							{
								// A descriptor with the right name but no read method does not
								// count as found, so the loop keeps searching and may fall back to
								// a field.
								if ( pDesc.getReadMethod() != null )
								{
									found = true;

									try 
									{
										returned = pDesc.getReadMethod().invoke(obj,noArgs);
									} 
									catch (Exception e) 
									{
										String error = "convertToResult() --> Finder '"+getFullType()+"' : unable to invoke read method : '"+beanProperty+"'";
										log.warn(error);
										throw new SDKFinderException(error);
									}									
									
								}
								
							}
							
						}
						
						// getDeclaredField searches only the object's own class, not its
						// superclasses; NoSuchFieldException is swallowed so the check below
						// reports the property as missing.
						if ( !found )
						{
							// S'il n'a ps de read accessor on regarde si c'est
							// pas un attribut
							try 
							{
								Field field = obj.getClass().getDeclaredField(beanProperty);
								if ( field != null )
								{
									found = true;
									try 
									{
										// Field.get can throw IllegalAccessException for
										// non-public fields, since no accessibility change is
										// made; that becomes SDKFinderException.
										returned = field.get(obj);
									} 
									catch (Exception e) 
									{
										String error = "convertToResult() --> Finder '"+getFullType()+"' : unable to get field : '"+beanProperty+"'";
										log.warn(error);
										throw new SDKFinderException(error);
									}									
									
								}
								
							}
							catch(SDKFinderException e) { throw e; }
							catch(Exception e) {}
						}
						
						if ( !found )
						{
							String error = "convertToResult() --> Finder '"+getFullType()+"' : unable to find a getter method/attribute for property : '"+beanProperty+"'";
							log.warn(error);
							throw new SDKFinderException(error);
						}
						
							
					}
					else
					if ( propertyAccessor == null || propertyAccessor.equals("") )
					{
						// A property with neither a bean name nor an accessor expression is a
						// configuration error and aborts the whole conversion.
						String error = "convertToResult() --> Finder '"+getFullType()+"' : no 'property-bean' or 'property-accessor' defined for finder property name : "+finderProperty.getAttributeName();
						log.warn(error);
						throw new SDKFinderException(error);
					}
					else
					{	
						try 
						{
						    Object propertyAccessorTree = finderProperty.getPropertyAccessorTree();
						    if ( propertyAccessorTree == null )
						    {
								String error = "convertToResult() --> Finder '"+getFullType()+"' property-accessor '"+propertyAccessor+"', unable to compile the expression";
								log.warn(error);
								throw new SDKFinderException(error);
						    }
		                        
							returned = Reflector.invokeExpressionOnTarget(propertyAccessorTree, obj);
						} 
						catch (ReflectorException e) 
						{							
							// ReflectorNullException is treated as a null value, so the property
							// is simply omitted; every other reflector failure aborts the
							// conversion.
							if ( e instanceof ReflectorNullException ) 
							{
								returned = null;
							}
							else 
							{
								String error = "convertToResult() --> Finder '"+getFullType()+"' : unable to invoke '"+propertyAccessor+"'";
								log.warn(error);
								throw new SDKFinderException(error);
							}
						}
							
					}

					// Only non-null values are stored, so absent properties leave no key in the
					// result rather than an empty string.
					if ( returned != null )
					{
						String value = returned.toString();
						String key = finderProperty.getAttributeName();	
						finderResult.put(key,value);
					}
				}
			
				return finderResult;
			} 
			catch (Exception e) 
			{
				String error = "convertToResult() --> Finder '"+getFullType()+"' : unexpected error '"+e+"'";
				log.warn(error,e);
				throw new SDKFinderException(error);
			}
        } 
    }

}
