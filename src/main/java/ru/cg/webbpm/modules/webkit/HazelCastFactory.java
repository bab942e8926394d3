/*
 * Turns plain setting values into a Hazelcast Config and starts a member from it. Maps without
 * their own config fall back to the "default" map config built here. Optional network settings are
 * applied only when their values are non-null. The join method is chosen from an explicit TCP/IP
 * host list or a Kubernetes service name. Comma-separated values pass through splitValue.
 */
package ru.cg.webbpm.modules.webkit;

import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.KubernetesConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MaxSizePolicy;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spi.properties.ClusterProperty;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.util.StringUtils;

public class HazelCastFactory {
	public static HazelcastInstance hazelcastInstance(int hazelcastPort, String hazelcastHosts, String kubernetesServiceName,
			String hazelcastOutboundPortDefinitions, String hazelcastPublicAddress,
			String hazelcastInterfaces, Integer hazelcastBackupCount,
			Integer hazelcastAsyncBackupCount, String instanceName) {
		// Logging goes through slf4j, JMX is on and phone-home reporting is off. Hazelcast's own
		// JVM shutdown hook is disabled, so stopping the member is left to its owner. The boxed
		// backup counts are unboxed for createDefaultMapConfig, so a null count throws
		// NullPointerException.
		Config hazelcastConfig = new Config()
				.addMapConfig(createDefaultMapConfig(hazelcastBackupCount, hazelcastAsyncBackupCount))
				.setInstanceName(instanceName)
				.setProperty(ClusterProperty.LOGGING_TYPE.getName(), "slf4j")
				.setProperty(ClusterProperty.ENABLE_JMX.getName(), Boolean.TRUE.toString())
				.setProperty(ClusterProperty.PHONE_HOME_ENABLED.getName(), Boolean.FALSE.toString())
				.setProperty(ClusterProperty.SHUTDOWNHOOK_ENABLED.getName(), Boolean.FALSE.toString());
		// Members form a cluster only with others that use the same cluster name.
		hazelcastConfig.setClusterName("hazelcast-instance");
		NetworkConfig networkConfig = hazelcastConfig.getNetworkConfig();
		networkConfig.setPort(hazelcastPort);
		networkConfig.setReuseAddress(true);
		if (hazelcastOutboundPortDefinitions != null) {
			networkConfig.addOutboundPortDefinition(hazelcastOutboundPortDefinitions);
		}
		if (hazelcastPublicAddress != null) {
			networkConfig.setPublicAddress(hazelcastPublicAddress);
		}
		// Binding is limited to the listed interfaces, split on commas with blanks dropped.
		if (hazelcastInterfaces != null) {
			networkConfig.getInterfaces()
					.setEnabled(true)
					.setInterfaces(splitValue(hazelcastInterfaces));
		}
		JoinConfig joinConfig = networkConfig.getJoin();
		// Auto-detection is switched off so that discovery depends only on what is enabled below.
		joinConfig.getAutoDetectionConfig().setEnabled(false);
		// Hosts take precedence: when both hosts and a service name have text, only the TCP/IP
		// list is used. hasText treats empty and whitespace-only strings like null.
		if (StringUtils.hasText(hazelcastHosts)) {
			TcpIpConfig tcpIpConfig = joinConfig.getTcpIpConfig();
			tcpIpConfig.setEnabled(true);
			splitValue(hazelcastHosts).forEach(tcpIpConfig::addMember);
		} else if (StringUtils.hasText(kubernetesServiceName)) {
			KubernetesConfig kubernetesConfig = joinConfig.getKubernetesConfig();
			kubernetesConfig.setEnabled(true);
			kubernetesConfig.setProperty("service-name", kubernetesServiceName);
		}
		return Hazelcast.newHazelcastInstance(hazelcastConfig);
	}

	/**
	 * When one member holds more than 100000 entries of a map, least recently used entries are
	 * evicted. Entries never expire by time. A backup count of 1 keeps one synchronous copy of
	 * each entry on another member.
	 */
	private static MapConfig createDefaultMapConfig(int hazelcastBackupCount, int hazelcastAsyncBackupCount) {
		EvictionConfig evictionConfig = new EvictionConfig()
				.setSize(100000)
				.setMaxSizePolicy(MaxSizePolicy.PER_NODE)
				.setEvictionPolicy(EvictionPolicy.LRU);
		return new MapConfig()
				.setName("default")
				.setBackupCount(hazelcastBackupCount)
				.setAsyncBackupCount(hazelcastAsyncBackupCount)
				.setEvictionConfig(evictionConfig)
				.setTimeToLiveSeconds(MapConfig.DISABLED_TTL_SECONDS);
	}

	/**
	 * Example: " a, ,b,a " splits into [" a"," ","b","a "], trims to ["a","","b","a"] and filters
	 * to {"a","b"}. Duplicates collapse and order is not kept. An empty string yields an empty
	 * set.
	 */
	private static Set<String> splitValue(String value) {
		return Stream.of(value.split(","))
				.map(String::trim)
				.filter(item -> !item.isEmpty())
				.collect(Collectors.toSet());
	}
}
