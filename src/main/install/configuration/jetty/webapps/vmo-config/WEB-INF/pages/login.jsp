<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>VMware Orchestrator Configuration - Login</title></head>
<body>
<h1>VMware Orchestrator Configuration</h1>
<p class="error">${message}</p>
<form method="post" action="j_security_check">
	<p>User name <input type="text" name="j_username" value="${username}"/></p>
	<p>Password <input type="password" name="j_password"/></p>
	<p><input type="submit" value="Login"/></p>
</form>
</body>
</html>
