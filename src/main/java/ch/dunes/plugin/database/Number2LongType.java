package ch.dunes.plugin.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.type.LongType;

/**
 * A long type that accepts any Number value.
 */
public class Number2LongType extends LongType {

	private static final long serialVersionUID = 1L;

	public void set(PreparedStatement st, Object value, int index) throws SQLException {
	    // Accepts any Number, and longValue() truncates fractions.
	    st.setLong(index, ((Number)value).longValue());
	}
}
