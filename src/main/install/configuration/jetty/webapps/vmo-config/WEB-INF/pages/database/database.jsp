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
<%	Object databaseType = request.getAttribute("currentDB"); %>
<%@ include file="/WEB-INF/pages/database/connection.jspf" %>
	<p><input type="submit" value="Apply changes"/></p>
</form>
<p>Connection URL: ${model.connectionUrl}</p>
<form method="post" action="databaseInstall.action"><p><input type="submit" value="Install the database"/></p></form>
<form method="post" action="databaseUpdate.action"><p><input type="submit" value="Update the database"/></p></form>
</body>
</html>
