/*
 * Sets up Spring MVC in four parts: a shared Jackson mapper, a JSON converter built on that
 * mapper, CORS rules and a request interceptor. The mapper writes dates as text and handles enums
 * through toString. The interceptor receives the injected list of WebRequestListener beans and
 * notifies them at each request stage.
 */
package ru.cg.webbpm.modules.webkit;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import ru.cg.webbpm.modules.webkit.interceptor.WebRequestInterceptor;
import ru.cg.webbpm.modules.webkit.interceptor.WebRequestListener;

@Configuration
@EnableWebMvc
public class DispatcherConfig implements WebMvcConfigurer {
	/**
	 * Injection is optional. With no listener beans the field keeps its empty list, so the
	 * interceptor still runs but notifies nobody.
	 */
	@Autowired(required = false)
	private List<WebRequestListener> webRequestListeners = new ArrayList<>();

	@Bean
	@SuppressWarnings({"findbugs:ISB_REDUNDANT_INTERMEDIATE_STRING_BUILDERS", "findbugs:CD_CIRCULAR_DEPENDENCY"})
	public ObjectMapper jacksonObjectMapper() {
		// JavaTimeModule adds support for java.time types. With timestamps off, these types are
		// written as ISO text rather than numbers or arrays. Enums are both written and read with
		// toString, so a value round-trips only if its toString output is stable and unique.
		return JsonMapper.builder()
				.addModule(new JavaTimeModule())
				.build()
				.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
				.configure(SerializationFeature.WRITE_ENUMS_USING_TO_STRING, true)
				.configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true);
	}

	@Bean
	@SuppressWarnings("findbugs:CD_CIRCULAR_DEPENDENCY")
	public MappingJackson2HttpMessageConverter converter() {
		MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
		// This direct call to a @Bean method goes through the @Configuration proxy, so the
		// converter gets the singleton mapper rather than a second copy.
		converter.setObjectMapper(jacksonObjectMapper());
		return converter;
	}

	@Override
	public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
		// Once this hook adds any converter, MVC skips its default converters. Here the only
		// converter added is this JSON one.
		converters.add(converter());
	}

	@Override
	public void addCorsMappings(CorsRegistry registry) {
		// The pattern "/" matches only the root path. Browsers may cache preflight results for
		// 3600 seconds.
		registry.addMapping("/")
				.allowedOrigins("*")
				.allowedMethods("POST", "GET", "OPTIONS", "DELETE")
				.maxAge(3600)
				.allowedHeaders("Content-Type", "x-requested-with", "X-Auth-Token");
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new WebRequestInterceptor(webRequestListeners));
	}
}
