package com.dynatrace.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains methods to handle easyTravel specific operations like getting the fixed list of executables.
 *
 */
public class EasyTravelExecutables {

	/**
	 * All relative paths to the entries within the easyTravel Package where
	 * executables are located.<br />
	 * PATHS ALWAYS MUST CONTAIN '/' (even on windows systems)...
	 */
	private static final List executables = new ArrayList();

	static {
		// adding linux executables first:
		executables.add("apache2.2/Linux/bin/httpd");
		executables.add("apache2.2/Linux/bin/rotatelogs");
		executables.add("mysql/Linux/bin/mysqld");
		executables.add("mysql/Linux/bin/mysqld_safe");
		executables.add("mysql/Linux/bin/mysqld_multi");
		executables.add("weblauncher/weblauncher.sh");
		executables.add("apache2.4/Linux_x86/bin/httpd");
		executables.add("apache2.4/Linux_x86/bin/rotatelogs");
		// Both x86 and x64 variants are listed, and nothing here picks one by the running
		// architecture.
		executables.add("apache2.4/Linux_x64/bin/httpd");
		executables.add("apache2.4/Linux_x64/bin/rotatelogs");
		executables.add("mysql/Linux_x86/bin/mysqld");
		executables.add("mysql/Linux_x86/bin/mysqld_safe");
		executables.add("mysql/Linux_x86/bin/mysqld_multi");
		executables.add("mysql/Linux_x64/bin/mysqld");
		executables.add("mysql/Linux_x64/bin/mysqld_safe");
		executables.add("mysql/Linux_x64/bin/mysqld_multi");
		executables.add("mongodb/linux/32/mongod");
		executables.add("mongodb/linux/64/mongod");
		// Entries without a directory part name files directly in the package root.
		executables.add("CPULoad");
		executables.add("CPULoad64");
		executables.add("canoo/canoo_home/bin/runWebtest.sh");
		executables.add("canoo/canoo_home/bin/webtest.sh");
		executables.add("deployment/startDistributed.sh");
		executables.add("cassandra/cassandra-env.sh");
		executables.add("resources/init.d.easyTravel");
		executables.add("nginx/nginx32");
		executables.add("nginx/nginx64");
		executables.add("chrome32/chrome");
		executables.add("chrome32/chrome_sandbox");
		executables.add("chrome32/chrome-wrapper");
		// Shared libraries are listed as well, so an entry need not be a program that gets
		// started.
		executables.add("chrome32/libclearkeycdm.so");
		executables.add("chrome32/libEGL.so");
		executables.add("chrome32/libGLESv2.so");
		executables.add("chrome32/nacl_helper");
		executables.add("chrome32/nacl_helper_bootstrap");
		executables.add("chrome32/nacl_helper_nonsfi");
		executables.add("chrome32/nacl_irt_x86_64.nexe");
		executables.add("chrome32/xdg-mime");
		executables.add("chrome32/xdg-settings");
        executables.add("chrome32/driver/chromedriver_linux64");
	}

	/**
	 * Get a list of all executables from the easyTravel perspective as RELATIVE paths for Unix systems which begin <B>without</B> any path separators.
	 */
	public static List getMakeEasyTravelExecutables() {
		// Returns the static list itself, not a copy, so anything a caller adds or removes is seen
		// by every later caller.
		return executables;
	}
}
