/*
 * Runs Installer14, the installer for agent and ADK packages, in a JVM of its own through
 * InstallerRunner. Each test builds a package from manifest attributes and payload files for
 * several platforms. It then runs the installer with standard input answers and -t/-f arguments,
 * and compares the sorted file tree left in the target folder. That tree shows which platform
 * folders survived, how their paths were shortened, and which files became executable.
 */
package com.dynatrace.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What Installer14, the installer of agent and ADK packages, does, each case
 * run in its own JVM as a user starts it.
 */
public class Installer14IT {

	/**
	 * Passed as the Main-Class attribute for agent packages and as the -cp main class for ADK
	 * packages.
	 */
	private static final String INSTALLER14 = "com.dynatrace.installer.Installer14";

	/**
	 * Gives each test a fresh folder, which InstallerRunner uses as the working directory and as
	 * the place for installer.jar, output.txt and the target folder.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Starts through java -jar, with the manifest's Main-Class replaced by Installer14.
	 */
	private InstallerRunner agentPackage() {
		return new InstallerRunner(temp.getRoot(), "unix", "agent", "3264").attribute("Main-Class", INSTALLER14);
	}

	/**
	 * Starts through -cp, so the manifest's Main-Class stays unused. The payload puts Makefiles
	 * for two platforms and both Unix and Windows sample scripts, with the ".installer" suffix,
	 * next to the ADK jar. This lets the tests see which ones the installer picks.
	 */
	private InstallerRunner adkPackage() {
		return new InstallerRunner(temp.getRoot(), "cross", "adk", "3264").classPathMain(INSTALLER14)
				.file("com.dynatrace.adk.jar", "adk jar")
				.file("samples/C/Makefile.linux-x86.installer", "linux")
				.file("samples/C/Makefile.aix-ppc.installer", "aix")
				.file("samples/C/C.sln", "")
				.file("samples/C/build.sh", "")
				.file("samples/Java and JNI/Java/Makefile.installer", "java")
				.file("samples/Java and JNI/Java/run.sh.installer", "run")
				.file("samples/Java and JNI/Java/build.bat.installer", "build")
				.file("samples/Java and JNI/Java/run.bat.installer", "run")
				.file("samples/MultiApp/Java/Makefile.installer", "java")
				.file("samples/MultiApp/Java/run.sh.installer", "run")
				.file("samples/MultiApp/Java/build.bat.installer", "build")
				.file("samples/MultiApp/Java/run.bat.installer", "run")
				.file("samples/MultiApp/DotNet/App.cs", "");
	}

	/** The files under the folder, with the executable ones marked by a '*'. */
	private static List<String> files(File folder) {
		// Sorting makes the toString comparison stable, because listFiles returns names in no
		// guaranteed order.
		List<String> files = new ArrayList<>();
		collect(folder, "", files);
		Collections.sort(files);
		return files;
	}

	private static void collect(File folder, String prefix, List<String> files) {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				collect(file, prefix + file.getName() + "/", files);
			} else {
				// Paths are relative to the listed folder, joined with '/', and a trailing '*'
				// marks a file the current user can execute.
				files.add(prefix + file.getName() + (file.canExecute() ? "*" : ""));
			}
		}
	}

	@Test
	public void unixAgentPackageKeepsOnlyThisPlatformsAgentFolders() throws Exception {
		InstallerRunner installer = agentPackage()
				.file("agent/linux-x86-32/agent/lib/libdtagent.so", "32")
				.file("agent/linux-x86-64/agent/lib64/libdtagent.so", "64")
				.file("agent/linux-x86-64/agent/lib64/dtwsagent", "64")
				.file("agent/aix-ppc-64/agent/lib64/libdtagent.so", "aix")
				.file("agent/downloads/readme.txt", "");

		// The empty input answers no prompt, and -t dt sets the target folder. The expected tree
		// holds for a Linux x86 host: both linux-x86 bitness folders lose their
		// "agent/linux-x86-NN/" prefix, and the aix-ppc-64 folder is dropped.
		String output = installer.run("", "-t", "dt");
		assertTrue(output, output.contains("Installation finished successfully"));
		assertEquals("[agent/downloads/readme.txt, agent/lib/libdtagent.so, agent/lib64/dtwsagent*, agent/lib64/libdtagent.so]",
				files(installer.file("dt")).toString());
		// The 64-bit library ends up under lib64, so the two bitnesses do not overwrite each
		// other.
		assertEquals("64", installer.read("dt/agent/lib64/libdtagent.so"));
	}

	@Test
	public void adkCrossPackageMovesItsLibrariesAndActivatesTheSamples() throws Exception {
		InstallerRunner installer = adkPackage()
				.file("adk/linux-x86-32/agent/lib/libdtadk.so", "32")
				.file("adk/linux-x86-64/agent/lib64/libdtadk.so", "64")
				.file("adk/aix-ppc-32/agent/lib/libdtadk.so", "aix")
				.file("samples/MultiApp/install", "install");

		String output = installer.run("", "-t", "dt");
		assertTrue(output, output.contains("Installation finished successfully"));
		// The Linux Makefile loses its platform and ".installer" parts, and the shell scripts lose
		// ".installer" and become executable. The Windows files (.sln, .bat, .cs) and the AIX
		// Makefile are gone. The ADK jar is placed into both lib and lib64.
		assertEquals("[adk/lib/com.dynatrace.adk.jar, adk/lib/libdtadk.so, adk/lib64/com.dynatrace.adk.jar,"
				+ " adk/lib64/libdtadk.so, samples/C/Makefile, samples/C/build.sh*, samples/Java and JNI/Java/Makefile,"
				+ " samples/Java and JNI/Java/run.sh*, samples/MultiApp/Java/Makefile, samples/MultiApp/Java/run.sh*,"
				+ " samples/MultiApp/install]",
				files(installer.file("dt")).toString());
		assertEquals("linux", installer.read("dt/samples/C/Makefile"));
		assertEquals("adk jar", installer.read("dt/adk/lib64/com.dynatrace.adk.jar"));
	}

	@Test
	public void adkPackageForcedToWindowsActivatesTheBatchFiles() throws Exception {
		InstallerRunner installer = adkPackage()
				.file("adk/windows-x86-32/agent/lib/dtadk.dll", "32")
				.file("adk/windows-x86-64/agent/lib64/dtadk.dll", "64")
				.file("adk/linux-x86-32/agent/lib/libdtadk.so", "linux");

		// -f makes the installer list the platforms it can force. The answer "8" picks windows, as
		// the following assertion checks.
		String output = installer.run("8\n", "-f", "-t", "dt");
		assertTrue(output, output.contains("[8] windows"));
		assertTrue(output, output.contains("Installation finished successfully"));
		// Now the Windows side wins: the .bat files lose ".installer", and C.sln and App.cs stay.
		// The shell scripts, Makefiles and Linux library are dropped, and no file is marked
		// executable.
		assertEquals("[adk/lib/com.dynatrace.adk.jar, adk/lib/dtadk.dll, adk/lib64/com.dynatrace.adk.jar,"
				+ " adk/lib64/dtadk.dll, samples/C/C.sln, samples/Java and JNI/Java/build.bat,"
				+ " samples/Java and JNI/Java/run.bat, samples/MultiApp/DotNet/App.cs,"
				+ " samples/MultiApp/Java/build.bat, samples/MultiApp/Java/run.bat]",
				files(installer.file("dt")).toString());
	}

	@Test
	public void adkPackageWithoutItsJarAborts() throws Exception {
		// Built without adkPackage(), so the payload lacks com.dynatrace.adk.jar and the installer
		// cannot move it into the lib folders.
		InstallerRunner installer = new InstallerRunner(temp.getRoot(), "cross", "adk", "3264")
				.classPathMain(INSTALLER14)
				.file("adk/linux-x86-32/agent/lib/libdtadk.so", "32")
				.file("adk/linux-x86-64/agent/lib64/libdtadk.so", "64");

		String output = installer.run("", "-t", "dt");
		// The path in the message is the jar's expected place directly under the target folder.
		assertTrue(output, output.contains("Aborting installer...\nUnable to move file "
				+ installer.file("dt/com.dynatrace.adk.jar").getAbsolutePath()));
		assertTrue(installer.exitCode != 0);
		assertFalse(output, output.contains("Installation finished successfully"));
	}

	@Test
	public void agentForcedToZosGetsExecutableLibrariesAndEbcdicText() throws Exception {
		InstallerRunner installer = agentPackage()
				.file("agent/zos-s390-64/agent/lib64/libdtagent.so", "so")
				.file("agent/zos-s390-64/agent/lib64/libdtagent.a", "a")
				.file("agent/zos-s390-64/agent/lib64/notes.txt", "notes")
				.file("agent/zos-s390-64/agent/conf/dtagent.ini", "name=zos\n")
				.file("agent/linux-x86-64/agent/lib64/libdtagent.so", "linux");

		// In the agent package's platform list, entry 8 is zos, while in the ADK list above it was
		// windows.
		String output = installer.run("8\n", "-f", "-t", "dt");
		assertTrue(output, output.contains("[8] zos"));
		assertTrue(output, output.contains("Installation finished successfully"));
		// On z/OS the .so and .a libraries become executable, while notes.txt does not. The Linux
		// folder is dropped.
		assertEquals("[agent/conf/dtagent.ini, agent/lib64/libdtagent.a*, agent/lib64/libdtagent.so*, agent/lib64/notes.txt]",
				files(installer.file("dt")).toString());
		// The ini text is converted to the IBM1047 EBCDIC charset, while the library bytes stay as
		// they were written.
		assertArrayEquals("name=zos\n".getBytes("IBM1047"),
				Files.readAllBytes(installer.file("dt/agent/conf/dtagent.ini").toPath()));
		assertEquals("so", installer.read("dt/agent/lib64/libdtagent.so"));
	}
}
