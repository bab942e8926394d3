/*
 * Builds a Hazelcast member from webbpm.cache.hazelcast.* properties and connects it to Spring's
 * cache abstraction. Property values flow into HazelCastFactory. The resulting instance is wrapped
 * by a primary CacheManager, and that manager is handed to a primary CacheInterceptor subclass
 * that logs evictions. Highest precedence on @EnableCaching puts the caching advice ahead of other
 * ordered advisors on the same method.
 */
package ru.cg.webbpm.modules.webkit;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spring.cache.HazelcastCacheManager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.CacheInterceptor;
import org.springframework.cache.interceptor.CacheOperationSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

import ru.cg.webbpm.modules.webkit.interceptor.WebbpmCacheInterceptor;

@Configuration
@Order(Ordered.HIGHEST_PRECEDENCE)
@EnableCaching(order = Ordered.HIGHEST_PRECEDENCE)
public class CacheConfiguration {
	/**
	 * Unset string properties resolve to null through the #{null} default, and HazelCastFactory
	 * reads null as "leave this setting out". Defaults are port 5701, one synchronous backup and
	 * no async backups. The instance name is fixed as "webbpm-cache".
	 */
	@Bean
	public HazelcastInstance hazelcastInstance(@Value("${webbpm.cache.hazelcast.port:5701}") int hazelcastPort,
			@Value("${webbpm.cache.hazelcast.hosts:#{null}}") String hazelcastHosts,
			@Value("${webbpm.cache.hazelcast.kubernetes.service_name:#{null}}") String kubernetesServiceName,
			@Value("${webbpm.cache.hazelcast.outbound_port_definitions:#{null}}") String hazelcastOutboundPortDefinitions,
			@Value("${webbpm.cache.hazelcast.public_address:#{null}}") String hazelcastPublicAddress,
			@Value("${webbpm.cache.hazelcast.interfaces:#{null}}") String hazelcastInterfaces,
			@Value("${webbpm.cache.hazelcast.backup_count:1}") Integer hazelcastBackupCount,
			@Value("${webbpm.cache.hazelcast.async_backup_count:0}") Integer hazelcastAsyncBackupCount) {
		return HazelCastFactory.hazelcastInstance(hazelcastPort, hazelcastHosts, kubernetesServiceName,
				hazelcastOutboundPortDefinitions, hazelcastPublicAddress, hazelcastInterfaces, hazelcastBackupCount,
				hazelcastAsyncBackupCount, "webbpm-cache");
	}

	@Bean
	@Primary
	public CacheManager cacheManager(HazelcastInstance hazelcastInstance) {
		return new HazelcastCacheManager(hazelcastInstance);
	}

	/**
	 * Both setters are needed because an interceptor created with new has no cache manager and no
	 * operation source. The custom subclass keeps the normal caching behaviour and adds eviction
	 * logging.
	 */
	@Bean
	@Primary
	public CacheInterceptor cacheInterceptor(CacheManager cacheManager, CacheOperationSource cacheOperationSource) {
		CacheInterceptor interceptor = new WebbpmCacheInterceptor();
		interceptor.setCacheManager(cacheManager);
		interceptor.setCacheOperationSource(cacheOperationSource);
		return interceptor;
	}
}
