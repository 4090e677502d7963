/*
 * Management interface of PolicyHandler: its lifecycle state string, named policy attributes,
 * policy ID and owner user token, plus the JBoss service lifecycle from ServiceMBean.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.util.UserToken;

import org.jboss.system.ServiceMBean;

public interface PolicyHandlerMBean extends ServiceMBean
{
	public String getPolicyState();

	public void setPolicyState(String string);

	public void setAttribute(String name, Object value);

	public Object getAttribute(String name);

	public String getPolicyId();

	public void setPolicyId(String string);

	public UserToken getUserToken();

	public void setUserToken(UserToken token);
    
}
