/*
 * Describes permission settings as fixed constants, each pairing a property key with a path
 * relative to the installation home and a 3-digit octal mask. The mask is resolved once, in the
 * private constructor, when the class initializes. A system property named by the key can replace
 * the default only if it is set before that.
 */
package com.dynatrace.installer;

public final class Permission {
	public static final Permission MIGRATION = new Permission("permissions.dthome.migration", "migration", "777");
	public static final Permission AGENT_LIB = new Permission("permissions.dthome.agent.lib", "agent/lib/", "755");
	public static final Permission AGENT_LIB64 = new Permission("permissions.dthome.agent.lib64", "agent/lib64/", "755");
	public static final Permission AGENT_DOWNLOADS = new Permission("permissions.dthome.agent.downloads", "agent/downloads", "777");
	public static final Permission SELFMON_AGENT_DOWNLOADS = new Permission("permissions.dthome.server.selfmon.agent.downloads", "server/selfmonitoring/agent/downloads", "777");
	public static final Permission LOGS = new Permission("permissions.dthome.log", "log", "777");
	public static final Permission AGENT_CONF = new Permission("permissions.dthome.agent.conf", "agent/conf", "777");
	public static final Permission AGENT_CONF_DTHOSTAGENT_INI = new Permission("permissions.dthome.agent.conf.dthostagent.ini", "agent/conf/dthostagent.ini", "777");
	public static final Permission AGENT_CONF_DTWSAGENT_INI = new Permission("permissions.dthome.agent.conf.dtwsagent.ini", "agent/conf/dtwsagent.ini", "777");
	public static final Permission AGENT_CONF_WSHAREDMEMORY = new Permission("permissions.dthome.agent.conf.dynaTraceWebServerSharedMemory", "agent/conf/dynaTraceWebServerSharedMemory", "777");
	public static final Permission TOOLS_MQMAPPINGS_CREATEMQMAPPINGS_SH = new Permission("permissions.dthome.tools.mqmappings.createmqmappings.sh", "tools/mqmappings/createmqmappings.sh", "777");

	private final String key;
	private final String mask;
	private final String path;

	/**
	 * This is the only constructor and it is private, so the constants above are the complete set
	 * of instances.
	 */
	private Permission(String key, String path, String mask) {
		this.key = key;
		this.path = path;
		this.mask = evalBitMask(key, mask);
	}

	// A system property named by the key may override the default 3-digit octal mask
	private static String evalBitMask(String key, String defValue) {
		// A null key fails here with a bare NullPointerException before any property lookup.
		if (key == null) {
			throw new NullPointerException();
		}

		String propValue = System.getProperty(key);
		if (propValue == null) {
			return defValue;
		}

		// Exactly three octal digits pass: "750" is used, while "0750", "75" or "789" print a
		// notice to standard output and fall back to the default.
		if (!propValue.matches("[0-7][0-7][0-7]")) {
			System.out.println("The value " + propValue + " for System Property " + key + " is not a valid 3-digit bitmask. Using " + defValue + " instead.");
			return defValue;
		}

		return propValue;
	}

	public final String getKey() {
		return key;
	}

	public final String getMask() {
		return mask;
	}

	public final String getPath() {
		return path;
	}

	public final String toString() {
		return key;
	}

}
