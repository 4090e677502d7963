<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Plug-in Database</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Plug-in Database</h1>
<form method="post" action="dbPluginConfigSave.action">
	<input type="hidden" name="pluginName" value="${pluginName}"/>
	<p>
<%	java.util.Map<Integer, String> connections = (java.util.Map<Integer, String>) request.getAttribute("connectionType");
	for (java.util.Map.Entry<Integer, String> connection : connections == null ? java.util.Collections.<Integer, String>emptyMap().entrySet() : connections.entrySet()) { %>
		<input type="radio" name="theConnection" value="<%= connection.getKey() %>" <%= connection.getKey().equals(request.getAttribute("theConnection")) ? "checked=\"checked\"" : "" %>/> <%= connection.getValue() %>
<%	} %>
		<button type="submit" name="fieldChanged" value="theConnection">Change</button>
	</p>
<%	ch.dunes.vso.configuration.web.commons.database.DB_Generic db = (ch.dunes.vso.configuration.web.commons.database.DB_Generic) request.getAttribute("model");
	if (Integer.valueOf(2).equals(request.getAttribute("theConnection")) && db != null) { %>
	<p>Database type
		<select name="selectedDB">
<%	String[] types = (String[]) request.getAttribute("dbTypes");
	for (int i = 0; types != null && i < types.length; i++) { %>
			<option value="<%= types[i] %>" <%= types[i].equals(db.getDatabaseName()) ? "selected=\"selected\"" : "" %>><%= types[i] %></option>
<%	} %>
		</select>
		<button type="submit" name="fieldChanged" value="theDatabase">Change</button>
	</p>
<%	Object databaseType = db.getDatabaseName(); %>
<%@ include file="/WEB-INF/pages/database/connection.jspf" %>
<%	} %>
	<p><input type="submit" name="fieldChanged" value="Apply changes"/></p>
</form>
</body>
</html>
