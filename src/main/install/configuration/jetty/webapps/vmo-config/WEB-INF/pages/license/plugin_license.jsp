<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Plug-in Licenses</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Plug-in Licenses</h1>
<%	String licenseAction = String.valueOf(request.getAttribute("javax.servlet.forward.servlet_path")).startsWith("/licensePlugin") ? "licensePlugin" : "license"; %>
<form method="post" action="<%= licenseAction %>Save.action">
	<p>Serial number <input type="text" name="serialNum"/></p>
	<p>License owner <input type="text" name="owner"/></p>
	<p><input type="submit" value="Apply changes"/></p>
</form>
<%@ include file="/WEB-INF/pages/license/licenses.jspf" %>
</body>
</html>
