/*
 * Boots the module the way a servlet container would, by running the initializer against a servlet
 * context that records what is registered, then drives the resulting DispatcherServlet context
 * through MockMvc. One context, started before all tests and closed after them, is shared by every
 * test, and the static event list collects calls from the listener beans. An anonymous initializer
 * subclass adds the caller's beans (a root handler, two listeners and a cached bean) to the
 * module's own configuration. The tests check the version endpoint, JSON mapping, CORS, listener
 * order and Hazelcast-backed caching with eviction logging.
 */
package ru.cg.webbpm.modules.webkit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.map.IMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Servlet;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import ru.cg.webbpm.modules.webkit.interceptor.WebRequestListener;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Starts the module as a servlet container would, through the initializer, with the beans a caller
 * hands in added to its configuration.
 */
class WebAppInitializerTest {
	/**
	 * Shared by both recording listeners; every request made in any test appends to it.
	 */
	private static final List<String> events = new ArrayList<>();

	private static final RegisteringServletContext servletContext = new RegisteringServletContext();

	private static ConfigurableWebApplicationContext context;

	private static MockMvc mockMvc;

	@BeforeAll
	static void start() throws Exception {
		// Keeps the initializer's own configuration classes and appends CallerBeans, so the module
		// sees the caller's beans just as it would in a deployment.
		new WebAppInitializer() {
			@Override
			protected Class<?>[] getServletConfigClasses() {
				List<Class<?>> classes = new ArrayList<>(List.of(super.getServletConfigClasses()));
				classes.add(CallerBeans.class);
				return classes.toArray(new Class<?>[0]);
			}
		}.onStartup(servletContext);
		// Initialising the servlet creates and refreshes its web application context, so the beans
		// only exist after this call.
		servletContext.servlet.init(new MockServletConfig(servletContext));
		// The configurable type is needed so stop() can close the context and with it the cache
		// member.
		context = (ConfigurableWebApplicationContext) servletContext.servlet.getWebApplicationContext();
		mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void startsDispatcherServletWithModuleConfigurationAndCacheMember() {
		// Recorded by the proxy's addMapping in RegisteringServletContext.
		assertArrayEquals(new String[] {"/"}, servletContext.mappings);
		context.getBean(DispatcherConfig.class);
		context.getBean(CacheConfiguration.class);
		context.getBean(VersionController.class);
		// The test expects CacheConfiguration to start a member named "webbpm-cache".
		assertTrue(Hazelcast.getHazelcastInstanceByName("webbpm-cache").getLifecycleService().isRunning());
	}

	@Test
	void versionAnswersJsonOnly() throws Exception {
		String body = mockMvc.perform(get("/version"))
				.andExpect(status().isOk())
				.andExpect(content().contentType("application/json"))
				.andReturn().getResponse().getContentAsString();
		Map<?, ?> version = new ObjectMapper().readValue(body, Map.class);
		// The build is expected to pass the version and commit as system properties for these two
		// checks.
		assertEquals(System.getProperty("expected.version"), version.get("number"));
		assertEquals(System.getProperty("expected.commit"), version.get("commit"));
		// Two digits, two digits, four digits, then hours, minutes and seconds; the body is the
		// failure message.
		assertTrue(version.get("startUpTime").toString().matches("\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}"), body);
		// Asking for XML yields 406, since the endpoint produces only JSON.
		mockMvc.perform(get("/version").header("Accept", "application/xml"))
				.andExpect(status().isNotAcceptable());
	}

	@Test
	void objectMapperWritesIsoDatesAndEnumsThroughToString() throws Exception {
		ObjectMapper mapper = context.getBean(ObjectMapper.class);
		// Dates must be ISO strings, not numeric arrays or timestamps; Date(0) is the epoch with
		// milliseconds and a +00:00 offset.
		assertEquals("\"2024-01-02\"", mapper.writeValueAsString(LocalDate.of(2024, 1, 2)));
		assertEquals("\"1970-01-01T00:00:00.000+00:00\"", mapper.writeValueAsString(new Date(0)));
		// Enums are written and read through toString, so Level.LOW maps to "low level" both ways.
		assertEquals("\"low level\"", mapper.writeValueAsString(Level.LOW));
		assertEquals(Level.LOW, mapper.readValue("\"low level\"", Level.class));
	}

	@Test
	void corsAppliesToRootPathOnly() throws Exception {
		// A preflight from any origin to "/" is allowed, echoing the requested header and caching
		// the answer for 3600 seconds.
		mockMvc.perform(options("/").header("Origin", "http://any.example")
				.header("Access-Control-Request-Method", "DELETE")
				.header("Access-Control-Request-Headers", "X-Auth-Token"))
				.andExpect(status().isOk())
				.andExpect(header().string("Access-Control-Allow-Origin", "*"))
				.andExpect(header().string("Access-Control-Allow-Methods", "POST,GET,OPTIONS,DELETE"))
				.andExpect(header().string("Access-Control-Allow-Headers", "X-Auth-Token"))
				.andExpect(header().string("Access-Control-Max-Age", "3600"));
		// The same preflight to /version gets no allow-origin header, since the CORS rule covers
		// "/" only.
		mockMvc.perform(options("/version").header("Origin", "http://any.example")
				.header("Access-Control-Request-Method", "GET"))
				.andExpect(header().doesNotExist("Access-Control-Allow-Origin"));
	}

	@Test
	void listenersSeeEachPhaseInOrder() throws Exception {
		// Earlier tests' requests also reach the listeners, so the list is emptied first.
		events.clear();
		mockMvc.perform(get("/")).andExpect(status().isOk());
		// Every listener finishes a phase before the next phase starts, and within each phase the
		// listeners run in registration order.
		assertEquals(List.of("first pre", "second pre", "first post", "second post", "first after", "second after"),
				events);
	}

	@Test
	void startsWithoutListeners() throws Exception {
		// A separate context with no listener beans and no cache configuration must still serve
		// /version.
		try (AnnotationConfigWebApplicationContext bare = new AnnotationConfigWebApplicationContext()) {
			// A web application context needs a servlet context before it can refresh.
			bare.setServletContext(new MockServletContext());
			bare.register(DispatcherConfig.class, VersionController.class);
			bare.refresh();
			MockMvcBuilders.webAppContextSetup(bare).build().perform(get("/version")).andExpect(status().isOk());
		}
	}

	@Test
	void cachesInHazelcastAndLogsEvictions() {
		Squares squares = context.getBean(Squares.class);
		assertEquals(9, squares.square(3));
		assertEquals(9, squares.square(3));
		// The second call is served from the cache, so the method body ran only once.
		assertEquals(1, Squares.calls.get());
		IMap<Object, Object> map = Hazelcast.getHazelcastInstanceByName("webbpm-cache").getMap("squares");
		// The cache named "squares" is the Hazelcast map of the same name, keyed by the method
		// argument.
		assertEquals(9, map.get(3));
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The eviction log lines go to standard error, so it is captured here and restored in the
		// finally block.
		System.setErr(new PrintStream(log, true));
		try {
			squares.evict(3);
			squares.clear();
		} finally {
			System.setErr(err);
		}
		assertFalse(map.containsKey(3));
		assertTrue(log.toString().contains("DEBUG ru.cg.webbpm.modules.webkit.interceptor.WebbpmCacheInterceptor"
				+ " - Cache with name = squares was evicted with key = 3 during call:"), log.toString());
		// evict(3) logs the removed key, while clear() logs a cleared cache with no key.
		assertTrue(log.toString().contains("Cache with name = squares was cleared during call:"), log.toString());
	}

	enum Level {
		LOW;

		@Override
		public String toString() {
			// Used by the mapper for both writing and reading, as checked above.
			return "low level";
		}
	}

	/**
	 * What a caller hands in: a handler at "/", two listeners and a bean with cache annotations.
	 */
	@Configuration
	static class CallerBeans {
		@Bean
		RootHandler rootHandler() {
			return new RootHandler();
		}

		@Bean
		WebRequestListener firstListener() {
			return new RecordingListener("first");
		}

		@Bean
		WebRequestListener secondListener() {
			return new RecordingListener("second");
		}

		@Bean
		Squares squares() {
			return new Squares();
		}
	}

	@RestController
	static class RootHandler {
		@RequestMapping("/")
		String root() {
			return "root";
		}
	}

	/**
	 * Appends its name and the phase to the shared event list on each callback.
	 */
	static class RecordingListener implements WebRequestListener {
		private final String name;

		RecordingListener(String name) {
			this.name = name;
		}

		@Override
		public void preHandle(HttpServletRequest request) {
			events.add(name + " pre");
		}

		@Override
		public void postHandle(HttpServletRequest request, HttpServletResponse response) {
			events.add(name + " post");
		}

		@Override
		public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Exception ex) {
			events.add(name + " after");
		}
	}

	static class Squares {
		/**
		 * Static so the count survives the cache proxy around the bean; only runs of the body, not
		 * cache hits, increase it.
		 */
		static final AtomicInteger calls = new AtomicInteger();

		@Cacheable("squares")
		public Integer square(int number) {
			calls.incrementAndGet();
			return number * number;
		}

		/**
		 * The body is empty; the annotation removes the entry keyed by the argument.
		 */
		@CacheEvict("squares")
		public void evict(int number) {
		}

		/**
		 * Removes every entry in "squares", not just one key.
		 */
		@CacheEvict(value = "squares", allEntries = true)
		public void clear() {
		}
	}

	/**
	 * Keeps the servlet and mappings the initializer registers, as a container would.
	 */
	static class RegisteringServletContext extends MockServletContext {
		DispatcherServlet servlet;

		String[] mappings;

		@Override
		public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
			// The initializer registers a DispatcherServlet, which start() later initialises by
			// hand.
			this.servlet = (DispatcherServlet) servlet;
			// A proxy answers for the registration: it records the paths from addMapping and
			// returns null for every call.
			return (ServletRegistration.Dynamic) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {ServletRegistration.Dynamic.class}, (proxy, method, args) -> {
						if (method.getName().equals("addMapping")) {
							mappings = (String[]) args[0];
						}
						return null;
					});
		}
	}
}
