package ch.dunes.vso.configuration.web.commons.database;

/**
 * A database configuration (the server's own or a plug-in's) that a DB_Generic is set up for.
 */
public interface IDatabaseConfig {
}
