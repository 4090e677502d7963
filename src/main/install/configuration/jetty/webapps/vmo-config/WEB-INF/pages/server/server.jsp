<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Startup Options</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Startup Options</h1>
<p>Server: ${serverStatus}</p>
<form method="post" action="serverStart.action"><p><input type="submit" value="Start the service"/></p></form>
<form method="post" action="serverStop.action"><p><input type="submit" value="Stop the service"/></p></form>
<form method="post" action="serverRestart.action"><p><input type="submit" value="Restart the service"/></p></form>
<form method="post" action="serverInstallService.action"><p><input type="submit" value="Install the service"/></p></form>
<form method="post" action="serverUninstallService.action"><p><input type="submit" value="Uninstall the service"/></p></form>
<form method="post" action="webServerRestart.action"><p><input type="submit" value="Restart the configuration server"/></p></form>
</body>
</html>
