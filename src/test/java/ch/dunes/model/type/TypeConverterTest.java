/*
 * Round-trips values through the shared TypeConverter by type name: toString gives the stored
 * string and toObject reads it back. Also checks the null markers, unknown types, type qualifiers
 * and attachments.
 */
package ch.dunes.model.type;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.util.RecurrencePattern;

/** Parameter values converted to their stored strings and back through the shared TypeConverter. */
public class TypeConverterTest {

	/**
	 * Instance from getSharedConverter; every test here uses this same converter.
	 */
	private final TypeConverter converter = TypeConverter.getSharedConverter();

	@Test
	public void valuesRoundTripByTypeName() throws Exception {
		// A fixed instant keeps the equality check exact.
		Date date = new Date(1200000000000L);
		// The value is written under Date and read under DATE, so the type-name lookup accepts
		// either case.
		assertEquals(date, converter.toObject("DATE", converter.toString("Date", date), null));
		assertEquals(Double.valueOf(3.5), converter.toObject("number", converter.toString("number", Double.valueOf(3.5)), null));
		assertEquals("a b", converter.toObject("string", converter.toString("string", "a b"), null));
		assertEquals(Boolean.TRUE, converter.toObject("boolean", converter.toString("boolean", Boolean.TRUE), null));
		assertEquals("Date", converter.getBestMatchingTypeForObject(date));
		RecurrencePattern weekly = new RecurrencePattern("Mon 12:00:00", "every-weeks", "UTC");
		// The pattern and cycle survive the stored form; the time zone is not checked.
		RecurrencePattern read = (RecurrencePattern) converter.toObject("RecurrencePattern", converter.toString("RecurrencePattern", weekly), null);
		assertEquals("every-weeks", read.getCycle());
		assertEquals("Mon 12:00:00", read.getPattern());
	}

	@Test
	public void nullsAndUnknownTypes() throws Exception {
		// Null is stored as the NULL_VALUE marker, which reads back as the shared NULL_OBJECT
		// instance rather than null.
		assertEquals(TypeConverter.NULL_VALUE, converter.toString("string", null));
		assertSame(TypeConverter.NULL_OBJECT, converter.toObject("string", TypeConverter.NULL_VALUE, null));
		// An unknown type name throws instead of returning a value.
		assertThrows(UnsupportedTypeException.class, () -> converter.toObject("NoSuchType", "x", null));
		// Displaying the null marker gives NOT_SET_VALUE.
		assertEquals(TypeConverter.NOT_SET_VALUE, converter.toDisplayValue("string", TypeConverter.NULL_VALUE));
	}

	@Test
	public void qualifiersOfABaseType() {
		assertNotNull(TypeQualifierFactory.getDefaultFactory().getTypeQualifier("mandatory"));
		TypeQualifier[] qualifiers = converter.getAvailableTypeQualifierForType("String");
		// The String base type offers maxStringLength among its qualifiers.
		assertTrue(Arrays.stream(qualifiers).anyMatch(q -> q.getName().equals("maxStringLength")));
	}

	@Test
	public void attachmentWithCommaInItsNameRoundTrips() throws Exception {
		MimeAttachment attachment = new MimeAttachment();
		// A comma in the name must survive the stored form, along with the MIME type and the
		// bytes.
		attachment.setName("report, final.txt");
		attachment.setMimeType("text/plain");
		attachment.setContent(new byte[] { 1, 2, 3 });
		MimeAttachment read = (MimeAttachment) converter.toObject("MimeAttachment", converter.toString("MimeAttachment", attachment), null);
		assertEquals("report, final.txt", read.getName());
		assertEquals("text/plain", read.getMimeType());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getContent());
	}
}
