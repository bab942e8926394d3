/*
 * Serves build metadata at GET /version: the resources version, the build number and the JVM start
 * time. All three are read once in the constructor, so every request returns the same Version
 * object.
 */
package ru.cg.webbpm.modules.webkit;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import ru.cg.webbpm.modules.resources.api.ResourceMetadataUtils;

@RestController
public class VersionController {

	private final Version version;

	public VersionController() {
		RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		// The start time comes from the runtime MX bean. It is formatted in the server's default
		// time zone as day-month-year followed by 24-hour time.
		String startUpTime = simpleDateFormat.format(new Date(bean.getStartTime()));
		version = new Version(
				ResourceMetadataUtils.RESOURCES_VERSION,
				ResourceMetadataUtils.BUILD_NUMBER, startUpTime
		);
	}

	@RequestMapping(value = "/version", method = RequestMethod.GET)
	public Version version() {
		return version;
	}

	@SuppressWarnings("unused")
	public static class Version implements Serializable {
		private static final long serialVersionUID = 1L;

		public final String number;
		public final String commit;
		public final String startUpTime;

		public Version(String number, String commit, String startUpTime) {
			this.number = number;
			this.commit = commit;
			this.startUpTime = startUpTime;
		}
	}
}
