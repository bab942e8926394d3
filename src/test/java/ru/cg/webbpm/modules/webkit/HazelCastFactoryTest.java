/*
 * Checks that HazelCastFactory joins members into one cluster, either through a list of TCP hosts
 * or through Kubernetes discovery against a local API stub, and that it builds the expected
 * default map settings. Each test starts its own loopback members on its own ports, and the
 * after-each step terminates every instance in the JVM, so no cluster outlives its test.
 */
package ru.cg.webbpm.modules.webkit;

import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MaxSizePolicy;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.TimeUnit;

import kubernetes.KubernetesApiStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Members bind to loopback; each is terminated when its test ends.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
class HazelCastFactoryTest {
	/**
	 * The later checks of backup count 2 and async backup count 1 on the default map match the 2
	 * and 1 passed here.
	 */
	private static HazelcastInstance member(int port, String hosts, String serviceName, String name) {
		return HazelCastFactory.hazelcastInstance(port, hosts, serviceName, null, null, "127.0.0.1", 2, 1, name);
	}

	@AfterEach
	void terminateMembers() {
		// Terminate stops members at once, without the graceful leave of shutdown, so the next
		// test starts from an empty JVM.
		Hazelcast.getAllHazelcastInstances().forEach(member -> member.getLifecycleService().terminate());
	}

	@Test
	void hostsFormOneClusterWithDefaultMapConfig() {
		// The four comma pieces include a leading space, an empty entry and a repeat of 5811; the
		// check below expects just 2 TCP members, so blanks and duplicates must be dropped.
		String hosts = "127.0.0.1:5811, 127.0.0.1:5812,,127.0.0.1:5811";
		HazelcastInstance first = member(5811, hosts, null, "tcp-first");
		HazelcastInstance second = member(5812, hosts, null, "tcp-second");
		assertEquals(2, second.getCluster().getMembers().size());
		assertEquals(2, first.getConfig().getNetworkConfig().getJoin().getTcpIpConfig().getMembers().size());
		MapConfig mapConfig = second.getConfig().getMapConfig("default");
		EvictionConfig eviction = mapConfig.getEvictionConfig();
		assertEquals(2, mapConfig.getBackupCount());
		assertEquals(1, mapConfig.getAsyncBackupCount());
		// A time to live of 0 means default-map entries never expire; they only leave by LRU
		// eviction once a node holds 100000.
		assertEquals(0, mapConfig.getTimeToLiveSeconds());
		assertEquals(EvictionPolicy.LRU, eviction.getEvictionPolicy());
		assertEquals(MaxSizePolicy.PER_NODE, eviction.getMaxSizePolicy());
		assertEquals(100000, eviction.getSize());
	}

	@Test
	void serviceNameJoinsThroughKubernetesApi() throws Exception {
		// Port 0 lets the OS pick a free port, which port() then reports for the master URL.
		KubernetesApiStub kubernetes = new KubernetesApiStub(0);
		kubernetes.addService("webbpm", "127.0.0.1:5821");
		System.setProperty("hazelcast.kubernetes.kubernetes-master", "http://127.0.0.1:" + kubernetes.port());
		System.setProperty("hazelcast.kubernetes.api-token", "stub");
		System.setProperty("hazelcast.kubernetes.ca-certificate", "stub");
		System.setProperty("hazelcast.kubernetes.namespace", "default");
		// With no retries, a failed discovery call is not repeated.
		System.setProperty("hazelcast.kubernetes.kubernetes-api-retries", "0");
		try {
			member(5821, null, "webbpm", "k8s-first");
			// The second member only finds the first if discovery is asked again after the stub
			// lists both addresses.
			kubernetes.addService("webbpm", "127.0.0.1:5821", "127.0.0.1:5822");
			assertEquals(2, member(5822, null, "webbpm", "k8s-second").getCluster().getMembers().size());
		} finally {
			kubernetes.stop();
		}
	}

	@Test
	void hostsWinOverServiceName() {
		// Both a host list and a service name are given; TCP join must win and Kubernetes join
		// stay off.
		JoinConfig join = member(5831, "127.0.0.1:5831", "webbpm", "both").getConfig().getNetworkConfig().getJoin();
		assertTrue(join.getTcpIpConfig().isEnabled());
		assertFalse(join.getKubernetesConfig().isEnabled());
	}

	@Test
	void cacheConfigurationPassesPropertiesToMember() {
		System.setProperty("webbpm.cache.hazelcast.port", "5841");
		System.setProperty("webbpm.cache.hazelcast.public_address", "127.0.0.1:5851");
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CacheConfiguration.class)) {
			HazelcastInstance member = context.getBean(HazelcastInstance.class);
			assertEquals(5841, member.getConfig().getNetworkConfig().getPort());
			// The test expects public_address to set the address the member announces, so its port
			// 5851 differs from the bound port 5841.
			assertEquals(5851, member.getCluster().getLocalMember().getAddress().getPort());
		} finally {
			// Cleared so that later contexts in the same JVM fall back to their defaults.
			System.clearProperty("webbpm.cache.hazelcast.port");
			System.clearProperty("webbpm.cache.hazelcast.public_address");
		}
	}
}
