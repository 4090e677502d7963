/*
 * Validator that rejects a date parameter value later than a reference date taken from the
 * qualifier value. Each validateObject call evaluates the qualifier value in remote conversion
 * mode. The instance keeps the last non-null reference in refSaved, so one instance carries state
 * between calls and falls back to that reference when the expression yields null.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Date;
import java.util.Map;

import org.jboss.logging.Logger;

public class TQBeforeDate implements TypeQualifier {    
	private static final Localizator _localizator = new Localizator(TQMaxNumberValue.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
	protected Logger log =Logger.getLogger(TQBeforeDate.class);
	private static TypeQualifierValue[] QUALIFIERS = new TypeQualifierValue[] { };
    /**
     * Starts as the moment the instance was created and is replaced by every non-null reference. A
     * null reference therefore reuses the latest earlier one, or the creation time if none was
     * ever given.
     */
    private Date refSaved = new Date();
	
	public TQBeforeDate() {
	}

	public String getEditorType(String qType) {
		return "Date";
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return QUALIFIERS;
	}

	public String getDisplayName() {
		return _localizator.getResourceString("TQBeforeDate.display");
	}

	public String getName() {
		return "beforeDate";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQBeforeDate.description");
	}

	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object attributeValue, IObjectFactory factory, Map<String, ?> context) throws TypeQualifierValidationException {
		Date refDate = null;
		try {
            refDate = (Date) qValue.getValue(factory, context, false, new ConvertorContext(ConvertorContext.Mode.Remote));
            if( refDate!=null) {
                refSaved = refDate;//saving the ref
            }
            else {
                refDate = refSaved; //using the last ref
            }
            
            Date enteredDate = null;
            if (attributeValue == null || TypeConverter.NULL_OBJECT.equals(attributeValue)) {
            	enteredDate = null;
            }
			
            // Only a Date value is compared; any other non-null value leaves enteredDate null.
            if (attributeValue instanceof Date) {
            	enteredDate = (Date) attributeValue;
            }
            // Passes only when the entered date is at or before the reference. With a reference
            // one hour earlier than the entered date, refDate.before(enteredDate) is true and the
            // call throws, while equal dates pass. A null attribute always fails.
            if( enteredDate==null || refDate == null || refDate.before(enteredDate)) {
				throw new TypeQualifierValidationException("Entered date must be set before "+refDate, "Entered date must be set before "+refDate, parameter.getName());
            }
		}
		catch(NumberFormatException ex) {
			throw new TypeQualifierValidationException("Not a date", "Not a date", parameter.getName());
		}
        catch(TypeQualifierValidationException ex) {
            throw ex;
        }
		catch(Exception ex) {
			throw new TypeQualifierValidationException("OGNL invocation error : "+ex.getMessage(), "OGNL error : "+ex.getMessage(), parameter.getName());
		}
	}

	public boolean isValidInArray() {
		return true;
	}

	public int getEditionModeMask() {
		return 3;
	}

	/**
	 * The default reference is a static null value, so until an expression supplies a date the
	 * check uses refSaved.
	 */
	public TypeQualifierValue createDefaultValue() {
		return TypeQualifierValue.createStaticTypeQualifierValue(this, null);
	}

	public boolean isValidator() {
		return true;
	}	
}
