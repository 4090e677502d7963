/*
 * Converts booleans to and from text, reading with Boolean.valueOf and writing with toString; a
 * null value is written as "false".
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

public class BooleanConvertor implements Convertor {
    /**
     * @see ch.dunes.model.type.Convertor#toObject(java.lang.String, ch.dunes.model.IObjectFactory, ch.dunes.model.type.ConvertorContext)
     */
    public Object toObject(String strValue, IObjectFactory factory, ConvertorContext context)
        throws ConvertorException {
        Boolean objResult = null;
        try {
            // valueOf gives true only for "true" in any letter case; null and every other text
            // give false.
            objResult = Boolean.valueOf(strValue);
        } catch (Exception e) {
            objResult = Boolean.FALSE;
        }
        return objResult;
    }

    /**
         * @see ch.dunes.model.type.Convertor#toString(java.lang.StringBuffer, java.lang.Object, ch.dunes.model.type.ConvertorContext)
         */
    public void toString(StringBuffer strBuffer, Object objValue, ConvertorContext context) {
        if (objValue == null) {
            // De facto, if you have a NULL value, you can believe that the boolean is FALSE
            // otherwise, the object would exist...
            strBuffer.append(Boolean.FALSE.toString());
        } else {
            // Any non-null value is written through its own toString, whatever its class.
            strBuffer.append(objValue.toString());
        }
    }
}
