<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Server License</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Server License</h1>
<form method="post" action="licenseServer.action">
	<p><input type="radio" name="licenseMode" value="1" ${licenseMode == 1 ? 'checked="checked"' : ''}/> Use vCenter Server license
		<input type="radio" name="licenseMode" value="2" ${licenseMode == 2 ? 'checked="checked"' : ''}/> Add vCenter Server license manually
		<input type="submit" value="Change"/></p>
</form>
<%	if (Integer.valueOf(1).equals(request.getAttribute("licenseMode"))) { %>
<p>${licenseDescription}</p>
<form method="post" action="licenseServerVcSave.action">
	<p>Host <input type="text" name="host" value="${model.host}"/></p>
	<p>Port <input type="text" name="port" value="${model.port}"/></p>
	<p>Secure channel <input type="checkbox" name="secureChannel" value="true" ${model.secureChannel ? 'checked="checked"' : ''}/><input type="hidden" name="__checkbox_secureChannel" value="true"/></p>
	<p>Path <input type="text" name="path" value="${model.path}"/></p>
	<p>User name <input type="text" name="username" value="${model.username}"/></p>
	<p>Password <input type="password" name="password"/></p>
	<p><input type="submit" value="Apply changes"/></p>
</form>
<%	} else { %>
<form method="post" action="licenseServerManualSave.action">
	<p>Serial number <input type="text" name="serialNum"/></p>
	<p>License owner <input type="text" name="owner"/></p>
	<p><input type="submit" value="Apply changes"/></p>
</form>
<%	} %>
<%	String licenseAction = "licenseServer"; %>
<%@ include file="/WEB-INF/pages/license/licenses.jspf" %>
</body>
</html>
