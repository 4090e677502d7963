package ch.dunes.plugin.database;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;

/**
 * Internationalization (I18N) support for Hibernate when using SQL Server.
 */

public class I18nSqlServerHibernateDialect extends SQLServerDialect {

	public I18nSqlServerHibernateDialect() {
		super();
		// use nvarchar instead of varchar
		registerColumnType(Types.VARCHAR, 255, "nvarchar($l)");
		registerColumnType(Types.CLOB, "ntext");
		registerColumnType(Types.CHAR, "nchar(1)");
		// use bigint instead of long
		registerColumnType(Types.BIGINT, "bigint");
		// use bit (0/1) for boolean
		registerColumnType(Types.BIT, "bit");
	}
}
