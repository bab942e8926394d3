/*
 * Adapts Spring MVC handler-interceptor callbacks to WebRequestListener. At each of three stages
 * it calls every listener in collection order.
 */
package ru.cg.webbpm.modules.webkit.interceptor;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class WebRequestInterceptor extends HandlerInterceptorAdapter {
	private final Collection<WebRequestListener> listeners;

	public WebRequestInterceptor(Collection<WebRequestListener> listeners) {
		this.listeners = listeners;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		listeners.forEach(listener -> listener.preHandle(request));
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
		// postHandle runs only when the handler returns normally. afterCompletion also runs after
		// failures and receives the exception, which is null on success.
		listeners.forEach(listener -> listener.postHandle(request, response));
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		listeners.forEach(listener -> listener.afterCompletion(request, response, ex));
	}
}
