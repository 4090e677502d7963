/*
 * Base for the SSH configuration actions, adding session access and a prepare step, with a default
 * execute that only logs and returns success.
 */
package com.vmware.vmo.plugin.ssh.config.web.actions;

import com.opensymphony.xwork2.Preparable;

import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.SessionAware;

public class BaseAction extends ch.dunes.vso.configuration.web.commons.BaseAction implements SessionAware, Preparable {

	private static final long serialVersionUID = 1L;
	
	private static final String SERVER_BASE_DIR = "app-server/server/vmo";
	
    private static Logger log = Logger
            .getLogger(BaseAction.class);

    public void prepare() throws Exception {
	}

    public String execute() throws Exception {
    	log.debug("Executing BaseAction");
        return "success";
    }

    public void checkConfigurationPath() {
    	String jbossBase = System.getProperty("jboss.server.home.dir");
    	// An existing jboss.server.home.dir is left as is; otherwise it is set to the install path
    	// followed by /app-server/server/vmo.
    	if(jbossBase==null) {
    		String base = System.getProperty("ch.dunes.install-path") + "/"+ SERVER_BASE_DIR;
    		System.setProperty("jboss.server.home.dir", base);
    	}
    }

}
