/*
 * Builds once, when the class loads, a fixed list of relative paths to shell scripts and Linux
 * binaries, and hands it out through getMakeEasyTravelExecutables.
 */
package com.dynatrace.util;

import java.util.ArrayList;
import java.util.List;

public class EasyTravelExecutables {
	private static final List l = new ArrayList();
	static {
		// weblauncher
		l.add("weblauncher/weblauncher.sh");
		// apache
		l.add("apache2.2/Linux/bin/httpd");
		l.add("apache2.2/Linux/bin/rotatelogs");
		// mysql
		l.add("mysql/Linux/bin/mysqld");
		l.add("mysql/Linux/bin/mysqld_safe");
		l.add("mysql/Linux/bin/mysqld_multi");
		// mongod
		l.add("mongodb/linux/32/mongod");
		l.add("mongodb/linux/64/mongod");
		l.add("mongodb/linux/64/mongod");
		// CPULoad
		l.add("CPULoad");	
		l.add("CPULoad64");
		// webtest
		l.add("canoo/canoo_home/bin/runWebtest.sh");	
		l.add("canoo/canoo_home/bin/webtest.sh");
		// agent install
		l.add("deployment/startDistributed.sh");
		// cassandra
		l.add("cassandra/cassandra-env.sh");
		// others
		l.add("resources/init.d.easyTravel");
	}
	
	/**
	 * Returns the same static list on every call rather than a copy, so a change made by one
	 * caller is seen by every later caller.
	 */
	public static List getMakeEasyTravelExecutables() {
		return l;
	}
}
