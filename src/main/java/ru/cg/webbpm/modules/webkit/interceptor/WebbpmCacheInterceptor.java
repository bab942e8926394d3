/*
 * Extends Spring's cache interceptor to log, at debug level, each key eviction and each full
 * clear. Logging happens after the base class has done the work. A stack trace is attached to each
 * message to show which call caused the event.
 */
package ru.cg.webbpm.modules.webkit.interceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.interceptor.CacheInterceptor;

public class WebbpmCacheInterceptor extends CacheInterceptor {
	private static final Logger slf4jLogger = LoggerFactory.getLogger(WebbpmCacheInterceptor.class);

	@Override
	protected void doEvict(Cache cache, Object key, boolean immediate) {
		super.doEvict(cache, key, immediate);
		// The log line comes after the eviction, so an eviction that throws is not logged.
		logEvictionByKey(cache, key);
	}

	@Override
	protected void doClear(Cache cache, boolean immediate) {
		super.doClear(cache, immediate);
		if (slf4jLogger.isDebugEnabled()) {
			//in logs only clear message
			logEvictionByKey(cache, null);
		}
	}

	/**
	 * Example: cache "users" with key 42 gives "Cache with name = users was evicted with key = 42
	 * during call:". A null key gives the "was cleared" wording.
	 */
	private void logEvictionByKey(Cache cache, Object key) {
		StringBuilder builder = new StringBuilder();
		builder.append("Cache with name = ").append(cache.getName());
		if (key != null) {
			builder.append(" was evicted with key = ").append(key);
		} else {
			builder.append(" was cleared");
		}
		builder.append(" during call:\n");
		// The Throwable is passed as the last argument, so slf4j prints its stack trace. The
		// overridden toString heads that trace with "Cache event point" instead of a class name.
		slf4jLogger.debug(builder.toString(), new Throwable() { //NOSONAR
			@Override
			public String toString() {
				return "Cache event point";
			}
		});
	}
}
