<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - SSH root folder</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>SSH root folder</h1>
<form method="post" action="saveRootFolderConfiguration.action">
	<input type="hidden" name="rowIndex" value="${rowIndex}"/>
	<input type="hidden" name="rowIndexForRootFolder" value="${rowIndexForRootFolder}"/>
	<p>Path <input type="text" name="path" value="${path}"/></p>
	<p><input type="submit" name="submitButton" value="Save"/> <input type="submit" name="submitButton" value="Cancel"/></p>
</form>
</body>
</html>
