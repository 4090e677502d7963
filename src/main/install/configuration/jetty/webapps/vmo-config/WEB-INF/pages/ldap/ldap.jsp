<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - LDAP</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>LDAP</h1>
<form method="post" action="ldapSave.action">
	<p>LDAP client
		<select name="ldapSoftware">
<%	java.util.Map<String, String> softwares = (java.util.Map<String, String>) request.getAttribute("softwares");
	for (java.util.Map.Entry<String, String> software : softwares == null ? java.util.Collections.<String, String>emptyMap().entrySet() : softwares.entrySet()) { %>
			<option value="<%= software.getKey() %>" <%= software.getKey().equals(request.getAttribute("ldapSoftware")) ? "selected=\"selected\"" : "" %>><%= software.getValue() %></option>
<%	} %>
		</select>
	</p>
	<p>Primary LDAP host <input type="text" name="primaryLdapHost" value="${model.primaryLdapHost}"/></p>
	<p>Secondary LDAP host <input type="text" name="secondaryLdapHost" value="${model.secondaryLdapHost}"/></p>
	<p>Port <input type="text" name="ldapPort" value="${model.ldapPort}"/></p>
	<p>Root <input type="text" name="ldapRoot" value="${model.ldapRoot}"/></p>
	<p>Use SSL <input type="checkbox" name="sslBox" value="true" ${model.sslBox ? 'checked="checked"' : ''}/><input type="hidden" name="__checkbox_sslBox" value="true"/></p>
	<p>Use Global Catalog <input type="checkbox" name="globalCatalogBox" value="true" ${model.globalCatalogBox ? 'checked="checked"' : ''}/><input type="hidden" name="__checkbox_globalCatalogBox" value="true"/></p>
	<p>URL: ${model.ldapUrl}</p>
	<p>User name <input type="text" name="ldapUsername" value="${model.ldapUsername}"/></p>
	<p>Password <input type="password" name="ldapPassword" value="${model.ldapPassword}"/></p>
	<p>User lookup base <input type="text" name="ldapUserLookupBase" value="${model.ldapUserLookupBase}"/> <a href="ldapBrowser!input.action?paramNameToSet=ldapUserLookupBase&amp;objectType=${domainOrOuType}">Search</a></p>
	<p>Group lookup base <input type="text" name="ldapGroupLookupBase" value="${model.ldapGroupLookupBase}"/> <a href="ldapBrowser!input.action?paramNameToSet=ldapGroupLookupBase&amp;objectType=${domainOrOuType}">Search</a></p>
	<p>Administrator group <input type="text" name="VSOAdmin" value="${model.VSOAdmin}"/> <a href="ldapBrowser!input.action?paramNameToSet=vSOAdmin&amp;objectType=${groupType}">Search</a></p>
	<p>Request timeout <input type="text" name="ldapTimeout" value="${model.ldapTimeout}"/></p>
	<p>Host reachable timeout <input type="text" name="hostReachableTimout" value="${model.hostReachableTimout}"/></p>
	<p>Dereference links <input type="checkbox" name="derefBox" value="true" ${model.derefBox ? 'checked="checked"' : ''}/><input type="hidden" name="__checkbox_derefBox" value="true"/></p>
	<p>Filter attributes <input type="checkbox" name="filterBox" value="true" ${model.filterBox ? 'checked="checked"' : ''}/><input type="hidden" name="__checkbox_filterBox" value="true"/></p>
	<p>Ignore referrals <input type="checkbox" name="ignoreReferralModeBox" value="true" ${model.ignoreReferralModeBox ? 'checked="checked"' : ''}/><input type="hidden" name="__checkbox_ignoreReferralModeBox" value="true"/></p>
	<p><input type="submit" value="Apply changes"/></p>
</form>
<form method="post" action="ldapTestLogin.action">
	<p>Test login: user name <input type="text" name="testUsername"/> password <input type="password" name="testPassword"/> <input type="submit" value="Test login"/></p>
</form>
</body>
</html>
