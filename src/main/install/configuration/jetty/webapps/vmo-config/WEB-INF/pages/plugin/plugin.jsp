<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Plug-ins</title></head>
<body>
<%@ include file="/WEB-INF/pages/header.jspf" %>
<h1>Plug-ins</h1>
<form method="post" action="pluginSave.action">
	<p>User name <input type="text" name="installUsername" value="${model.installUsername}"/> Password <input type="password" name="installPassword" value="${model.installPassword}"/></p>
	<table>
<%	java.util.List<?> plugins = (java.util.List<?>) request.getAttribute("pluginList");
	for (int i = 0; plugins != null && i < plugins.size(); i++) {
		ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement plugin = (ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement) plugins.get(i); %>
		<tr><td><input type="checkbox" name="pluginList[<%= i %>].enabled" value="true" <%= plugin.getEnabled() ? "checked=\"checked\"" : "" %>/><input type="hidden" name="__checkbox_pluginList[<%= i %>].enabled" value="true"/></td>
			<td><%= plugin.getDisplayName() %></td><td><%= plugin.getVersion() %></td><td><%= plugin.getInfoText() %></td>
			<td><%= plugin.isConfigurable() ? "<a href=\"pluginConfig.action?pluginName=" + plugin.getConfigurationName() + "\">Configure</a>" : "" %></td></tr>
<%	} %>
	</table>
	<p><input type="submit" value="Apply changes"/></p>
</form>
<form method="post" action="pluginReload.action"><p><input type="submit" value="Reload the plug-ins"/></p></form>
<form method="post" action="pluginInstall.action" enctype="multipart/form-data">
	<p>Install a new plug-in <input type="file" name="fileToInstall"/> <input type="submit" value="Upload and install"/></p>
</form>
</body>
</html>
