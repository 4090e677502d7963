/*
 * Converts entity identifiers between their text form and the Java type of a Hibernate-mapped
 * class's identifier property. The class mapping is looked up by entity name, and its identifier
 * property's Hibernate type decides the conversion in both directions. Whole-number Doubles become
 * integer text for Integer or Long ids. Strings are parsed back into Integer, Long, Double or
 * Date, and any other type keeps the string.
 */
package ch.dunes.plugin.database;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.type.DateType;
import org.hibernate.type.DoubleType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;

public class PersistentObjectHelper {

	protected static Logger log = Logger.getLogger(DatabaseConnection.class);

	/**
	 * Beschafft die gewünschte PeristentClass anhand ihres Namens aus der Hibernate-Konfiguration,
	 * Beispiel: net.osworkflow.example1.Document).
	 * 
	 * @param hibernateConfig
	 * @param entityName
	 * @return PersistentClass - <code>null</code> wenn nicht gefunden
	 */
	public static PersistentClass getPersistentClassForName(Configuration hibernateConfig, String entityName) {
		return hibernateConfig.getClassMapping(entityName);
	}

	/**
	 * Konvertiert einen Persistent-ID String anhand des zu Erwartenden Property-Typ
	 * 
	 * @param persistentClass
	 * @param object
	 * @return String
	 */
	public static String convertIdToString(PersistentClass persistentClass, Serializable object) {
		// Without an identifier property no type can be checked, so the value falls straight
		// through to its plain string form.
		if (persistentClass.hasIdentifierProperty()) {
			Property property = persistentClass.getIdentifierProperty();
			try {
				if (property.getType() instanceof IntegerType) {
					if (object instanceof Double) {
						Double number = (Double) object;
						// Math.round returns a long, so this only holds for whole numbers: 42.0
						// gives "42" instead of "42.0", while 42.5 rounds to 43, fails the test
						// and ends as "42.5".
						if (Math.round(number) == number.doubleValue()) {
							return Integer.valueOf(number.intValue()).toString();
						}
					}
				} else if (property.getType() instanceof LongType) {
					if (object instanceof Double) {
						Double number = (Double) object;
						if (Math.round(number) == number.doubleValue()) {
							return Long.valueOf(number.longValue()).toString();
						}
					}
				}
			} catch (Exception e) {
				log.error("convertIdToString() --> ", e);
			}
		}
		// Reached for non-Double values, fractional Doubles and identifier types other than
		// Integer or Long.
		return object.toString();
	}

	/**
	 * Reverses convertIdToString by parsing the string into the identifier's type. Non-numeric
	 * text for an Integer, Long or Double id raises NumberFormatException to the caller.
	 */
	public static Serializable convertIdFromString(PersistentClass persistentClass, String id) {
		if (persistentClass.hasIdentifierProperty()) {
			Property property = persistentClass.getIdentifierProperty();
			if (property.getType() instanceof IntegerType) {
				return Integer.valueOf(id);
			} else if (property.getType() instanceof LongType) {
				return Long.valueOf(id);
			} else if (property.getType() instanceof DoubleType) {
				return Double.valueOf(id);
			} else if (property.getType() instanceof DateType) {
				// Tries the default-locale short pattern, then the toString() forms of
				// java.util.Date and java.sql.Date; an unparseable date yields null.
				DateFormat dateFormat = new SimpleDateFormat();
				try {
					return dateFormat.parse(id);
				} catch (ParseException e) {
					try {
						return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(id);
					} catch (ParseException e2) {
						try {
							return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(id);
						} catch (ParseException e3) {
							return null;
						}
					}
				}
			}
		}
		// Other identifier types, or a class without an identifier property, keep the string
		// unchanged.
		return id;
	}
}
