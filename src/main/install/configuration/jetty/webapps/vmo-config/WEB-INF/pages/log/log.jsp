<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Log</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Log</h1>
<form method="post" action="logSave.action">
	<p>Log level
		<select name="logLevel">
			<option value="FATAL" ${model.logLevel == 'FATAL' ? 'selected="selected"' : ''}>FATAL</option>
			<option value="ERROR" ${model.logLevel == 'ERROR' ? 'selected="selected"' : ''}>ERROR</option>
			<option value="WARN" ${model.logLevel == 'WARN' ? 'selected="selected"' : ''}>WARN</option>
			<option value="INFO" ${model.logLevel == 'INFO' ? 'selected="selected"' : ''}>INFO</option>
			<option value="DEBUG" ${model.logLevel == 'DEBUG' ? 'selected="selected"' : ''}>DEBUG</option>
			<option value="ALL" ${model.logLevel == 'ALL' ? 'selected="selected"' : ''}>ALL</option>
		</select>
		<input type="submit" value="Save"/>
	</p>
</form>
<p><a href="logReport.action">Download the log files</a></p>
<pre>${theLog}</pre>
</body>
</html>
