/*
 * The operations of the MainDeployer stand-in that WebViewDeployer invokes (JBoss's MainDeployer,
 * which is not rebuilt).
 */
package host;

import java.net.URL;

public interface MainDeployerMBean {

	void deploy(URL url) throws Exception;

	void undeploy(URL url) throws Exception;

	void redeploy(URL url) throws Exception;
}
