/*
 * A bean implements these callbacks to observe MVC requests. Every method defaults to a no-op, so
 * implementations override only the stages they need.
 */
package ru.cg.webbpm.modules.webkit.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebRequestListener {
	default void preHandle(HttpServletRequest request) {
	}

	default void postHandle(HttpServletRequest request, HttpServletResponse response) {
	}

	default void afterCompletion(HttpServletRequest request, HttpServletResponse response, Exception ex) {
	}
}
