<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Network</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Network</h1>
<form method="post" action="networkSave.action">
	<p>IP address
		<select name="selectedIp">
			<option value="-1">Select an address</option>
<%	String[] ips = (String[]) request.getAttribute("ipAddresses");
	String[] names = (String[]) request.getAttribute("dnsNames");
	for (int i = 0; ips != null && i < ips.length; i++) { %>
			<option value="<%= ips[i] %>" <%= ips[i].equals(request.getAttribute("selectedIp")) ? "selected=\"selected\"" : "" %>><%= names != null ? names[i] : ips[i] %> (<%= ips[i] %>)</option>
<%	} %>
		</select>
		<input type="submit" value="Apply"/>
	</p>
</form>
<form method="post" action="networkConfigurationSave.action">
	<p>Lookup port <input type="text" name="jndi" value="${model.jndi}"/></p>
	<p>Command port <input type="text" name="rmi" value="${model.rmi}"/></p>
	<p>Messaging port <input type="text" name="uil" value="${model.uil}"/></p>
	<p>Data port <input type="text" name="ssl" value="${model.ssl}"/></p>
	<p>HTTP server port <input type="text" name="http" value="${model.http}"/></p>
	<p>HTTPS server port <input type="text" name="https" value="${model.https}"/></p>
	<p><input type="submit" value="Save"/></p>
</form>
<p>SSL certificates</p>
<table>
<%	java.util.List<?> certificates = (java.util.List<?>) request.getAttribute("certificateValues");
	for (int i = 0; certificates != null && i < certificates.size(); i++) {
		Object[] values = (Object[]) certificates.get(i); %>
	<tr><%	for (Object value : values) { %><td><%= value == null ? "" : value %></td><%	} %>
		<td><form method="post" action="networkCertificateRemove.action"><input type="hidden" name="certificate" value="<%= values[values.length - 1] %>"/><input type="submit" value="Remove"/></form></td></tr>
<%	} %>
</table>
<form method="post" action="networkImportRemoteCertificate.action">
	<p>Import a certificate from the URL <input type="text" name="remoteServerUrl"/> <input type="submit" value="Import"/></p>
</form>
<form method="post" action="networkImportFileCertificate.action" enctype="multipart/form-data">
	<p>Import a certificate from a file <input type="file" name="certificateFile"/> <input type="submit" value="Import"/></p>
</form>
</body>
</html>
