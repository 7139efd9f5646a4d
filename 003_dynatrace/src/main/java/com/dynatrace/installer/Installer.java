/*
 * Extends the base installer with the steps this product's archive needs. It checks the running VM
 * and free disk space, rebuilds gzip-compressed Pack200 entries into jars, and passes every other
 * entry to the base handling. It marks scripts and launchers executable and moves launchers,
 * helper agents, JRE and self-monitoring files for the local OS and bitness into place. It settles
 * a Java home by search or by prompt. The fields javaHome, localOsArch and bit then shape the
 * rewritten ini files, so the -vm entry appears only if javaHome is set by the time handleIniFiles
 * runs.
 */
package com.dynatrace.installer;

import com.dynatrace.util.FileUtils;
import com.dynatrace.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileSystemUtils;

public class Installer extends AbstractInstaller {
	
	/**
	 * Builds an installer that logs to System.out and hands the command-line arguments to the
	 * inherited mainInstaller.
	 */
	public static void main(String[] args) {
		Installer installer = new Installer();
		installer.mainInstaller(args);
	}

	/**
	 * Constructs a new Installer
	 */
	public Installer() {
		super();
	}
	
	/**
	 * Constructs a new Installer which logs to the given System.out like stream instead to System.out
	 */
	public Installer(PrintStream out) {
		super(out);
	}

	/**
	 * Only version strings starting with 1.4 or 1.5 are rejected, with a message on standard error
	 * and exit code -1; "1.6.0_45" or "1.8.0" pass.
	 */
	protected void checkVersion() {
		
		//assume that the current VM used to run this installer is compatible
		if (vmVersion.startsWith("1.4")) {
			System.err.println("This installer does not support Java 1.4. Please use Java 1.6 or higher.");
			System.exit(-1);
		} else if (vmVersion.startsWith("1.5")) {
			System.err.println("This installer does not support Java 1.5. Please use Java 1.6 or higher.");
			System.exit(-1);
		}

	}

	/**
	 * The required amount is compared with the free space in kilobytes at the extraction path,
	 * e.g. 500000 required and 400000 free aborts. A requirement of 0 is treated as a damaged
	 * manifest, not as "no requirement".
	 */
	protected void checkDiskspace(File extracted, long diskspace) {
		if (diskspace != 0) {
			long sizeKb = 0;
			try {
				sizeKb = FileSystemUtils.freeSpaceKb(extracted.getAbsolutePath());
			} catch (IOException e) {
				abortInstallationWithoutStackTrace("Could not determine free disk space.", e);
			}
			if(sizeKb < diskspace) {
				abortInstallationWithoutStackTrace("Not enough free disk space available.", null);
			}
		} else {
			abortInstallationWithoutStackTrace("Manifest of installer seems to be corrupt.", null);
		}
	}
	
	/**
	 * Decide wheter we treat this as a unpackable file or not.
	 */
	protected boolean isPacked(JarEntry entry) {
		// An entry counts as packed only if its name ends in .gz and starts with one of these
		// prefixes: "lib/swt.jar.gz" matches, while "lib/other.jar.gz" goes through the base
		// handling unchanged.
		return entry.getName().endsWith(".gz") && (entry.getName().startsWith("server/plugins/") ||
				entry.getName().startsWith("client/plugins/") ||
				entry.getName().startsWith("collector/plugins/") ||
				
				entry.getName().startsWith("jre/lib/") ||
				entry.getName().startsWith("jre.linux.x86/jre/lib/") ||
				entry.getName().startsWith("jre.linux.x64/jre/lib/") ||
				
				entry.getName().startsWith("demoapps/gospace/jboss/lib/") ||
				entry.getName().startsWith("demoapps/gospace/jboss/server/backend/lib/") ||
				entry.getName().startsWith("demoapps/gospace/jboss/server/frontend/lib/") ||
				
				entry.getName().startsWith("lib/hibernate3.jar") ||
				entry.getName().startsWith("lib/httpcore-4.0.jar") ||
				entry.getName().startsWith("lib/swt.jar") ||

				entry.getName().startsWith("plugins-backend/") ||
				entry.getName().startsWith("plugins-frontend/") ||
				entry.getName().startsWith("plugins-shared/") ||
				entry.getName().startsWith("com.dynatrace.easytravel.") ||
				
				entry.getName().startsWith("uemload.jar")
				);
	}

	/**
	 * Unpacks packed entries, all other entries get the default handling
	 */
	protected void handleEntry(JarEntry entry, File extracted, InputStream is) {
		// Packed entries are rebuilt as jars here instead of being copied byte for byte by the
		// base class.
		if (isPacked(entry)) {
			unpackEntry(extracted, entry, is);
		} else {
			super.handleEntry(entry, extracted, is);
		}
	}

	private void unpackEntry(File extracted, JarEntry entry, InputStream is) {
		Pack200.Unpacker unpacker = Pack200.newUnpacker();
		// Cuts the name at the last ".gz", so "lib/swt.jar.gz" is written as "lib/swt.jar" under
		// the extraction directory.
		String targetName = entry.getName().substring(0, entry.getName().lastIndexOf(".gz"));
		FileOutputStream fos = null;
		JarOutputStream jos = null;
		InputStream inGzipStream = null;
		try {
			fos = new FileOutputStream(new File(extracted, targetName));
			jos = new JarOutputStream(fos);

			// The entry is a gzip-wrapped Pack200 stream: the gzip layer is removed first, then
			// the unpacker writes the rebuilt jar into the JarOutputStream.
			inGzipStream = new GZIPInputStream(is);
			
			unpacker.unpack(inGzipStream, jos);
		} catch (Throwable t) {
			// Catching Throwable means errors thrown by the unpacker are reported as well, naming
			// the archive and the entry path.
			abortInstallationWithoutStackTrace("Could not unpack '" + extracted.getName() + "/" + entry.getName() + "'.", t);
		} finally {
			// Streams are closed innermost first, the gzip stream, then the jar stream, which
			// finishes the jar before the file stream. Each close has its own try so that one
			// failure does not skip the rest.
			try {
				if (inGzipStream != null) {
					inGzipStream.close();
				}
			} catch (IOException e) {
				// empty block
			}
			try {
				if (jos != null) {
					jos.close();
				}
			} catch (IOException e) {
				// empty block
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				// empty block
			}
		}
	}

	/**
	 * "dtserver" is a launcher; "dtserver.ini" is not, because of the dot.
	 */
	boolean isLauncher(File f) {
		return f.getName().startsWith("dt") && !f.getName().contains(".");
	}
	
	/**
	 * Case-insensitive substring match, so any capitalisation of the name qualifies.
	 */
	boolean isCustomExecutable(File f) {
		return f.getName().toLowerCase().contains("creditcardauthorization");
	}
	
	/**
	 * Scans three directories, none recursively. At the top level it takes .sh files, launchers
	 * and the custom executable; in jre/bin it takes every dot-free file; in server/selfmonitoring
	 * it takes launchers only.
	 */
	protected void handleExecutableFiles(File extracted) {
		File[] files = extracted.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (!file.isDirectory() &&
			    (file.getName().endsWith(".sh") ||
			     isLauncher(file) ||
			     isCustomExecutable(file))) {
				makeExecutable(file);
			}
		}
		
		File javaDir = new File(extracted, "jre/bin");
		// jre/bin and the self-monitoring directory are optional, so each is checked for existence
		// before it is listed.
		if (javaDir.exists()) {
			files = javaDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (!file.isDirectory() && !file.getName().contains(".")) {
					makeExecutable(file);
				}
			}
		}
	
		//selfmon launcher
		File selfMonDirServer = new File(extracted, "server/selfmonitoring");
		if (selfMonDirServer.exists()) {
			files = selfMonDirServer.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (!file.isDirectory() && isLauncher(file)) {
					makeExecutable(file);
				}
			}
		}
	}
	
	/**
	 * Moves each file from launchers/<localOsArch> to the extraction root. Rename results are not
	 * checked, and the two directory deletes only succeed if the directories are empty by then.
	 */
	protected void handleLauncher(File extracted) {
		File launchersRootDir = new File(extracted, "launchers/");
		File launchersDir = new File(launchersRootDir, localOsArch.toString());
		File[] files = launchersDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File sourceFile = files[i];
			File destFile = new File(extracted, sourceFile.getName());
			sourceFile.getAbsoluteFile().renameTo(destFile);
		}
		launchersDir.delete();
		launchersRootDir.delete();
	}
	
	protected void handleNewLaunchers(File extracted) {
		// Finds the launcher folder from the OS prefix and the bit value, e.g.
		// "launchers/<prefix>-64", and moves its contents to the root; the empty target string
		// stands for the root.
		FileUtils.moveFileToDir(extracted, "launchers/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + bit.getBit(), "");
	}
	
	/**
	 * Same pattern as handleLauncher, except that the files from dtserverhelperagent/<localOsArch>
	 * land in server/lib.
	 */
	protected void handleServerHelperAgent(File extracted) {
		File launchersRootDir = new File(extracted, "dtserverhelperagent/");
		File launchersDir = new File(launchersRootDir, localOsArch.toString());
		File[] files = launchersDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File sourceFile = files[i];
			File destFile = new File(extracted, "server/lib/" + sourceFile.getName());
			sourceFile.getAbsoluteFile().renameTo(destFile);
		}
		launchersDir.delete();
		launchersRootDir.delete();
	}
	
	protected void handleNewServerHelperAgent(File extracted) {
		FileUtils.moveFileToDir(extracted, "dtserverhelperagent/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + bit.getBit(), "server/lib/");
	}	
	
	protected void handleJre(File extracted, String jreDir) {
		FileUtils.moveFileToDir(extracted, jreDir, "");
	}
	
	/**
	 * The folder suffix decides what happens. An x86 folder is moved only on LINUX, and an x64
	 * folder only on LINUX or MAC. The agent library subfolder goes first into its own target,
	 * then the rest into server/selfmonitoring/. On any other OS nothing moves.
	 */
	protected void handleSelfmonitoring(File extracted, String selfmonDir) {
		if (selfmonDir.endsWith("x86")) {
			if (localOsArch == OsArch.LINUX) {
				FileUtils.moveFileToDir(extracted, selfmonDir + "/agent/lib/", "server/selfmonitoring/agent/lib/");
				FileUtils.moveFileToDir(extracted, selfmonDir, "server/selfmonitoring/");
			}
		} else if (selfmonDir.endsWith("x64")) {
			if (localOsArch == OsArch.LINUX || localOsArch == OsArch.MAC) {
				FileUtils.moveFileToDir(extracted, selfmonDir + "/agent/lib64/", "server/selfmonitoring/agent/lib64/");
				FileUtils.moveFileToDir(extracted, selfmonDir, "server/selfmonitoring/");
			}
		} else {
			System.out.println("Invalid selfmonitoring directory detected!");
		}
	}
	
	/**
	 * Nothing to do for ADK libraries or samples in this installer.
	 */
	protected void handleAdkLibs(File extracted) throws UnsupportedOperationException {
		// do nothing
	}	
	
	protected void handleSamples(File extracted) {
		// do nothing
	}
	
	/**
	 * If the search does not settle a Java home, the prompt repeats until a path is accepted. When
	 * input ends, askForJavaHome throws, and that is the only other way out of the loop.
	 */
	protected void determineJavaHome(BufferedReader br, boolean assumeYes) throws IOException {
		boolean isAccepted = false;
		if (!searchForJavaHome(br, assumeYes)) {
			while (!isAccepted) {
				isAccepted = askForJavaHome(br);
			}
		}
	}

	/**
	 * "1.8.0_201" gives "1.8", which is 1.8 and passes; "11.0.2" gives "11.", which is 11.0 and
	 * passes. Below 1.6, or with no version property, the result is null.
	 */
	private String getCurrentJavaHome() {
		String javaVersion = System.getProperty("java.version");
		String currentJavaHome = null;
			
		if (javaVersion != null && !"".equals(javaVersion) && Double.valueOf(javaVersion.substring(0, Math.min(3, javaVersion.length()))) >= 1.6) {
			currentJavaHome = System.getProperty("java.home");
		}
		return currentJavaHome;
	}
	
	/**
	 * Returns true when no prompt is needed. A preset javaHome must pass the version check, or the
	 * installation aborts. Otherwise the running VM's home is stored in javaHome even if the user
	 * then declines; askForJavaHome replaces it only once a valid directory is entered.
	 */
	private boolean searchForJavaHome(BufferedReader br, boolean assumeYes)
			throws IOException {
		// check if javaHome was set via initial parameter
		if (javaHome != null) {
			if (!checkJavaHomeVersion(javaHome)) {
				abortInstallationWithoutStackTrace("", null);
			}
			System.out.println("Using " + javaHome + " as JVM");
			return true;
		} else {
			javaHome = getCurrentJavaHome();

			if (javaHome != null && !"".equals(javaHome)) {
				System.out.println("Installer found JAVA_HOME " + javaHome + ".");
				if (checkJavaHomeVersion(javaHome)) {
					if (assumeYes) {
						return true;
					} else {
						System.out.println("Do you want to use this Java installation? (Y/N)");
						// Only an answer equal to "y", ignoring case, counts as yes.
						return "y".equalsIgnoreCase(readYesOrNo(br));
					}
				} else {
					return false;
				}					
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Runs <javaHome>/bin/java -version and reads the first line of standard error. 'java version
	 * "1.8.0_151"' passes through "1.8.". 'openjdk version "11.0.2"' passes through the regex, a
	 * quoted 11 followed by a dot. 'java version "1.6.0_45"' fails. SKIP_JAVA_VERSION_CHECK
	 * bypasses all of this.
	 */
	protected boolean checkJavaHomeVersion(String javaHome) {
		if (SKIP_JAVA_VERSION_CHECK) {
			return true;
		}
		
		// do the version check
		Process p = null;
		BufferedReader stdError = null;
		String javaversion = "";
		try {
			p = Runtime.getRuntime().exec(new String[] { javaHome + "/bin/java", "-version" });
			stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			javaversion = stdError.readLine();
			if (javaversion.contains("1.7.") || javaversion.contains("1.8.") || javaversion.matches(".*\"(9|[1-9][0-9])\\D.*")) {
				return true;
			} else {
				System.err.println("'" + javaversion + "' found. But JAVA_HOME must be at least Java 7 to run dynaTrace!");
				return false;
			}
			
		} catch (IOException e) {
			System.out.println("Version check failed for unknown reason: " + javaHome + "/bin/java -version");
			return false;
		} finally {
			try {
				if (stdError != null) {
					stdError.close();
				}
			} catch (IOException e1) {
				// ignore
			}
			// The child process is destroyed on every path, whether the check succeeded or failed.
			if (p != null) {
				p.destroy();
			}
		}
	}

	private boolean askForJavaHome(BufferedReader br) throws IOException {
		String javaString = "";
		// The prompt asks for a 64-bit Java when bit is Bit64.
		if (bit.equals(Bit.Bit64)) {
			javaString = "64-bit java";
		} else {
			javaString = "java";
		}
		System.out.println("Please specify the JAVA_HOME directory of the " + javaString + " installation you want to run dynaTrace " + "with. Please note that at least Java 7 is required:");

		// maybe java home not set here: ask user which java home to use
		String readJavaHome = null;
		// Blank lines are read again; the end of input ends the prompt loop with an exception.
		do {
			readJavaHome = br.readLine();
			if (readJavaHome == null) {
				throw new UnsupportedOperationException("Input was null. Are you using an invalid script to install?");
			}
		} while (readJavaHome.trim().length() == 0);
		readJavaHome = readJavaHome.trim();

		File file = new File(readJavaHome);
		// A missing path or a file that is not a directory returns false, so determineJavaHome
		// asks again. An accepted path is stored in absolute form before the version check and the
		// confirmation.
		if (!file.exists() || !file.isDirectory()) {
			if (!file.exists()) {
				System.out.println("The given JAVA_HOME directory " + readJavaHome + "  does not exist.");
			} else if (!file.isDirectory()) {
				System.out.println("The given JAVA_HOME directory " + readJavaHome + " is no directory. ");
			}

			return false;
		} else {
			javaHome = file.getAbsolutePath();
			
			System.out.println("You have chosen the following Java for running dynaTrace " + javaHome + ".");
			if (checkJavaHomeVersion(javaHome)) {
				System.out.println("Do you want to use this Java installation? (Y/N)");
				return "y".equalsIgnoreCase(readYesOrNo(br));
			} else {
				return false;
			}
		}
	}
	
	protected void handleIniFiles(File extracted, Package currentPackage) {
		// Each component's ini is produced either when the package is that single component's
		// installer, or when it is the matching combined or full package on Darwin. Server and
		// frontend share one condition.
		boolean frontEndInstalled = currentPackage.isServerInstaller() || (currentPackage.isServerOrFullInstaller() && currentPackage.isDarwin());
		if (frontEndInstalled) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("server"), currentPackage);
		}
		if (frontEndInstalled) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("frontendserver"), currentPackage);
		}
		if (currentPackage.isCollectorInstaller() || (currentPackage.isCollectorOrFullInstaller() && currentPackage.isDarwin())) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("collector"), currentPackage);
		}
		if (currentPackage.isAnalysisServer() || (currentPackage.isAnalysisServerOrFullInstaller() && currentPackage.isDarwin())) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("analysisserver"), currentPackage);
		}
		if (currentPackage.isClient() || (currentPackage.isClientOrFullInstaller() && currentPackage.isDarwin())) {
			appendToIniWrapper(extracted, "dtclient.ini.template", currentPackage);
		}
	}
	
	/**
	 * On IBM architectures "collector" becomes "dtcollector.ibm.ini"; otherwise it becomes
	 * "dtcollector.ini".
	 */
	private String generateIniStringForLocalOS(String dtComponent) {
		if (localOsArch.isIBM()) {
			dtComponent += ".ibm";
		}
		return "dt" + dtComponent + ".ini";
	}
	
	private void appendToIniWrapper(File extracted, String sourceFileName, Package currentPackage) {
		//ini files have an optional ".ibm" suffix
		String toFileName = StringUtils.replaceAll(sourceFileName, ".ibm", "");
		File source = new File(extracted, sourceFileName);
		if (!source.exists()) {
			abortInstallationWithoutStackTrace("Expected file " + source.getAbsolutePath() + " is missing, please contact your support team.", null);
		}
		File tmp = new File(extracted, toFileName + ".tmp");
		
		if (!source.getName().contains("dtclient.ini.template")) {
			appendToIni(source, tmp, currentPackage);
		} else {
			updateIniMemorySettings(source, tmp, currentPackage);
		}
		source.delete();
		File to = new File(extracted, toFileName);
		tmp.renameTo(to);
	}	

	/**
	 * Copies the template line by line with "\n" endings. Only for a 64-bit client is a line
	 * containing -Xmx768M changed, to 1536M. Blank lines are kept here, unlike in appendToIni.
	 */
	private void updateIniMemorySettings(File from, File to, Package currentPackage) {
		Reader input = null;
		BufferedReader br = null;
		Writer output = null;
		boolean is64BitClient = bit != null && bit.equals(Bit.Bit64);
		
		try {
			input = new InputStreamReader(new FileInputStream(from));
			br = new BufferedReader(input);			
			output = new OutputStreamWriter(new FileOutputStream(to));
			
			String line;
			while ((line = br.readLine()) != null) {
				if(is64BitClient){
					if (line.indexOf("-Xmx768M") > -1) {
						// update Xmx from 768 to 1536M in case of 64 bit
						line = StringUtils.replaceAll(line, "768M", "1536M");
					}	
				}
				output.write(line + "\n");
			}
			output.flush();
		} catch (IOException e) {
			abortInstallationWithoutStackTrace("Failed to stream '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "': " + e, null);
		} finally {
			if (input != null) {
				try {
					input.close();
					br.close();
				} catch (IOException e) {
					// ignore;
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// ignore
				}
			}			
		}
	}

	private void appendToIni(File from, File to, Package currentPackage) {
		Reader input = null;
		BufferedReader br = null;
		Writer output = null;
		
		try {
			input = new InputStreamReader(new FileInputStream(from));
			br = new BufferedReader(input);			
			output = new OutputStreamWriter(new FileOutputStream(to));

			
			// Compressed oops apply to 64-bit builds when the package is a Unix installer on
			// Solaris or Linux, or when it is a Linux package. Heap doubling applies further only
			// to collector or full packages.
			boolean useCompressedOops = bit != null && bit.equals(Bit.Bit64) 
					&& (currentPackage.isUnixInstaller() && (localOsArch == OsArch.SOLARIS_SPARC || localOsArch == OsArch.SOLARIS_X86 || localOsArch == OsArch.LINUX) || currentPackage.isLinux());
			boolean needToChangeXmxAndXms = useCompressedOops && currentPackage.isCollectorOrFullInstaller();

			// The -vm line and the Java path are written ahead of all template lines.
			if (javaHome != null) {
				output.write("-vm\n");
				output.write(javaHome + "/bin/java" + "\n");
			}
			
			String line;
			while ((line = br.readLine()) != null) {
				if (needToChangeXmxAndXms) {
					// -Xmx1024M becomes -Xmx2G, and -Xms1024M becomes -Xms2G.
					if (line.indexOf("-Xmx1024M") > -1 || line.indexOf("-Xms1024M") > -1) {
						// change Xmx and Xms from 1024M to 2G
						line = StringUtils.replaceAll(line, "1024M", "2G");
					}
				}	
				
				// A 32-bit collector on z/OS gets 900M in place of 1280M for both heap settings.
				if (currentPackage.isCollectorInstaller() && (bit != null) && bit.equals(Bit.Bit32) && localOsArch == OsArch.ZOS) {
					if (line.indexOf("-Xmx1280M") > -1 || line.indexOf("-Xms1280M") > -1) {
						line = StringUtils.replaceAll(line, "1280M", "900M");
					}
				}
				
				if (!skipLineFromOriginal(line)) {
					output.write(line + "\n");
				}
			}
			
			// JVM flags are appended after the template content. For example, a 64-bit Unix
			// installer on SOLARIS_SPARC gets -XX:+UseCompressedOops and -d64, while IBM
			// architectures on 64-bit Unix get -Xcompressedrefs.
			if (useCompressedOops) {
				output.write("-XX:+UseCompressedOops\n");
			}
			
			if (currentPackage.isUnixInstaller() && bit != null && bit.equals(Bit.Bit64) && localOsArch.isIBM()) {
				output.write("-Xcompressedrefs\n");
			}
			
			if(currentPackage.isUnixInstaller() && bit != null && bit.equals(Bit.Bit64) && (localOsArch == OsArch.SOLARIS_SPARC || localOsArch == OsArch.SOLARIS_X86 || localOsArch == OsArch.HPUX_IA64 || localOsArch == OsArch.HPUX_PARISC)){
				output.write("-d64\n");
			}
            output.flush();
		} catch (IOException e) {
			abortInstallationWithoutStackTrace("Failed to stream '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "': " + e, null);
		} finally {
			if (input != null) {
				try {
					input.close();
					br.close();
				} catch (IOException e) {
					// ignore;
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// ignore
				}
			}			
		}
	}

	/**
	 * Blank or whitespace-only lines are always dropped, and 64-bit builds also drop the analyzer
	 * measures cache size property.
	 */
	private boolean skipLineFromOriginal(String line) {
		
		boolean skip = false;
		if (bit.equals(Bit.Bit64)) {
			if (line.contains("-Dcom.dynatrace.diagnostics.analyzerMeasuresCacheSize")) {
				skip = true;
			}
		}
		
		if ("".equals(line.trim())) {
			skip = true;
		}

		return skip;
	}
	
	/**
	 * Nothing to do for agents in this installer.
	 */
	protected void handleAgents(File extractedDir) {
	}

}
