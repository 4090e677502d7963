<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Server Certificate</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Server Certificate</h1>
<p>${model.selfCertLabel}</p>
<p>${model.signedLabel}</p>
<p><a href="keyStoreCreateInput.action">Create a certificate database and a self-signed certificate</a></p>
<form method="post" action="keyStoreImport.action" enctype="multipart/form-data">
	<p>Import a certificate database <input type="file" name="importFile"/> password <input type="password" name="importCertPassword"/> <input type="submit" value="Import"/></p>
</form>
<form method="post" action="keyStoreImportCertificateChain.action" enctype="multipart/form-data">
	<p>Import a signed certificate <input type="file" name="importFile"/> <input type="submit" value="Import"/></p>
</form>
<form method="post" action="keyStoreExport.action">
	<p>Export the certificate database, password <input type="password" name="password"/> <input type="submit" value="Export"/></p>
</form>
<form method="post" action="keyStoreExportCSR.action"><p><input type="submit" value="Export a certificate signing request"/></p></form>
</body>
</html>
