package ru.cg.webbpm.modules.resources.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The build's metadata, read once from resource-metadata.properties, which Maven fills in when it
 * copies the resources.
 */
public final class ResourceMetadataUtils {
	/**
	 * Declared ahead of the constants below: static fields initialize in text order, so placed
	 * lower it would still be null when they read it.
	 */
	private static final Properties METADATA = load();

	/**
	 * The project version of the build.
	 */
	public static final String RESOURCES_VERSION = METADATA.getProperty("resources.version");

	/**
	 * The git commit the build was made from.
	 */
	public static final String BUILD_NUMBER = METADATA.getProperty("build.number");

	private ResourceMetadataUtils() {
	}

	private static Properties load() {
		Properties properties = new Properties();
		// The name is relative, so the file is looked up in this class's package.
		try (InputStream stream = ResourceMetadataUtils.class.getResourceAsStream("resource-metadata.properties")) {
			properties.load(stream);
		} catch (IOException e) {
			// Thrown during class initialization, so it surfaces as ExceptionInInitializerError
			// and the class stays unusable.
			throw new UncheckedIOException(e);
		}
		return properties;
	}
}
