/*
 * Runs Installer in a JVM of its own through InstallerRunner, as a user would, for server,
 * collector, client, agent and easyTravel packages. Each test sets manifest attributes and payload
 * files, feeds prompt answers on standard input and command-line options. It then checks the
 * printed text, the exit code and the files in the target folder. Several tests run the same
 * InstallerRunner more than once: the jar is rebuilt from its current state each time, and options
 * added with jvmOption stay for every later run.
 */
package com.dynatrace.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.commons.io.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What Installer does with each kind of package, run as a user runs it: java
 * -jar on an installer jar, with the answers on standard input.
 */
public class InstallerIT {

	/**
	 * A new temporary folder per test serves as the runner's working directory, so relative target
	 * folders like "dt" resolve inside it.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private InstallerRunner installer(String osarch, String installertype, String bit) {
		return new InstallerRunner(temp.getRoot(), osarch, installertype, bit);
	}

	/**
	 * Gives a nine-character string such as "rwxr-x--x". This needs a file system with POSIX
	 * attributes.
	 */
	private static String permissions(File file) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
	}

	@Test
	public void platformPackageInstallsTheChosenBitnessIntoTheChosenFolder() throws Exception {
		// A 32/64 package: each bitness has its own launcher, JRE, self-monitoring and
		// helper-agent folder, and only the chosen one should be installed.
		InstallerRunner installer = installer("linux-x86", "full", "3264")
				.file("launchers/linux-x86-32/dtserver", "32")
				.file("launchers/linux-x86-64/dtserver", "64")
				.file("jre.linux.x86/jre/bin/java", "32")
				.file("jre.linux.x64/jre/bin/java", "64")
				.file("selfmonitoring.x86/dtselfmon", "32")
				.file("selfmonitoring.x86/agent/lib/libdtagent.so", "32")
				.file("selfmonitoring.x64/dtselfmon", "64")
				.file("dtserverhelperagent/linux-x86-32/libdthelper.so", "32")
				.file("dtserverhelperagent/linux-x86-64/libdthelper.so", "64")
				.file("init.d/dynaTraceServer", "DT_HOME=/opt/dynatrace-7.0.1\n")
				.file("log/server.log", "")
				.file("youshouldnothaveunzippedme.txt", "");

		// The answers are taken in order. "32" answers the bitness prompt. "N" refuses the default
		// folder dynatrace-7.0.1, built from version attributes 7, 0 and 1. "mine" names the
		// folder instead, and "Y" confirms it.
		String output = installer.run("32\nN\nmine\nY\n");

		assertTrue(output, output.contains("Enter 32 or 64:"));
		assertTrue(output, output.contains("dynatrace-7.0.1. Do you want to install to this directory? (Y/N)"));
		assertTrue(output, output.contains("Installation finished successfully"));
		// Refusing the default folder must leave no trace of it.
		assertFalse(installer.file("dynatrace-7.0.1").exists());
		assertEquals("32", installer.read("mine/dtserver"));
		assertEquals("32", installer.read("mine/jre/bin/java"));
		// The x86 self-monitoring folder is moved to server/selfmonitoring, and the helper agent
		// to server/lib.
		assertEquals("32", installer.read("mine/server/selfmonitoring/dtselfmon"));
		assertTrue(installer.file("mine/server/selfmonitoring/agent/lib/libdtagent.so").exists());
		assertEquals("32", installer.read("mine/server/lib/libdthelper.so"));
		// The init.d script's DT_HOME line is rewritten from the packaged default to the absolute
		// path of the chosen folder.
		assertEquals("DT_HOME=" + installer.file("mine").getAbsolutePath() + "\n",
				installer.read("mine/init.d/dynaTraceServer"));
		assertTrue(installer.file("mine/init.d/dynaTraceServer").canExecute());
		assertTrue(installer.file("mine/dtserver").canExecute());
		assertTrue(installer.file("mine/jre/bin/java").canExecute());
		// Without -p or system properties, the log folder gets the default mask 777.
		assertEquals("rwxrwxrwx", permissions(installer.file("mine/log")));
		// The 64-bit folders, the 32-bit source folders and youshouldnothaveunzippedme.txt do not
		// appear in the installed top level.
		assertEquals("[dtserver, init.d, jre, log, server]", sortedNames(installer.file("mine")));
	}

	@Test
	public void optionsArePrintedOrRefusedBeforeAnyInstallation() throws Exception {
		InstallerRunner installer = installer("linux-x86", "server", "64");

		// -h prints the usage and exits with 0 before "Running installer" is printed, so nothing
		// is extracted.
		String help = installer.run("", "-h");
		assertEquals(0, installer.exitCode);
		assertTrue(help, help.contains(" -t/-targetFolder <folder> to predefine the installation folder"));
		assertTrue(help, help.contains(" -b/-bitness 32/64/31 to predefine 32/64 bit installation"));
		assertFalse(help, help.contains("Running installer"));

		String unknown = installer.run("", "-x");
		assertTrue(unknown, unknown.contains("Invalid argument given!"));
		assertFalse(unknown, unknown.contains("Running installer"));

		String bitness = installer.run("", "-b", "33");
		assertTrue(bitness, bitness.contains("33 is not a valid value for the bitness argument (31, 32 or 64)"));
		assertFalse(bitness, bitness.contains("Running installer"));

		// Each option that takes a value is given as the last argument, with nothing after it.
		String[][] missing = { { "-j", "javaHome" }, { "-t", "targetFolder" }, { "-b", "bitness" } };
		for (int i = 0; i < missing.length; i++) {
			String output = installer.run("", missing[i][0]);
			assertTrue(output, output.contains("Missing value for " + missing[i][1] + " argument"));
			assertFalse(output, output.contains("Running installer"));
		}
	}

	@Test
	public void existingFolderIsOnlyUsedWhenTheUserGoesOn() throws Exception {
		// The target folder already holds a dtserver, so it looks like an earlier server
		// installation.
		InstallerRunner installer = installer("linux-x86", "server", "64").file("dtserver.new", "new");
		installer.file("dt").mkdir();
		installer.file("dt/dtserver").createNewFile();

		// "Y" goes on past the existing-folder question, and "N" then refuses the
		// found-installation question, so the installer aborts without extracting.
		String output = installer.run("Y\nN\n", "-t", "dt");
		assertTrue(output, output.contains("Installation directory '" + installer.file("dt").getAbsolutePath()
				+ "' already exists."));
		assertTrue(output, output.contains("Installation of dynaTrace Server found in "));
		assertTrue(output, output.contains("Aborting installer..."));
		assertTrue(installer.exitCode != 0);
		assertFalse(installer.file("dt/dtserver.new").exists());

		// Answering "N" at the first question aborts before the installer looks for an earlier
		// installation.
		output = installer.run("N\n", "-t", "dt");
		assertFalse(output, output.contains("Installation of dynaTrace Server found in "));
		assertTrue(installer.exitCode != 0);

		// -n and -y answer these questions without reading standard input. Only -y lets the
		// installation go on.
		installer.run("", "-t", "dt", "-n");
		assertTrue(installer.exitCode != 0);
		assertFalse(installer.file("dt/dtserver.new").exists());

		output = installer.run("", "-t", "dt", "-y");
		assertTrue(output, output.contains("Installation finished successfully"));
		assertEquals("new", installer.read("dt/dtserver.new"));
	}

	@Test
	public void manifestIsCheckedBeforeAnythingIsExtracted() throws Exception {
		// Each row holds an attribute name, its value (null removes the attribute) and a message
		// expected in the output. A required disk space of 0 counts as corrupt, a huge one as not
		// enough space. Osarch windows and linux-ppc do not match the Linux x86 host these cases
		// expect.
		String[][] cases = {
				{ "required-diskspace", null, "Invalid manifest: missing 'required-diskspace' attribute." },
				{ "required-diskspace", "0", "Manifest of installer seems to be corrupt." },
				{ "required-diskspace", "999999999999", "Not enough free disk space available." },
				{ "bit", null, "Invalid package, please contact your system vendor." },
				{ "osarch", "windows", "Wrong installer: " },
				{ "osarch", "linux-ppc", "Wrong installer: " } };
		for (int i = 0; i < cases.length; i++) {
			InstallerRunner installer = installer("linux-x86", "server", "64").file("dtserver", "")
					.attribute(cases[i][0], cases[i][1]);
			// Each case uses its own target folder dt0 to dt5 under the shared temp root, so a
			// folder left by one case cannot affect the next.
			String output = installer.run("", "-t", "dt" + i);
			assertTrue(output, output.contains(cases[i][2]));
			assertTrue(output, output.contains("Aborting installer..."));
			assertTrue(installer.exitCode != 0);
			assertFalse(installer.file("dt" + i + "/dtserver").exists());
		}
	}

	@Test
	public void unixPackageGetsTheChosenJavaHomeInItsIniFiles() throws Exception {
		// The blank line and the analyzerMeasuresCacheSize line are expected to be removed from
		// the output.
		String ini = "-Xmx1024M\n\n-Dcom.dynatrace.diagnostics.analyzerMeasuresCacheSize=100\n-Dkeep=1\n";
		// Resolved against the test's working directory, so the stubs folder must exist there as a
		// JAVA_HOME the installer accepts as Java 8.
		String java8 = new File("stubs/java8").getAbsolutePath();
		InstallerRunner installer = installer("unix", "server", "3264").file("dtserver.ini", ini)
				.file("dtfrontendserver.ini", ini);

		// The running JVM's Java is refused. Then "64" picks the bitness, the stub path answers
		// the JAVA_HOME prompt, and "Y" confirms.
		String output = installer.run("64\n" + java8 + "\nY\n", "-t", "dt");
		assertTrue(output, output.contains("But JAVA_HOME must be Java 8 to run dynaTrace!"));
		assertTrue(output, output.contains("Please specify the JAVA_HOME directory of the 64-bit java installation"));
		assertTrue(output, output.contains("Installation finished successfully"));
		// The result starts with "-vm" and the java binary of the chosen home, keeps -Xmx1024M and
		// -Dkeep=1, and ends with -XX:+UseCompressedOops for 64 bit.
		String expected = "-vm\n" + java8 + "/bin/java\n-Xmx1024M\n-Dkeep=1\n-XX:+UseCompressedOops\n";
		assertEquals(expected, installer.read("dt/dtserver.ini"));
		assertEquals(expected, installer.read("dt/dtfrontendserver.ini"));

		// Passing the refused Java through -j aborts before anything is extracted.
		output = installer.run("", "-t", "dt2", "-b", "64", "-j", System.getProperty("java.home"));
		assertTrue(output, output.contains("But JAVA_HOME must be Java 8 to run dynaTrace!"));
		assertTrue(installer.exitCode != 0);
		assertFalse(installer.file("dt2/dtserver.ini").exists());

		// A fresh runner whose payload lacks dtfrontendserver.ini, so the ini step reports it
		// missing and fails.
		installer = installer("unix", "server", "3264").file("dtserver.ini", ini);
		output = installer.run("", "-t", "dt3", "-b", "32", "-j", java8);
		assertTrue(output, output.contains("Expected file " + installer.file("dt3/dtfrontendserver.ini").getAbsolutePath()
				+ " is missing"));
		assertTrue(installer.exitCode != 0);
	}

	@Test
	public void clientTemplateOnlyGetsItsMemoryRaised() throws Exception {
		InstallerRunner installer = installer("unix", "client", "3264")
				.file("dtclient.ini.template", "-vmargs\n\n-Xmx1024M\n");

		// The client package is started with -b, -t and -j, so no prompt needs an answer.
		String output = installer.run("", "-t", "dt", "-b", "64", "-j", new File("stubs/java8").getAbsolutePath());
		assertTrue(output, output.contains("Installation finished successfully"));
		// Unlike the server ini files, the client template gets no -vm line. Only -Xmx1024M is
		// raised to 1536M, and the blank line stays.
		assertEquals("-vmargs\n\n-Xmx1536M\n", installer.read("dt/dtclient.ini.template"));
	}

	@Test
	public void packedPluginsComeOutAsJars() throws Exception {
		// Builds a real jar with a compiled class from target/classes and a plugin.xml. It then
		// packs it with Pack200 and gzip into a .jar.gz plugin, which the installer must turn back
		// into a jar.
		File plain = temp.newFile("plugin.jar");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(plain))) {
			jar.putNextEntry(new JarEntry("com/dynatrace/installer/Bit.class"));
			jar.write(Files.readAllBytes(new File("target/classes/com/dynatrace/installer/Bit.class").toPath()));
			jar.putNextEntry(new JarEntry("plugin.xml"));
			jar.write("<plugin/>".getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
			Pack200.newPacker().pack(new JarFile(plain), gzip);
		}
		InstallerRunner installer = installer("linux-x86", "server", "64")
				.file("server/plugins/com.dynatrace.plugin.jar.gz", packed.toByteArray());

		String output = installer.run("", "-t", "dt");
		assertTrue(output, output.contains("Installation finished successfully"));
		assertFalse(installer.file("dt/server/plugins/com.dynatrace.plugin.jar.gz").exists());
		try (JarFile jar = new JarFile(installer.file("dt/server/plugins/com.dynatrace.plugin.jar"))) {
			// The class entry must have content after unpacking, and plugin.xml must read back
			// unchanged.
			assertTrue(jar.getEntry("com/dynatrace/installer/Bit.class").getSize() > 0);
			assertEquals("<plugin/>", IOUtils.toString(jar.getInputStream(jar.getEntry("plugin.xml")),
					StandardCharsets.UTF_8));
		}
	}

	@Test
	public void forcedZosConvertsTextFilesAndSkipsTheDiskCheck() throws Exception {
		// The required disk space is far beyond any disk, so success shows that forcing z/OS skips
		// the space check.
		InstallerRunner installer = installer("cross", "agent", "3264")
				.attribute("required-diskspace", "999999999999")
				.file("conf/dtagent.ini", "name=zos\n")
				.file("conf/collector.config.xml", "<config/>")
				.file("lib/libdtagent.so", "binary")
				.file("dtcollector.ini", "plain")
				.file("dtcollector.ibm.ini", "ibm");

		// "9" is not accepted and the prompt asks again. "8" then picks zos, and -b 31 sets the
		// 31-bit mode that only z/OS allows.
		String output = installer.run("9\n8\n", "-f", "-t", "dt", "-b", "31");
		assertTrue(output, output.contains("[1] aix"));
		assertTrue(output, output.contains("[8] zos"));
		assertTrue(output, output.contains("Enter the number in front of the platform:"));
		assertTrue(output, output.contains("Installation finished successfully"));
		// Only the ini file is converted to EBCDIC. The XML config and the library keep their
		// bytes, and of the two collector inis only the IBM one stays.
		assertArrayEquals("name=zos\n".getBytes("IBM1047"), Files.readAllBytes(installer.file("dt/conf/dtagent.ini").toPath()));
		assertEquals("<config/>", installer.read("dt/conf/collector.config.xml"));
		assertEquals("binary", installer.read("dt/lib/libdtagent.so"));
		assertFalse(installer.file("dt/dtcollector.ini").exists());
		assertTrue(installer.file("dt/dtcollector.ibm.ini").exists());
	}

	@Test
	public void folderPermissionsComeFromTheUserOrFromSystemProperties() throws Exception {
		InstallerRunner installer = installer("linux-x86", "server", "64").file("migration/readme", "")
				.file("log/server.log", "");

		// -p makes the installer ask for a mask per folder. "999" is refused, and "750" is entered
		// but not confirmed with "N". "751" is confirmed with "Y" for migration, and "700" with
		// "Y" for log.
		String output = installer.run("999\n750\nN\n751\nY\n700\nY\n", "-t", "dt", "-p");
		assertTrue(output, output.contains("The entered bitmask (999)  is invalid"));
		assertTrue(output, output.contains("(default 777) :"));
		assertEquals("rwxr-x--x", permissions(installer.file("dt/migration")));
		assertEquals("rwx------", permissions(installer.file("dt/log")));

		// Masks can also come from permissions.dthome.<folder> properties on the JVM. The value
		// 7777 is not three digits, so migration falls back to 777 while log gets 700.
		installer.jvmOption("-Dpermissions.dthome.log=700").jvmOption("-Dpermissions.dthome.migration=7777");
		output = installer.run("", "-t", "dt2");
		assertTrue(output, output.contains("The value 7777 for System Property permissions.dthome.migration is not a valid"
				+ " 3-digit bitmask. Using 777 instead."));
		assertEquals("rwxrwxrwx", permissions(installer.file("dt2/migration")));
		assertEquals("rwx------", permissions(installer.file("dt2/log")));
	}

	@Test
	public void easyTravelExecutablesBecomeExecutable() throws Exception {
		// The expected results show that only CPULoad and mysqld become executable, while my.cnf
		// in the same bin folder does not.
		InstallerRunner installer = installer("linux-x86", "easytravel", "64")
				.file("CPULoad", "")
				.file("mysql/Linux_x64/bin/mysqld", "")
				.file("mysql/Linux_x64/bin/my.cnf", "");

		String output = installer.run("", "-t", "dt");
		assertTrue(output, output.contains("Installation finished successfully"));
		assertTrue(installer.file("dt/CPULoad").canExecute());
		assertTrue(installer.file("dt/mysql/Linux_x64/bin/mysqld").canExecute());
		assertFalse(installer.file("dt/mysql/Linux_x64/bin/my.cnf").canExecute());
	}

	@Test
	public void collectorPackageKeepsOnlyTheEntriesOfItsTypeAndPlatform() throws Exception {
		InstallerRunner installer = installer("linux-x86", "collector", "3264")
				.file("init.d/dynaTraceCollector", "")
				.file("init.d/dynaTraceServer", "")
				.file("init.d/dynaTraceHostagent", "")
				.file("dtcollector.ibm.ini", "")
				.file("dtcollector.ini", "-Xms1024M\n-Xmx1024M\n");

		// For a 64-bit collector on Linux, only the collector's init script stays and the IBM ini
		// is removed. The 1024M heap sizes become 2G, with -XX:+UseCompressedOops appended.
		String output = installer.run("", "-t", "dt", "-b", "64");
		assertTrue(output, output.contains("Installation finished successfully"));
		assertEquals("[dynaTraceCollector]", sortedNames(installer.file("dt/init.d")));
		assertEquals("[dtcollector.ini, init.d]", sortedNames(installer.file("dt")));
		assertEquals("-Xms2G\n-Xmx2G\n-XX:+UseCompressedOops\n", installer.read("dt/dtcollector.ini"));
	}

	/**
	 * Sorting makes the result independent of the order in which list returns names.
	 */
	private static String sortedNames(File folder) {
		String[] names = folder.list();
		Arrays.sort(names);
		return Arrays.toString(names);
	}
}
