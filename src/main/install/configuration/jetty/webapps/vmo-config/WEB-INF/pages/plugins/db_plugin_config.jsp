<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Plug-in Database</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Plug-in Database</h1>
<form method="post" action="dbPluginConfigSave.action">
	<input type="hidden" name="pluginName" value="${pluginName}"/>
	<p>Database type
		<select name="selectedDB">
<%	String[] types = (String[]) request.getAttribute("dbTypes");
	for (int i = 0; types != null && i < types.length; i++) { %>
			<option value="<%= types[i] %>" <%= types[i].equals(request.getAttribute("selectedDB")) ? "selected=\"selected\"" : "" %>><%= types[i] %></option>
<%	} %>
		</select>
	</p>
	<p>Host <input type="text" name="host" value="${model.host}"/></p>
	<p>Port <input type="text" name="port" value="${model.port}"/></p>
	<p>Database name <input type="text" name="instanceName" value="${model.instanceName}"/></p>
	<p>User name <input type="text" name="username" value="${model.username}"/></p>
	<p>Password <input type="password" name="password"/></p>
	<p><input type="submit" value="Apply changes"/></p>
</form>
</body>
</html>
