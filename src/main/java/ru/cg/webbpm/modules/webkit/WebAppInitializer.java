package ru.cg.webbpm.modules.webkit;

import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * Found by the servlet container; registers the DispatcherServlet at "/" over the module's
 * configuration, with no root context.
 */
public class WebAppInitializer extends AbstractAnnotationConfigDispatcherServletInitializer {
	@Override
	protected Class<?>[] getRootConfigClasses() {
		// Null means no root context, so every bean lives in the servlet context.
		return null;
	}

	@Override
	protected Class<?>[] getServletConfigClasses() {
		// VersionController is registered directly as a bean here, with no scanning.
		return new Class<?>[] {DispatcherConfig.class, CacheConfiguration.class, VersionController.class};
	}

	@Override
	protected String[] getServletMappings() {
		return new String[] {"/"};
	}
}
