<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - SSH connection</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>SSH connection</h1>
<form method="post" action="saveConfiguration.action">
	<input type="hidden" name="rowIndex" value="${rowIndex}"/>
	<p>Host <input type="text" name="host" value="${host}"/></p>
	<p><input type="submit" name="submitButton" value="Save"/> <input type="submit" name="submitButton" value="Cancel"/></p>
</form>
</body>
</html>
