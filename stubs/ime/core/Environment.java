package ime.core;

import apf.util.EntityManagerUtil;

import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Platform stand-in: groups and domains loaded through the caller's context, and the system
 * properties from system.properties.
 */
public class Environment {
	private static final Environment instance = new Environment();
	private Properties properties;

	public static Environment instance() {
		return instance;
	}

	public Group getGroup(long id) throws Exception {
		return EntityManagerUtil.inContext(em -> em.find(Group.class, id));
	}

	public Domain getDomain(long id) throws Exception {
		return EntityManagerUtil.inContext(em -> em.find(Domain.class, id));
	}

	public synchronized String getSystemProperty(String key) throws IOException {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = Environment.class.getResourceAsStream("/system.properties")) {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		return properties.getProperty(key);
	}
}
