package ch.dunes.model.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** Values written to their stored string by a convertor and read back by it. */
public class ConvertorTest {

	private static String write(Convertor convertor, Object value) throws ConvertorException {
		StringBuffer sb = new StringBuffer();
		convertor.toString(sb, value, new ConvertorContext());
		return sb.toString();
	}

	@Test
	public void dateRoundTrip() throws Exception {
		DateConvertor convertor = new DateConvertor();
		Date date = new Date(1200000000000L);
		assertEquals(date, convertor.toObject(write(convertor, date), null, new ConvertorContext()));
		assertEquals("", convertor.toDisplayValue("not a date"));
	}

	@Test
	public void numberAndBooleanRoundTrip() throws Exception {
		NumberConvertor numbers = new NumberConvertor();
		assertEquals(Double.valueOf(12.5), numbers.toObject(write(numbers, Double.valueOf(12.5)), null, null));
		assertNull(numbers.toObject("twelve", null, null));
		BooleanConvertor booleans = new BooleanConvertor();
		assertEquals(Boolean.TRUE, booleans.toObject(write(booleans, Boolean.TRUE), null, null));
	}
}
