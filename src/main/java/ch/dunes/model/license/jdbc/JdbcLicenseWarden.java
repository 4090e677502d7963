/*
 * Reads and writes license rows in the VMO_LicenseItem table through a shared
 * DatasourceConnection. All reads go through one private select helper, which binds string
 * parameters in order and maps columns 1 to 4 onto a LicenseElement. The target and owner lookups
 * only add a WHERE clause to the shared base query. Writes commit explicitly on the connection
 * after each statement and roll back when a step throws. Failures never propagate: they are
 * logged, and callers see null, false or nothing.
 */
package ch.dunes.model.license.jdbc;

import ch.dunes.model.license.LicenseElement;
import ch.dunes.util.UUID;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

import org.jboss.logging.Logger;

public class JdbcLicenseWarden {
	/**
	 * The column order here fixes the getString indexes 1 to 4 used when each row is mapped.
	 */
	private final static String SQL_SELECT_BASE_QUERY = "SELECT licenseTarget, licenseOwner, licenseString, licenseDescription FROM VMO_LicenseItem";

	private Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Every statement, commit and rollback asks this object for its connection, so they all act on
	 * whatever connection it hands out at that moment.
	 */
	private DatasourceConnection dsConnection;

	public JdbcLicenseWarden( final DatasourceConnection dsConnection ) {
		this.dsConnection = dsConnection;
	}

	public Collection<LicenseElement> getAllLicenseElements() {
		return getLicenseElementsForSelectQuery( SQL_SELECT_BASE_QUERY );
	}

	public Collection<LicenseElement> getLicenseElementsForTarget( String pluginTarget ) {
		String query = SQL_SELECT_BASE_QUERY;
		String[] parameters;
		// A null target needs IS NULL because an equality test against NULL matches no rows; the
		// empty parameter array keeps the helper from binding anything.
		if ( pluginTarget == null ) {
			query += " WHERE licenseTarget IS NULL";
			parameters = new String[0];
		} else {
			query += " WHERE licenseTarget = ?";
			parameters = new String[] { pluginTarget };
		}
		return getLicenseElementsForSelectQuery( query, parameters );
	}

	/**
	 * The licenses of every other target than the given one, those without target included.
	 */
	public Collection<LicenseElement> getLicenseElementsNotForTarget( String pluginTarget ) {
		if ( pluginTarget == null ) {
			return getLicenseElementsForSelectQuery( SQL_SELECT_BASE_QUERY + " WHERE licenseTarget IS NOT NULL", new String[0] );
		}
		return getLicenseElementsForSelectQuery( SQL_SELECT_BASE_QUERY + " WHERE licenseTarget IS NULL OR licenseTarget <> ?",
				new String[] { pluginTarget } );
	}

	public Collection<LicenseElement> getLicenseElementsForOwner( String owner ) {
		String query = SQL_SELECT_BASE_QUERY;
		String[] parameters;
		// Null is handled the same way as in the target lookup, but on the owner column.
		if ( owner == null ) {
			query += " WHERE licenseOwner IS NULL";
			parameters = new String[0];
		} else {
			query += " WHERE licenseOwner = ?";
			parameters = new String[] { owner };
		}
		return getLicenseElementsForSelectQuery( query, parameters );
	}

	/**
	 * Replaces any rows for the element's target with one new row. The delete is committed on its
	 * own first, and the insert, under a freshly generated id, is tried only if the delete did not
	 * throw. Returns true only when the insert changed exactly one row and committed. A failed
	 * delete returns false without inserting, and a failed insert leaves the earlier delete
	 * committed.
	 */
	public boolean insertLicenseElement( LicenseElement element ) {
		PreparedStatement exeStatement = null;
		PreparedStatement statement = null;
		Boolean rowDeleted = false;
		Boolean rowAdded = false;

		try {
			String sql;
			sql = "DELETE FROM VMO_LicenseItem where licenseTarget= ?";
			exeStatement = dsConnection.getConnection().prepareStatement( sql );
			exeStatement.setString( 1, element.getPluginTarget() );
			exeStatement.executeUpdate();
			dsConnection.getConnection().commit();
			rowDeleted = true;
		} catch ( Exception e ) {
			try {
				dsConnection.getConnection().rollback();
			} catch ( Exception e2 ) {/* skip */
			}
			log.warn( "Unable to delete license element", e );
		} finally {
			if ( exeStatement != null )
				try {
					exeStatement.close();
				} catch ( Exception e ) {
				}
		}


		// Skipped when the delete threw, so a new row is never added next to rows that could not
		// be removed.
		if ( rowDeleted ) {
			try {
				statement = dsConnection.getConnection().prepareStatement( "INSERT INTO VMO_LicenseItem( id, licenseTarget, licenseOwner, licenseString, licenseDescription )VALUES( ?, ?, ?, ?, ? )" );
				statement.setString( 1, UUID.getDunesUniqueId() );
				statement.setString( 2, element.getPluginTarget() );
				statement.setString( 3, element.getOwner() );
				statement.setString( 4, element.getLicenseString() );
				statement.setString( 5, element.getLicenseDescription() );

				// Any count other than one is turned into an exception, so the catch below rolls
				// back and the method returns false.
				if ( statement.executeUpdate() != 1 ) {
					throw new SQLException( "Insert failed" );
				}
				dsConnection.getConnection().commit();
				rowAdded = true;
			} catch ( Exception e ) {
				try {
					dsConnection.getConnection().rollback();
				} catch ( Exception e2 ) {/* skip */
				}
				log.warn( "Unable to insert a license element", e );
			} finally {
				if ( statement != null )
					try {
						statement.close();
					} catch ( Exception e ) {
					}
			}
		}


		return rowAdded;
	}

	/**
	 * Finds the row by matching the license string, not the target or owner, then deletes it by
	 * that id; a missing row only logs a warning and commits nothing.
	 */
	public void deleteLicenseElement( LicenseElement element ) {
		PreparedStatement statement = null;
		try {
			statement = dsConnection.getConnection().prepareStatement( "DELETE FROM VMO_LicenseItem WHERE id = ?" );
			String id = findIdForElement( element );
			if ( id == null ) {
				log.warn( "Couldn't delete license element, element not found" );
			} else {
				statement.setString( 1, id );
				// Requiring exactly one deleted row sends a row that vanished in between into the
				// rollback path.
				if ( statement.executeUpdate() != 1 ) {
					throw new SQLException( "Delete failed" );
				}
				dsConnection.getConnection().commit();
			}
		} catch ( Exception e ) {
			try {
				dsConnection.getConnection().rollback();
			} catch ( Exception e2 ) {/* skip */
			}
			log.warn( "Unable to delete a license element", e );
		} finally {
			if ( statement != null )
				try {
					statement.close();
				} catch ( Exception e ) {
				}
		}
	}

	/**
	 * Returns a new Vector of elements, which is empty when no row matches. Returns null if any
	 * step throws or if execute reports no result set. The statement and result set are closed
	 * here in every case, but the connection stays open for the next call.
	 */
	private Collection<LicenseElement> getLicenseElementsForSelectQuery( String selectQuery, String... parameters ) {
		Vector<LicenseElement> result = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			statement = dsConnection.getConnection().prepareStatement( selectQuery );
			// Bind the query parameters in order
			for ( int i = 0; i < parameters.length; i++ ) {
				statement.setString( i + 1, parameters[i] );
			}

			if ( statement.execute() ) {
				result = new Vector<LicenseElement>();

				resultSet = statement.getResultSet();
				while ( resultSet.next() ) {
					LicenseElement element = new LicenseElement();
					element.setPluginTarget( resultSet.getString( 1 ) );
					element.setOwner( resultSet.getString( 2 ) );
					element.setLicenseString( resultSet.getString( 3 ) );
					element.setLicenseDescription( resultSet.getString( 4 ) );

					result.add( element );
				}
			}
		} catch ( Exception e ) {
			try {
				// The rollback on failure ends any open transaction on the shared connection,
				// including uncommitted work from other calls.
				dsConnection.getConnection().rollback();
			} catch ( Exception e2 ) {/* skip */
			}
			result = null;
			log.warn( "Unable to get license elements for query '" + selectQuery + "'", e );

		} finally {
			if ( resultSet != null )
				try {
					resultSet.close();
				} catch ( Exception e ) {
				}
			if ( statement != null )
				try {
					statement.close();
				} catch ( Exception e ) {
				}
		}

		return result;
	}

	/**
	 * Scans every row and returns the id of the first one whose licenseString equals the
	 * element's. Returns null when nothing matches or the query fails. If several rows hold the
	 * same string, the first one the database returns wins.
	 */
	private String findIdForElement( LicenseElement element ) {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String id = null;

		try {
			statement = dsConnection.getConnection().prepareStatement( "SELECT id, licenseString FROM VMO_LicenseItem" );
			if ( statement.execute() ) {
				resultSet = statement.getResultSet();

				while ( resultSet.next() ) {
					if ( resultSet.getString( 2 ).equals( element.getLicenseString() ) ) {
						id = resultSet.getString( 1 );
						break;
					}
				}
			}
		} catch ( Exception e ) {
			log.warn( "Unable to find id for a license element", e );
		} finally {
			if ( resultSet != null )
				try {
					resultSet.close();
				} catch ( Exception e ) {
				}
			if ( statement != null )
				try {
					statement.close();
				} catch ( Exception e ) {
				}
		}

		return id;
	}
}
