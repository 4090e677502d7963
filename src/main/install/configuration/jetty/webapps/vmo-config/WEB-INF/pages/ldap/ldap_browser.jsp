<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - LDAP Browser</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>LDAP Browser</h1>
<form method="post" action="ldapBrowser.action">
	<input type="hidden" name="paramNameToSet" value="${paramNameToSet}"/>
	<input type="hidden" name="objectType" value="${objectType}"/>
	<p>Search <input type="text" name="query" value="${query}"/> <input type="submit" value="Search"/></p>
</form>
<ul>
<%	java.util.Collection<?> elements = (java.util.Collection<?>) request.getAttribute("ldapElementList");
	for (Object element : elements == null ? java.util.Collections.emptyList() : elements) {
		String dn = String.valueOf(((ch.dunes.login.ldap.LdapElement) element).getDistinguishedName()); %>
	<li><a href="ldapFromBrowser.action?paramNameToSet=${paramNameToSet}&amp;chosenValue=<%= java.net.URLEncoder.encode(dn, "UTF-8") %>"><%= dn %></a></li>
<%	} %>
</ul>
</body>
</html>
