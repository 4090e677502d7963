<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Plug-in Configuration</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Plug-in Configuration</h1>
<p>${pluginName}: ${pluginEntry.title}</p>
<p><a href="${pageContext.request.contextPath}${pluginEntry.webapp}/tree.action">Configure the plug-in</a></p>
</body>
</html>
