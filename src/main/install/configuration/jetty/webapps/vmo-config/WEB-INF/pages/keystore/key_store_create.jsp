<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Server Certificate</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Create a certificate database and a self-signed certificate</h1>
<p class="validation">${fieldErrors}</p>
<form method="post" action="keyStoreCreate.action">
	<p>Common name <input type="text" name="commonName"/></p>
	<p>Organization <input type="text" name="organization"/></p>
	<p>Organizational unit <input type="text" name="organizationalUnit"/></p>
	<p>Country
		<select name="selectedCountry">
<%	ch.dunes.model.Iso3166CountryList.ISO3166Element[] countries = (ch.dunes.model.Iso3166CountryList.ISO3166Element[]) request.getAttribute("countries");
	for (int i = 0; countries != null && i < countries.length; i++) { %>
			<option value="<%= countries[i].code2 %>"><%= countries[i].name %></option>
<%	} %>
		</select>
	</p>
	<p><input type="submit" value="Create"/></p>
</form>
</body>
</html>
