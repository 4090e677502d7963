<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Dependencies</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Dependencies</h1>
<p>Fix the configuration of these entries first:</p>
<ul>
<%	java.util.List<?> entries = (java.util.List<?>) request.getAttribute("dependencyErrors");
	for (Object entry : entries == null ? java.util.Collections.emptyList() : entries) { %>
	<li><%= ((ch.dunes.vso.configuration.web.commons.ConfigurationEntry) entry).getTitle() %></li>
<%	} %>
</ul>
</body>
</html>
