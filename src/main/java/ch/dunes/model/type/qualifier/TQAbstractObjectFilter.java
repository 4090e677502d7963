/*
 * Base for qualifiers that filter collections by asking subclasses whether each object is
 * acceptable. Subclasses supply the allowed strings through getPossibleValues and the test through
 * isObjectValide. The editor sees one enumeration value built from those strings, and
 * filterCollection removes rejected elements from the caller's collection in place.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierFilter;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Collection;
import java.util.Iterator;

public abstract class TQAbstractObjectFilter implements TypeQualifierFilter {
    protected final static Localizator _localizator=new Localizator(TQAbstractObjectFilter.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
    
    abstract public String[] getPossibleValues();
    
    /**
     * Get an array of String for Editor (required)
     */    
    protected TypeQualifierValue[] getQualifiers() {    	    	
    	// Built on first use and cached per instance, so getPossibleValues is called once and
    	// later changes to its result are not seen. The array holds a single static value owned by
    	// a fresh TQGenericEnumeration.
    	if(qualifiers == null) {
    		qualifiers = new TypeQualifierValue[] {TypeQualifierValue.createStaticTypeQualifierValue(new TQGenericEnumeration(), getPossibleValues())};
    	}
    	return qualifiers;
    }
    private TypeQualifierValue[] qualifiers;
    
    /**
     * check if an object is valide. (usefull for filter)
     * @param qValue
     * @param obj
     * @return
     */
    abstract public boolean isObjectValide(TypeQualifierValue qValue, Object obj);
    
    
    
    
    public String getEditorType() {
        return "String";
    }
    
    public TypeQualifierValue[] getEditorQualifierValues() {
        return getQualifiers();
    }

    
    /**
     * Validation of a single string value is a no-op here; this filter only acts through
     * filterCollection.
     */
    public void validateObject(TypeQualifierValue qValue, IParameter parameter, String attributeValue) throws TypeQualifierValidationException { }
    
	/**
	 * Mutates the given collection through Iterator.remove, so the collection must support
	 * removal. A null collection is left alone, and an empty one is untouched. For example, with
	 * elements A, B and C where only B fails the test, the list ends as A and C.
	 */
	public void filterCollection(TypeQualifierValue qValue, Collection list) {
        if (list != null) {
            Iterator iterator = list.iterator();
            while(iterator.hasNext()) {
                Object obj = iterator.next();
                if(!isObjectValide(qValue, obj)) {
                    iterator.remove();
                }
            }            
        }
	}	
}
