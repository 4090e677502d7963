<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Database</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Database</h1>
<p>No database is set.</p>
<form method="post" action="databaseChange.action">
	<p>Database type
		<select name="currentDB">
<%	String[] types = (String[]) request.getAttribute("dbTypes");
	for (int i = 0; types != null && i < types.length; i++) { %>
			<option value="<%= types[i] %>" <%= types[i].equals(request.getAttribute("currentDB")) ? "selected=\"selected\"" : "" %>><%= types[i] %></option>
<%	} %>
		</select>
		<input type="submit" value="Select"/>
	</p>
</form>
</body>
</html>
