<%@ page contentType="text/html; charset=UTF-8" %><% response.sendRedirect(request.getContextPath() + "/log.action"); %>
