<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Web views</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Web views</h1>
<%	if (Boolean.TRUE.equals(request.getAttribute("serverRunning"))) { %>
<p><a href="${webviewsUrl}">${webviewsUrl}</a></p>
<%	} else { %>
<p>The server is not running.</p>
<%	} %>
</body>
</html>
