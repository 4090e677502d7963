<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - General</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>General</h1>
<p>Install path: ${installPath}</p>
<p>Version: ${versionNumber}</p>
<p>Server: ${serverStatus}</p>
<p><a href="webviews.action">Web views</a></p>
<form method="post" action="miscellaneous.action">
	<p>Maximum number of events <input type="text" name="maxlog" value="${model.maxlog}"/></p>
	<p>Maximum number of running workflows <input type="text" name="maxworkflow" value="${model.maxworkflow}"/></p>
	<p>Web operator user <input type="text" name="user" value="${model.user}"/> password <input type="password" name="password" value="${model.password}"/></p>
	<p><input type="submit" value="Apply changes"/></p>
</form>
<form method="post" action="changePassword.action">
	<p>Current password <input type="password" name="oldPassword"/></p>
	<p>New password <input type="password" name="newPassword"/></p>
	<p>Confirm the new password <input type="password" name="newPasswordConfirmation"/></p>
	<p><input type="submit" value="Change the password"/></p>
</form>
<form method="post" action="exportConfig.action">
	<p>Export the configuration, password <input type="password" name="password"/> <input type="submit" value="Export"/></p>
</form>
<form method="post" action="importConfig.action" enctype="multipart/form-data">
	<p>Import a configuration <input type="file" name="fileToImport"/> password <input type="password" name="password"/> <input type="submit" value="Import"/></p>
</form>
<form method="post" action="install.action" enctype="multipart/form-data">
	<p>Install an application <input type="file" name="fileToInstall"/> <input type="submit" value="Install"/></p>
</form>
</body>
</html>
