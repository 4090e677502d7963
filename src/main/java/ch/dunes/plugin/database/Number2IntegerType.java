package ch.dunes.plugin.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.type.IntegerType;

/**
 * An integer type that accepts any Number value.
 * Overriding it allows for automatic conversion of actual type to integer.
 */
public class Number2IntegerType extends IntegerType {

	private static final long serialVersionUID = 1L;

	public void set(PreparedStatement st, Object value, int index) throws SQLException {
	    // Any Number is narrowed with intValue(), so a Long beyond int range wraps and a fraction
	    // is truncated.
	    st.setInt(index, ((Number)value).intValue());
	}
}
