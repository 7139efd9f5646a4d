package com.dynatrace.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of Installer (A1-A9), each run as a user runs it: java -jar on an
 * installer jar, with the answers on standard input.
 */
public class InstallerIT {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private InstallerRunner installer(String osarch, String installertype, String bit) {
		return new InstallerRunner(temp.getRoot(), osarch, installertype, bit);
	}

	private static String permissions(File file) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
	}

	@Test
	public void platformPackageInstallsTheChosenBitnessIntoTheChosenFolder() throws Exception {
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

		String output = installer.run("32\nN\nmine\nY\n");

		assertTrue(output, output.contains("Enter 32 or 64:"));
		assertTrue(output, output.contains("dynatrace-7.0.1. Do you want to install to this directory? (Y/N)"));
		assertTrue(output, output.contains("Installation finished successfully"));
		assertFalse(installer.file("dynatrace-7.0.1").exists());
		assertEquals("32", installer.read("mine/dtserver"));
		assertEquals("32", installer.read("mine/jre/bin/java"));
		assertEquals("32", installer.read("mine/server/selfmonitoring/dtselfmon"));
		assertTrue(installer.file("mine/server/selfmonitoring/agent/lib/libdtagent.so").exists());
		assertEquals("32", installer.read("mine/server/lib/libdthelper.so"));
		assertEquals("DT_HOME=" + installer.file("mine").getAbsolutePath() + "\n",
				installer.read("mine/init.d/dynaTraceServer"));
		assertTrue(installer.file("mine/init.d/dynaTraceServer").canExecute());
		assertTrue(installer.file("mine/dtserver").canExecute());
		assertTrue(installer.file("mine/jre/bin/java").canExecute());
		assertEquals("rwxrwxrwx", permissions(installer.file("mine/log")));
		assertEquals("[dtserver, init.d, jre, log, server]", sortedNames(installer.file("mine")));
	}

	private static String sortedNames(File folder) {
		String[] names = folder.list();
		java.util.Arrays.sort(names);
		return java.util.Arrays.toString(names);
	}
}
