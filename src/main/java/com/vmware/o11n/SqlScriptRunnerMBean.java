package com.vmware.o11n;

import javax.management.MBeanException;

/**
 * MBean interface of SqlScriptRunner: the database to connect to and the SQL scripts to run when
 * the service starts and stops.
 */
public interface SqlScriptRunnerMBean {

	public String getDriver();

	public void setDriver(String driver);

	public String getUrl();

	public void setUrl(String url);

	public String getDatabase();

	public void setDatabase(String database);

	public String getUsername();

	public void setUsername(String username);

	public String getPassword();

	public void setPassword(String password);

	public String getLog();

	public void setLog(String log);

	public String getStartupScript();

	public void setStartupScript(String startupScript);

	public String getShutdownScript();

	public void setShutdownScript(String shutdownScript);

	public void start() throws MBeanException;

	public void stop() throws MBeanException;
}
