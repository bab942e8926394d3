package kubernetes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the Kubernetes API server, which these machines do not have: on loopback it answers
 * the EndpointSlice discovery requests of Hazelcast's Kubernetes join from the member addresses
 * ("ip:port") it is given for each service name; every other request gets 404.
 */
public class KubernetesApiStub {
	private static final String SERVICE_SELECTOR = "labelSelector=kubernetes.io/service-name=";

	private final Map<String, List<String>> services = new ConcurrentHashMap<>();

	private final HttpServer server;

	public KubernetesApiStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/**
	 * Usage: port service-name member-address...
	 */
	public static void main(String[] args) throws IOException {
		new KubernetesApiStub(Integer.parseInt(args[0])).addService(args[1], Arrays.copyOfRange(args, 2, args.length));
	}

	public void addService(String name, String... memberAddresses) {
		services.put(name, List.of(memberAddresses));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		int status = 404;
		String body = "{}";
		// The namespace in the path and the request's token are ignored here, unlike the
		// Kubernetes API server, which scopes slices to the namespace and rejects unauthenticated
		// requests.
		if (exchange.getRequestURI().getPath().endsWith("/endpointslices")) {
			String service = query != null && query.startsWith(SERVICE_SELECTOR) ? query.substring(SERVICE_SELECTOR.length()) : null;
			status = 200;
			body = services.entrySet().stream()
					.filter(entry -> service == null || service.equals(entry.getKey()))
					.flatMap(entry -> entry.getValue().stream().map(address -> endpointSlice(entry.getKey(), address)))
					.collect(Collectors.joining(",", "{\"kind\":\"EndpointSliceList\",\"items\":[", "]}"));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * One slice a member, since members on one host differ only by port.
	 */
	private static String endpointSlice(String service, String address) {
		String[] hostAndPort = address.split(":");
		String pod = service + "-" + hostAndPort[1];
		return "{\"metadata\":{\"name\":\"" + pod + "\",\"labels\":{\"kubernetes.io/service-name\":\"" + service + "\"}},"
				+ "\"endpoints\":[{\"addresses\":[\"" + hostAndPort[0] + "\"],\"conditions\":{\"ready\":true},"
				+ "\"targetRef\":{\"name\":\"" + pod + "\"}}],\"ports\":[{\"port\":" + hostAndPort[1] + "}]}";
	}
}
