/*
 * Management bean that runs an optional SQL script on start and another on stop, using connection
 * settings held in its bean properties. Both lifecycle methods pass their script to
 * executeSQLScript, which packs the settings into a Properties object for ScriptTool. A null
 * startup or shutdown script makes the matching method only log.
 */
package com.vmware.o11n;

import java.util.Properties;

import javax.management.MBeanException;

import org.apache.log4j.Logger;

public class SqlScriptRunner implements SqlScriptRunnerMBean {
	private String driver;

	private String url;

	private String username;

	private String password;

	private String log;

	private String database;

	private String startupScript;

	private String shutdownScript;

	@Override
	public String getShutdownScript() {
		return shutdownScript;
	}

	@Override
	public String getStartupScript() {
		return startupScript;
	}

	@Override
	public void setShutdownScript(String shutdownScript) {
		this.shutdownScript = shutdownScript;
	}

	@Override
	public void setStartupScript(String startupScript) {
		this.startupScript = startupScript;
	}

	@Override
	public String getDriver() {
		return driver;
	}

	@Override
	public void setDriver(String driver) {
		this.driver = driver;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getLog() {
		return log;
	}

	@Override
	public void setLog(String log) {
		this.log = log;
	}

	@Override
	public String getDatabase() {
		return database;
	}

	@Override
	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * Only non-null settings are copied, because Properties rejects null values with a
	 * NullPointerException. An unset driver, for example, just leaves the "driver" key out. The
	 * username is stored under the key "user", not "username".
	 */
	protected void executeSQLScript(String script) throws MBeanException {
		Logger.getLogger(getClass()).info(
				"Executing sql script : " + script);
		ScriptTool scriptTool = new ScriptTool();
		Properties properties = new Properties();

		if (getDriver() != null) {
			properties.setProperty("driver", getDriver());
		}

		if (getUrl() != null) {
			properties.setProperty("url", getUrl());
		}

		if (getDatabase() != null) {
			properties.setProperty("database", getDatabase());
		}

		if (getUsername() != null) {
			properties.setProperty("user", getUsername());
		}

		if (getPassword() != null) {
			properties.setProperty("password", getPassword());
		}

		if (getLog() != null) {
			properties.setProperty("log", getLog());
		}

		// The script key is always set, since start and stop call this only with a non-null
		// script.
		properties.setProperty("script", script);

		scriptTool.execute(properties);
		// This line is reached only if execute returns normally. Any exception from it propagates
		// to start or stop without the success line being logged.
		Logger.getLogger(getClass()).info("SQL execution SUCCESSFUL");
	}

	@Override
	public void start() throws MBeanException {
		Logger.getLogger(getClass()).info("Starting MBean");

		if (getStartupScript() != null) {
			executeSQLScript(getStartupScript());
		}
	}

	@Override
	public void stop() throws MBeanException {
		Logger.getLogger(getClass()).info("Stopping MBean");

		if (getShutdownScript() != null) {
			executeSQLScript(getShutdownScript());
		}
	}

}
