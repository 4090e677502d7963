<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Plug-in Installation</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Plug-in Installation</h1>
<pre>${eulaText}</pre>
<form method="post" action="pluginInstallAccept.action">
	<input type="hidden" name="tempFile" value="${tempFile}"/>
	<input type="hidden" name="tempFileName" value="${tempFileName}"/>
	<p><input type="submit" value="Accept and install"/> <button type="submit" name="cancel" value="true">Cancel</button></p>
</form>
</body>
</html>
