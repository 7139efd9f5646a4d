package com.dynatrace.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Relative paths of the easyTravel files that have to be made executable.
 */
public class EasyTravelExecutables {
	// list of all files
	private static final List executables = new ArrayList();

	static {
		// webserver
		executables.add("weblauncher/weblauncher.sh");
		executables.add("apache2.2/Linux/bin/httpd");
		executables.add("apache2.2/Linux/bin/rotatelogs");

		// database
		executables.add("mysql/Linux/bin/mysqld");
		executables.add("mysql/Linux/bin/mysqld_safe");
		executables.add("mysql/Linux/bin/mysqld_multi");

		// Mongodb
		executables.add("mongodb/linux/32/mongod");
		executables.add("mongodb/linux/64/mongod");
		executables.add("mongodb/linux/64/mongod");

		// CPU load generators
		executables.add("CPULoad");
		executables.add("CPULoad64");

		// Webtests
		executables.add("canoo/canoo_home/bin/runWebtest.sh");
		executables.add("canoo/canoo_home/bin/webtest.sh");
		executables.add("deployment/startDistributed.sh");

		executables.add("cassandra/cassandra-env.sh");
		executables.add("resources/init.d.easyTravel");

		//Reverse proxy
		executables.add("nginx/nginx32");
		executables.add("nginx/nginx64");
	}

	/**
	 * Returns the shared static list itself, not a copy, so additions or removals by one caller
	 * are seen by all later callers. Entries keep the order they were added in.
	 */
	public static List getMakeEasyTravelExecutables() {
		return executables;
	}
}
