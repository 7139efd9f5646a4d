/*
 * Checks in this JVM the rules the installer applies: shortening extracted entry names, moving
 * files into place, reading prompt answers, checking bitness, rewriting ini files and detecting
 * the local platform. The tests write the static fields AbstractInstaller.localOsArch, bit and
 * javaHome before creating an Installer, so the values stay set for later tests in the same JVM.
 * The platform test changes os.name and os.arch and restores them when it ends.
 */
package com.dynatrace.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dynatrace.util.FileUtils;
import com.dynatrace.util.StringUtils;

/**
 * The rules the installer rests on, run in this JVM: display names,
 * prompts, bitness, ini files and the local platform.
 */
public class InstallerRulesTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Feeds the given lines to a prompt as if typed. At the end of the text, readLine returns
	 * null.
	 */
	private static BufferedReader input(String lines) {
		return new BufferedReader(new StringReader(lines));
	}

	@Test
	public void extractedEntriesAreShownUnderTheirInstalledNames() {
		// These statics are set before the Installer is constructed. The new Installer then
		// shortens names for the 64-bit Linux platform.
		AbstractInstaller.localOsArch = OsArch.LINUX;
		AbstractInstaller.bit = Bit.Bit64;
		Installer installer = new Installer();
		// The platform folder is stripped. For adk and agent, "linux-x86-64/agent/" collapses so
		// the library sits directly under adk/lib64 or agent/lib64.
		assertEquals("dtserver", installer.getModifiedString("launchers/linux-x86-64/dtserver"));
		assertEquals("adk/lib64/libdtadk.so", installer.getModifiedString("adk/linux-x86-64/agent/lib64/libdtadk.so"));
		assertEquals("agent/lib64/libdtagent.so", installer.getModifiedString("agent/linux-x86-64/agent/lib64/libdtagent.so"));
		assertEquals("adk/", installer.getModifiedString("adk/"));
		assertEquals("server/lib/server.jar", installer.getModifiedString("server/lib/server.jar"));
		// Entries that are only platform or launcher folders map to null, so they are left out of
		// the shown names.
		assertNull(installer.getModifiedString("launchers/linux-x86-64/"));
		assertNull(installer.getModifiedString("launchers/"));

		// With BitCross, both the 32-bit and the 64-bit Linux folders are shortened.
		AbstractInstaller.bit = Bit.BitCross;
		installer = new Installer();
		assertEquals("dtserver", installer.getModifiedString("launchers/linux-x86-32/dtserver"));
		assertEquals("agent/lib64/libdtagent.so", installer.getModifiedString("agent/linux-x86-64/agent/lib64/libdtagent.so"));

		// an occurrence that directly follows another is replaced too
		assertEquals("dtserver", StringUtils.modifiedExtractionMessage("launchers/launchers/dtserver", "launchers/", ""));
	}

	@Test
	public void aFileThatCannotBeMovedIntoPlaceIsKept() throws Exception {
		File root = temp.newFolder();
		new File(root, "launchers").mkdir();
		Files.write(new File(root, "launchers/server").toPath(), "launcher".getBytes(StandardCharsets.UTF_8));
		new File(root, "server/lib").mkdirs();
		new File(root, "server/lib/server.jar").createNewFile();

		// Moving launchers/server up to the root would collide with the existing server folder, so
		// the launcher stays where it was and the folder keeps its content.
		FileUtils.moveFileToDir(root, "launchers", "");
		assertEquals("launcher", new String(Files.readAllBytes(new File(root, "launchers/server").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(root, "server/lib/server.jar").exists());
	}

	@Test
	public void promptsAskAgainUntilTheAnswerIsValid() throws Exception {
		// On Linux, "abc" is not a number, and 33 and 31 are not valid, so 32 is taken. On z/OS,
		// 32 is asked again, and 31 yields Bit.Bit32.
		assertSame(Bit.Bit32, InstallerHelperClass.getBitToInstall(OsArch.LINUX, input("abc\n33\n31\n32\n")));
		assertSame(Bit.Bit32, InstallerHelperClass.getBitToInstall(OsArch.ZOS, input("32\n31\n")));
		assertSame(Bit.Bit64, InstallerHelperClass.getBitToInstall(OsArch.ZOS, input("64\n")));
		// Running out of input while an answer is still invalid throws instead of asking forever.
		try {
			InstallerHelperClass.getBitToInstall(OsArch.LINUX, input("33\n"));
			fail("end of input must stop the bitness prompt");
		} catch (UnsupportedOperationException expected) {
		}

		// An invalid answer is asked again, and "Y" returns normally. "n" or the end of input
		// throws UnsupportedOperationException.
		InstallerHelperClass.yesNo(input("maybe\nY\n"));
		String[] refusals = { "x\nn\n", "" };
		for (int i = 0; i < refusals.length; i++) {
			try {
				InstallerHelperClass.yesNo(input(refusals[i]));
				fail("'" + refusals[i] + "' must not go on");
			} catch (UnsupportedOperationException expected) {
			}
		}
		// After "yes" then "Y" the result is the lowercase "y".
		assertEquals("y", new Installer().readYesOrNo(input("yes\nY\n")));

		Package unixAgent = new Package(InstallerType.AGENT, Bit.BitCross, OsArch.UNIX);
		// "0" and "9" are outside the unix agent's list and "nine" is not a number. Entry 3 is
		// linux.
		assertSame(OsArch.LINUX, InstallerHelperClass.determinePlatformToForce(unixAgent, input("0\nnine\n9\n3\n")));
		Package linuxServer = new Package(InstallerType.SERVER, Bit.Bit64, OsArch.LINUX);
		// A Linux package gives its own platform without reading any input.
		assertSame(OsArch.LINUX, InstallerHelperClass.determinePlatformToForce(linuxServer, input("")));
		try {
			// A unix client package has no platform list, so forcing throws even with an answer at
			// hand.
			InstallerHelperClass.determinePlatformToForce(new Package(InstallerType.CLIENT, Bit.Bit64, OsArch.UNIX),
					input("1\n"));
			fail("a unix client package lists no platforms to force");
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void bitnessArgumentIsCheckedAgainstThePlatform() {
		// Linux accepts 32 and 64 but not 31, while z/OS accepts 31 and 64 but not 32.
		assertTrue(InstallerHelperClass.isBitValid(OsArch.LINUX, 32));
		assertTrue(InstallerHelperClass.isBitValid(OsArch.LINUX, 64));
		assertFalse(InstallerHelperClass.isBitValid(OsArch.LINUX, 31));
		assertTrue(InstallerHelperClass.isBitValid(OsArch.ZOS, 31));
		assertTrue(InstallerHelperClass.isBitValid(OsArch.ZOS, 64));
		assertFalse(InstallerHelperClass.isBitValid(OsArch.ZOS, 32));
	}

	/**
	 * Writes one ini file into a fresh folder and runs handleIniFiles with a UNIX package. It then
	 * checks that exactly one file is left and returns its text.
	 */
	private String ini(OsArch local, InstallerType type, Bit bit, String source, String content) throws Exception {
		AbstractInstaller.localOsArch = local;
		AbstractInstaller.bit = bit;
		AbstractInstaller.javaHome = "/java8";
		File extracted = temp.newFolder();
		Files.write(new File(extracted, source).toPath(), content.getBytes(StandardCharsets.UTF_8));
		new Installer().handleIniFiles(extracted, new Package(type, bit, OsArch.UNIX));
		assertEquals(1, extracted.list().length);
		return new String(Files.readAllBytes(new File(extracted, extracted.list()[0]).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void iniFilesFollowThePlatformAndBitnessRules() throws Exception {
		String ini = "-Xms1024M\n-Xmx1024M\n-Dcom.dynatrace.diagnostics.analyzerMeasuresCacheSize=100\n";
		// On AIX the IBM ini keeps its heap and gets -Xcompressedrefs. On 64-bit Solaris the
		// collector's heap becomes 2G with -d64 added. The Linux analysis server keeps 1024M. On
		// 32-bit z/OS the 1280M start heap becomes 900M, the blank line is dropped and the cache
		// setting stays. The 32-bit client template is left unchanged.
		assertEquals("-vm\n/java8/bin/java\n-Xms1024M\n-Xmx1024M\n-Xcompressedrefs\n",
				ini(OsArch.AIX, InstallerType.COLLECTOR, Bit.Bit64, "dtcollector.ibm.ini", ini));
		assertEquals("-vm\n/java8/bin/java\n-Xms2G\n-Xmx2G\n-XX:+UseCompressedOops\n-d64\n",
				ini(OsArch.SOLARIS_SPARC, InstallerType.COLLECTOR, Bit.Bit64, "dtcollector.ini", ini));
		assertEquals("-vm\n/java8/bin/java\n-Xms1024M\n-Xmx1024M\n-XX:+UseCompressedOops\n",
				ini(OsArch.LINUX, InstallerType.ANALYSISSERVER, Bit.Bit64, "dtanalysisserver.ini", ini));
		assertEquals("-vm\n/java8/bin/java\n-Xms900M\n-Dcom.dynatrace.diagnostics.analyzerMeasuresCacheSize=100\n",
				ini(OsArch.ZOS, InstallerType.COLLECTOR, Bit.Bit32, "dtcollector.ibm.ini",
						"-Xms1280M\n\n-Dcom.dynatrace.diagnostics.analyzerMeasuresCacheSize=100\n"));
		assertEquals("-Xmx1024M\n", ini(OsArch.LINUX, InstallerType.CLIENT, Bit.Bit32, "dtclient.ini.template",
				"-Xmx1024M\n"));
	}

	@Test
	public void localPlatformIsTakenFromOsNameAndArch() {
		// The real values are saved so the finally block can put them back for the other tests in
		// this JVM.
		String name = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		String[][] platforms = { { "Linux", "amd64", "linux" }, { "Linux", "s390x", "linux.s390" },
				{ "Linux", "ppc64le", "linux.ppc" }, { "AIX", "ppc64", "aix" }, { "SunOS", "sparcv9", "sunos.sparc" },
				{ "SunOS", "amd64", "sunos.x86" }, { "HP-UX", "IA64N", "hp-ux.ia64" }, { "z/OS", "s390x", "zos" },
				{ "Windows 10", "amd64", "windows" }, { "Mac OS X", "x86_64", "darwin" } };
		try {
			for (int i = 0; i < platforms.length; i++) {
				System.setProperty("os.name", platforms[i][0]);
				System.setProperty("os.arch", platforms[i][1]);
				// Each row holds os.name, os.arch and the expected OsArch string, with os.name as
				// the failure message.
				assertEquals(platforms[i][0], platforms[i][2], OsArch.fromLocalOsPlatform().toString());
			}
			System.setProperty("os.name", "HP-UX");
			System.setProperty("os.arch", "arm");
			try {
				OsArch.fromLocalOsPlatform();
				fail("HP-UX on arm is not supported");
			} catch (UnsupportedOperationException e) {
				// The message ends with the name, version and arch as LocalOs.describe joins them.
				assertEquals("Unsupported OS: HP-UX " + System.getProperty("os.version") + " arm", e.getMessage());
			}
		} finally {
			System.setProperty("os.name", name);
			System.setProperty("os.arch", arch);
		}
	}
}
