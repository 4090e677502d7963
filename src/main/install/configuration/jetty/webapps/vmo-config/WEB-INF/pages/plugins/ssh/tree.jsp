<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - SSH</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>SSH connections</h1>
<ul>
<%	java.util.List<ch.dunes.plugin.ssh.config.xml.Connection> connections = (java.util.List<ch.dunes.plugin.ssh.config.xml.Connection>) request.getAttribute("connections");
	for (int i = 0; connections != null && i < connections.size(); i++) {
		ch.dunes.plugin.ssh.config.xml.Connection connection = connections.get(i); %>
	<li><a href="configure.action?rowIndex=<%= i %>"><%= connection.getHostName() %></a>
		<a href="addRootFolder.action?rowIndex=<%= i %>">New root folder</a> <a href="deleteSelection.action?rowIndex=<%= i %>">Delete</a>
		<ul>
<%		for (int j = 0; connection.getRootFolders() != null && j < connection.getRootFolders().getRootFolder().size(); j++) { %>
			<li><a href="configureRootFolder.action?rowIndex=<%= i %>&amp;rowIndexForRootFolder=<%= j %>"><%= connection.getRootFolders().getRootFolder().get(j).getPath() %></a>
				<a href="deleteRootFolderSelection.action?rowIndex=<%= i %>&amp;rowIndexForRootFolder=<%= j %>">Delete</a></li>
<%		} %>
		</ul></li>
<%	} %>
</ul>
<p><a href="addConnection.action">New connection</a></p>
</body>
</html>
