<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Database</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Database</h1>
<form method="post" action="databaseChange.action">
	<p>Database type
		<select name="currentDB">
<%	String[] types = (String[]) request.getAttribute("dbTypes");
	for (int i = 0; types != null && i < types.length; i++) { %>
			<option value="<%= types[i] %>" <%= types[i].equals(request.getAttribute("currentDB")) ? "selected=\"selected\"" : "" %>><%= types[i] %></option>
<%	} %>
		</select>
		<input type="submit" value="Change"/>
	</p>
</form>
<p>${dbMessage}</p>
<form method="post" action="databaseSave.action">
	<p>Host <input type="text" name="host" value="${model.host}"/></p>
	<p>Port <input type="text" name="port" value="${model.port}"/></p>
<%	if ("SQLServer".equals(request.getAttribute("currentDB"))) { %>
	<p>Database name <input type="text" name="DBName" value="${model.DBName}"/></p>
	<p>Instance name <input type="text" name="instanceName" value="${model.instanceName}"/></p>
	<p>Domain <input type="text" name="domainName" value="${model.domainName}"/></p>
	<p>Use NTLMv2 <input type="checkbox" name="useNTLMv2" value="true" ${model.useNTLMv2 ? 'checked="checked"' : ''}/><input type="hidden" name="__checkbox_useNTLMv2" value="true"/></p>
<%	} else { %>
	<p>Database name <input type="text" name="instanceName" value="${model.instanceName}"/></p>
<%	} %>
	<p>User name <input type="text" name="username" value="${model.username}"/></p>
	<p>Password <input type="password" name="password"/></p>
	<p><input type="submit" value="Apply changes"/></p>
</form>
<p>Connection URL: ${model.connectionUrl}</p>
<form method="post" action="databaseInstall.action"><p><input type="submit" value="Install the database"/></p></form>
<form method="post" action="databaseUpdate.action"><p><input type="submit" value="Update the database"/></p></form>
</body>
</html>
