/*
 * Extends a shared installer base with steps for unpacking the install archive and fitting the
 * extracted tree to the local machine. Each archive entry passes through handleEntry:
 * gzip-compressed Pack200 entries go to unpackEntry, and all others go to the base class. Later
 * hooks rearrange platform-specific directories, mark files executable, settle a Java home and
 * rewrite component ini files. The hooks share inherited state, such as localOsArch, bit and the
 * javaHome field. appendToIni writes a -vm entry only if determineJavaHome (or an explicit
 * setting) has filled javaHome before the ini files are processed.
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
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileSystemUtils;

public class Installer extends AbstractInstaller {

	/**
	 * Builds a default instance and hands the raw arguments to the inherited mainInstaller, which
	 * drives the rest of the run.
	 */
	public static void main(String[] args) {
		Installer installer = new Installer();
		installer.mainInstaller(args);
	}

	public Installer() {
	}
	
	/**
	 * Forwards the given stream to the base constructor; the no-argument constructor leaves the
	 * base default in place.
	 */
	public Installer(PrintStream out) {
		super(out);
	}

	/**
	 * Checks only the prefix of the inherited vmVersion string. For example, "1.7.0_80" matches
	 * "1.7" and the process exits with status -1. "1.8.0_202" matches none of the four prefixes,
	 * and neither does any other string, so those all pass.
	 */
	protected void checkVersion() {
		if (vmVersion.startsWith("1.4")) {
			System.err.println("This installer does not support Java 1.4. Please use Java 1.8 or higher.");
			System.exit(-1);
		} else if (vmVersion.startsWith("1.5")) {
			System.err.println("This installer does not support Java 1.5. Please use Java 1.8 or higher.");
			System.exit(-1);
		} else if (vmVersion.startsWith("1.6")) {
			System.err.println("This installer does not support Java 1.6. Please use Java 1.8 or higher.");
			System.exit(-1);
		} else if (vmVersion.startsWith("1.7")) {
			System.err.println("This installer does not support Java 1.7. Please use Java 1.8 or higher.");
			System.exit(-1);
		}
	}


	/**
	 * diskspace is the required amount in kilobytes and is compared against
	 * FileSystemUtils.freeSpaceKb for the extraction path. With 500000 required and 400000 free,
	 * the install aborts. A zero value means the manifest supplied no figure, and that is reported
	 * as a corrupt manifest rather than skipping the check.
	 */
	protected void checkDiskspace(File extracted, long diskspace) {
		if (diskspace != 0) {
			long sizeKb = 0; 
			try {
				sizeKb = FileSystemUtils.freeSpaceKb(extracted.getAbsolutePath());
			} catch (IOException e1) {
				abortInstallationWithoutStackTrace("Could not determine free disk space.", e1);
			}
			if (sizeKb < diskspace) {
				abortInstallationWithoutStackTrace("Not enough free disk space available.", null);
			}
		} else {
			abortInstallationWithoutStackTrace("Manifest of installer seems to be corrupt.", null);
		}
	}

    /**
     * An entry counts as packed only if its name ends in ".gz" and starts with one of the listed
     * prefixes. For example, "server/plugins/a.jar.gz" qualifies, "server/plugins/readme.txt" does
     * not, and neither does "docs/a.jar.gz". Prefixes such as "lib/swt.jar" match the packed name
     * "lib/swt.jar.gz".
     */
    protected boolean isPacked(JarEntry entry) {
        return entry.getName().endsWith(".gz") && 
        	(entry.getName().startsWith("server/plugins/") || 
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
            entry.getName().startsWith("uemload.jar"));
    }

	protected void handleEntry(JarEntry entry, File extracted, InputStream is) {
        if (isPacked(entry)) {
            unpackEntry(extracted, entry, is);
        } else {
            super.handleEntry(entry, extracted, is);
        }
    }

    /**
     * Streams the entry through GZIPInputStream, then the Pack200 unpacker, then a JarOutputStream
     * over the target file. This rebuilds a plain jar from the packed form.
     */
    private void unpackEntry(File extracted, JarEntry entry, InputStream is) {
        Pack200.Unpacker unpacker = Pack200.newUnpacker();
        // isPacked guarantees the ".gz" suffix, so the cut is always valid. For example,
        // "lib/swt.jar.gz" becomes "lib/swt.jar".
        String targetName = entry.getName().substring(0, entry.getName().lastIndexOf(".gz"));
        FileOutputStream fos = null;
        JarOutputStream jos = null;
        InputStream in = null;
        final PrintStream stdout = System.out;
        try {
            // FileOutputStream does not create parent directories, so the target's folder must
            // already exist under extracted.
            fos = new FileOutputStream(new File(extracted, targetName));
            jos = new JarOutputStream(fos);
            in = new GZIPInputStream(is);
            // the unpacker closes its log stream, which is System.out
            System.setOut(new PrintStream(stdout) { public void close() { flush(); } });
            unpacker.unpack(in, jos);
        } catch (Throwable t) {
            abortInstallationWithoutStackTrace("Could not unpack '" + extracted.getName() + "/" + entry.getName() + "'.",
                t);
        } finally {
            // System.out is restored before anything else, whatever the outcome. The streams then
            // close innermost first; closing jos writes the jar's final directory before fos is
            // closed. Close failures are swallowed.
            System.setOut(stdout);
        	if (in != null) { try { in.close(); } catch (IOException e) {} }
        	if (jos != null) { try { jos.close(); } catch (IOException e) {} }
        	if (fos != null) { try { fos.close(); } catch (IOException e) {} }
        }
    }

	/**
	 * For example, "dtserver" is a launcher, while "dtserver.ini" and "server" are not.
	 */
	boolean isLauncher(File f) {
		return f.getName().startsWith("dt") && !f.getName().contains(".");
	}

	/**
	 * The match is a case-insensitive substring test on the file name.
	 */
	boolean isCustomExecutable(File f) {
		return f.getName().toLowerCase().contains("creditcardauthorization");
	}

	/**
	 * Scans only the direct children of three places: the extraction root (.sh files, launchers
	 * and custom executables), jre/bin (any file without a dot) and server/selfmonitoring
	 * (launchers). It does not recurse into subdirectories.
	 */
	protected void handleExecutableFiles(File extracted) {
		// xxx.sh files
		File[] files = extracted.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (!file.isDirectory() && (file.getName().endsWith(".sh") || isLauncher(file) || isCustomExecutable(file))) {
				makeExecutable(file);
			}
		}
		// JDK is in jre/bin
		File javaDir = new File(extracted, "jre/bin");
		// jre/bin and server/selfmonitoring are optional, so each is listed only if it exists.
		if (javaDir.exists()) {
			files = javaDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (!file.isDirectory() && !file.getName().contains(".") ) {
					makeExecutable(file);
				}
			}
		}
		// launchers in selfmonitoring directory
		File selfMonDirServer = new File(extracted, "server/selfmonitoring");
		if (selfMonDirServer.exists()) {
			files = selfMonDirServer.listFiles();
			// check if file starts with dt
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (!file.isDirectory() && isLauncher(file)) {
					makeExecutable(file);
				}
			}
		}
	}

	/**
	 * Moves every entry of launchers/<localOsArch> up into the extraction root, then deletes the
	 * platform folder and launchers/. File.delete removes a directory only when it is empty, so
	 * launchers/ stays if other platforms' folders remain in it.
	 */
	protected void handleLauncher(File extracted) {
		// the launcher contains for all supported platforms the platform specific executables and configs
		// only those files needed for the current plattform should be left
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
		// The source folder name joins the OsArch prefix and the bit value with "-". The empty
		// target is the same root target that handleJre uses.
		FileUtils.moveFileToDir(extracted, "launchers/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + bit.getBit(), "");
    }

	/**
	 * Works the same way as handleLauncher, but the per-platform files land in server/lib/ instead
	 * of the root.
	 */
	protected void handleServerHelperAgent(File extracted) {
		// the server helper agent contains for all supported platforms the platform specific executables and configs
		// only those files needed for the current plattform should be left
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
	 * Update content is handed to moveFileToDir with server/deployment/ as its target.
	 */
	protected void handleUpdate(File extracted, String updateDir) {
		FileUtils.moveFileToDir(extracted, updateDir, "server/deployment/");
	}
	
	/**
	 * The copy flag picks copyFileToDir or moveFileToDir with the same arguments and prints which
	 * one is used.
	 */
	protected void handleAgentres(File extracted, String agentresSourceDir, String agentresTargetDir, boolean copy) {
		if (copy) {
			System.out.println("copying...");
			FileUtils.copyFileToDir(extracted, agentresSourceDir, agentresTargetDir);
		} else {
			System.out.println("moving...");
			FileUtils.moveFileToDir(extracted, agentresSourceDir, agentresTargetDir);
		}
	}
	
	/**
	 * The directory's suffix decides what happens. x86 content is acted on only on LINUX, and x64
	 * only on LINUX or MAC; any other platform gets no action. For example, "selfmon-x64" on MAC
	 * first sends selfmon-x64/agent/lib64/ to server/selfmonitoring/agent/lib64/, and then sends
	 * the rest of selfmon-x64 to server/selfmonitoring/.
	 */
	protected void handleSelfmonitoring(File extracted, String selfmonDir) {
		// analyze selfmonitoring directory and decide to move it or not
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
			// ommit move or copy
			System.out.println("Invalid selfmonitoring directory detected!");
		}
	}

	/**
	 * Only an x64-suffixed folder is handled, and a per-OS subfolder is chosen. On LINUX, "linux"
	 * is copied into server/selfmonitoring when server/ exists, and also into the collector. On
	 * AIX and the two Solaris platforms, the matching subfolder goes to the collector only. The
	 * whole folder is then deleted for every OS, including those that copied nothing.
	 */
	protected void handleOneAgentSelfmonitoring(File extracted, String selfmonDir) {
	    // for now, we assume, all One Agents are 64 bit.
		if (selfmonDir.endsWith("x64")) {
			if (localOsArch == OsArch.LINUX) {
				File selfmonSourceDir = new File(extracted, selfmonDir + "/linux");
				File serverDir = new File(extracted, "server");
				if (serverDir.exists() && serverDir.isDirectory()) {
					File serverSelfmonDir = new File(extracted, "server/selfmonitoring/");
					System.out.println("Copying selfmonitoring agent into server directory at " + serverSelfmonDir);
					try {
						org.apache.commons.io.FileUtils.copyDirectory(selfmonSourceDir, serverSelfmonDir);
					} catch (IOException e) {
						// A copy failure becomes an UnsupportedOperationException, which leaves
						// the method before the cleanup delete runs.
						throw new UnsupportedOperationException("Error copying selfmonitoring agent", e);
					}
				}
				copySelfMonAgentToCollectorIfNecessary(extracted, selfmonSourceDir);
			} else if (localOsArch == OsArch.AIX) {
				// unpack into collector directory
				File selfmonSourceDir = new File(extracted, selfmonDir + "/aix");
				copySelfMonAgentToCollectorIfNecessary(extracted, selfmonSourceDir);
			} else if (localOsArch == OsArch.SOLARIS_SPARC) {
				// unpack into collector directory
				File selfmonSourceDir = new File(extracted, selfmonDir + "/solaris-sparc");
				copySelfMonAgentToCollectorIfNecessary(extracted, selfmonSourceDir);
			} else if (localOsArch == OsArch.SOLARIS_X86) {
				// unpack into collector directory
				File selfmonSourceDir = new File(extracted, selfmonDir + "/solaris-x86");
				copySelfMonAgentToCollectorIfNecessary(extracted, selfmonSourceDir);
			} else {
				// ommit for other platforms
			}
			// ensure that the temp folder is deleted so the installer does not waste much more space
			org.apache.commons.io.FileUtils.deleteQuietly(new File(extracted, selfmonDir));
		} else {
			// ommit move or copy
			System.out.println("Invalid selfmonitoring directory detected!");
		}
	}

	/**
	 * Copies only when extracted/collector is an existing directory. copyDirectory creates the
	 * target if needed and merges into it.
	 */
	private void copySelfMonAgentToCollectorIfNecessary(File extracted, File selfMonSrc) {
		File collectorDir = new File(extracted, "collector");
		if (collectorDir.exists() && collectorDir.isDirectory()) {
			File collectorSelfmonDir = new File(extracted, "collector/selfmonitoring/");
			try {
				System.out.println("Copying selfmonitoring agent into collector directory at " + collectorSelfmonDir);
				org.apache.commons.io.FileUtils.copyDirectory(selfMonSrc, collectorSelfmonDir);
			} catch (IOException e) {
				throw new UnsupportedOperationException("Error copying selfmonitoring agent", e);
			}
		}
	}

	/**
	 * Overrides the base hook with no action.
	 */
	protected void handleAdkLibs(File extracted) throws UnsupportedOperationException {
	}
	
	/**
	 * Overrides the base hook with no action.
	 */
	protected void handleSamples(File extracted) {
	}

	/**
	 * Tries detection first. If that fails, it keeps prompting until askForJavaHome returns true;
	 * end of input ends the loop only through the exception askForJavaHome throws.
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
     * Fetches the java home of the currently running installation if its version is 1.6 or higher.
     * 
     * @return if no valid javahome could be detected NULL Otherwise the valid javahome 
     */
    private String getCurrentJavaHome() {
		String javaVersion = System.getProperty("java.version");
		String currentJavaHome = null;
		// Parses up to the first three characters as a number. For example, "1.8.0_202" gives
		// "1.8", which is 1.8 and accepted. "11.0.2" gives "11.", which is 11.0 and also accepted.
		// A string like "1.5.0" gives 1.5 and yields null.
		if (javaVersion != null && !"".equals(javaVersion) && Double.valueOf(javaVersion.substring(0, Math.min(3, javaVersion.length()))) >= 1.6)
		{
			currentJavaHome = System.getProperty("java.home");
		}
		return currentJavaHome;
	}

	/**
	 * This methods tries to detect a correct javahome.  The first place to look is from the
	 * commandline if the property was explicitly set.  Otherwise it retrieves the java.home property.
	 * 
	 * @param br The Bufferedreader
	 * 
	 * @param assumeYes Do not prompt the user to confirm the java home in case taken from already running java eg. java.home property.
	 * @return true in case a valid java home could be detected, false no valid java home could be detected.
	 * @throws IOException
	 */
	private boolean searchForJavaHome(BufferedReader br, boolean assumeYes) throws IOException {
		// Test if we've got an explicitly set JAVA_HOME
		if (javaHome != null) {

			// Check JAVA_HOME
			if (!checkJavaHomeVersion(javaHome)) {
				// The empty message relies on checkJavaHomeVersion having already printed why the
				// version was rejected.
				abortInstallationWithoutStackTrace("", null);
			}
			System.out.println("Using " + javaHome + " as JVM");
			return true;
		} else {
	        // The running JVM's home is stored in the field right away, before the version check
	        // and the user's answer.
	        javaHome = getCurrentJavaHome();
	        
			if (javaHome != null && !"".equals(javaHome)) {
	            
	            System.out.println("Installer found JAVA_HOME " + javaHome + ".");
	            
	            if (checkJavaHomeVersion(javaHome)) {

	            	if (assumeYes) {
		        		return true;
		        	}
	            	
					System.out.println("Do you want to use this Java installation? (Y/N)");
					
					// Only a "y" answer in either case accepts; anything else returns false and
					// leads to the manual prompt.
					return "y".equalsIgnoreCase(readYesOrNo(br));
				}
			} else {
				return false;
				
			}
		}
		// Reached when the running JVM's home fails the version check, so the caller falls back to
		// asking.
		return false;
	}

	/**
	 * Runs <javaHome>/bin/java -version and reads the first line of its error stream, where java
	 * prints its version. For example, a line containing "1.8.0_202" passes, while "11.0.2" is
	 * rejected with a message. A launch IOException returns false, and the child process is always
	 * destroyed afterwards. SKIP_JAVA_VERSION_CHECK bypasses all of this.
	 */
	protected boolean checkJavaHomeVersion(String javaHome) {
		if (SKIP_JAVA_VERSION_CHECK) return true;
		
		Process p = null;
        String javaversion = "";
		BufferedReader stdError = null;
		try {
			
			// The array form of exec passes the path as one argument, so a home containing spaces
			// is not split.
			p = Runtime.getRuntime().exec(new String[] { javaHome + "/bin/java", "-version" });
			stdError = new BufferedReader( new InputStreamReader(p.getErrorStream()) );
			javaversion = stdError.readLine();
			
			if (javaversion.contains("1.8.")) {
				return true;
			}
			System.err.println("'" + javaversion +
					"' found. But JAVA_HOME must be Java 8 to run dynaTrace!");
		
		} catch (IOException e) {
			System.out.println("Version check failed for unknown reason: " + javaHome + "/bin/java -version");
			return false;
		} finally {
		    try {
			if (stdError != null)
				stdError.close();
            } catch (IOException e) {}
			if (p != null)
				p.destroy();
		}
		return false;
	}

	/**
	 * Blank lines are skipped, and end of input throws. The trimmed answer must be an existing
	 * directory; it is then stored as an absolute javaHome, version-checked and confirmed with
	 * Y/N. Every other outcome returns false, so determineJavaHome asks again.
	 */
	private boolean askForJavaHome(BufferedReader br) throws IOException {
		String javaString = "";
		if (bit.equals(Bit.Bit64)) {
			javaString = "64-bit java";
		} else {
			javaString = "java";
		}
		System.out.println("Please specify the JAVA_HOME directory of the " + javaString + " installation you want to run dynaTrace with. Please note that Java 8 is required:");

		String readJavaHome = null;
		do {
			readJavaHome = br.readLine();
			if (readJavaHome == null) {
				throw new UnsupportedOperationException("Input was null. Are you using an invalid script to install?");
			}
		} while (readJavaHome.trim().length() == 0);

		readJavaHome = readJavaHome.trim();
		File file = new File(readJavaHome);
		if (file.exists() && file.isDirectory()) {
			javaHome = file.getAbsolutePath();
			
			System.out.println("You have chosen the following Java for running dynaTrace "+javaHome+".");
			
			if (checkJavaHomeVersion(javaHome)) {
				System.out.println("Do you want to use this Java installation? (Y/N)");
				return "y".equalsIgnoreCase(readYesOrNo(br));
			}
		} else if (!file.exists()) {
			System.out.println("The given JAVA_HOME directory " + readJavaHome + "  does not exist.");
		} else if (!file.isDirectory()) {
			System.out.println("The given JAVA_HOME directory " + readJavaHome + " is no directory. ");
		}
		return false;
	}

	/**
	 * Each component's ini file is processed when the package is that component's installer. On
	 * Darwin it is also processed for the wider "or full" variant. The server condition is
	 * repeated so that both the server and frontendserver files are handled.
	 */
	protected void handleIniFiles(File extracted, Package currentPackage) {
		// prepare the ini files of the installed components
		if (currentPackage.isServerInstaller() || (currentPackage.isServerOrFullInstaller() && currentPackage.isDarwin()) ) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("server"), currentPackage);
		}
		
		if (currentPackage.isServerInstaller() || (currentPackage.isServerOrFullInstaller() && currentPackage.isDarwin()) ) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("frontendserver"), currentPackage);
		}

		
		if (currentPackage.isCollectorInstaller() ||(currentPackage.isCollectorOrFullInstaller() && currentPackage.isDarwin()) ) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("collector"), currentPackage);
		}

		if (currentPackage.isAnalysisServer() || (currentPackage.isAnalysisServerOrFullInstaller() && currentPackage.isDarwin()) ) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("analysisserver"), currentPackage);
		}

		if (currentPackage.isClient() || (currentPackage.isClientOrFullInstaller() && currentPackage.isDarwin()) ) {
			appendToIniWrapper(extracted, "dtclient.ini.template", currentPackage);
		}
	}

	/**
	 * For example, "collector" becomes "dtcollector.ini", or "dtcollector.ibm.ini" when the local
	 * platform is IBM.
	 */
	private String generateIniStringForLocalOS(String dtComponent) {
		if (localOsArch.isIBM()) {
			dtComponent += ".ibm";
		}
		return "dt" + dtComponent + ".ini";
	}
	
	private void appendToIniWrapper(File extracted, String sourceFileName, Package currentPackage) {
		// Strips ".ibm", so "dtserver.ibm.ini" is written to "dtserver.ini.tmp" and ends up as
		// "dtserver.ini". The client template keeps its own name.
		String toFileName = StringUtils.replaceAll(sourceFileName, ".ibm", "");
		File source = new File(extracted, sourceFileName);
		if (!source.exists()) {
			abortInstallationWithoutStackTrace("Expected file "+source.getAbsolutePath()+" is missing, please contact your support team.", null);
		}
		File tmp = new File(extracted, toFileName + ".tmp");
		//append java vm settings to ini only if its not the dtclient.ini.template
		if (!source.getName().contains("dtclient.ini.template"))
		{
			appendToIni(source, tmp, currentPackage);
		}
		else
		{
			updateIniMemorySettings(source, tmp, currentPackage);
		}
		
		// Without ".ibm" the source and the final file are the same path, so the source is removed
		// before the temp file is renamed onto it.
		source.delete();
		File to = new File(extracted, toFileName);
		tmp.renameTo(to);
	}

	/**
	 * This method updates the memory settings for the dtclient.ini file
	 * 
	 * Search for -Xmx1024M in the file and replace it with -Xmx1536M
	 * In case of 32bit clients the entry from the ini template is used.
	 *	
	 * @param from The source file
	 * @param to The destination File
	 * @param currentPackage The current Package
	 */

	private void updateIniMemorySettings(File from, File to, Package currentPackage)
	{
		Reader input = null;
		BufferedReader br = null;
		Writer output = null;
		// A null bit counts as not 64-bit, so the template is copied unchanged.
		boolean is64BitClient = bit != null && bit.equals(Bit.Bit64);
		try {
			input = new InputStreamReader(new FileInputStream(from));
			br = new BufferedReader(input);
			output = new OutputStreamWriter(new FileOutputStream(to));
			String line;
			
			while ((line = br.readLine()) != null) {
				// For example, on 64-bit "-Xmx1024M" becomes "-Xmx1536M". Unlike appendToIni,
				// blank lines are kept here.
				if (is64BitClient && line.indexOf("-Xmx1024M") > -1 ) {
					line = StringUtils.replaceAll(line, "1024M", "1536M");
				}
				// Every line ends with "\n" and is written in the platform's default charset.
				output.write(line + "\n");
			}
			output.flush();
		} catch (IOException e) {
			abortInstallationWithoutStackTrace("Failed to stream '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "': " + e, null);
		} finally {
			try {
				if (input != null) {
					input.close();
					br.close(); //this has to be closed as well to make sure, the file handle is closed too
				}
			} catch (IOException e) {}
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {}
		}
		
	}

	/**
	 * Writes a -vm header when javaHome is set, copies the source with memory substitutions and
	 * skipped lines removed, then appends platform JVM flags.
	 */
	private void appendToIni(File from, File to, Package currentPackage) {
		Reader input = null;
		BufferedReader br = null;
		Writer output = null;
		try {
			input = new InputStreamReader(new FileInputStream(from));
			br = new BufferedReader(input);
			output = new OutputStreamWriter(new FileOutputStream(to));
			String line;
			
			// True for 64-bit when either a Unix installer runs on Solaris SPARC, Solaris x86 or
			// Linux, or the package itself is Linux.
			boolean useCompressedOops = bit != null && bit.equals(Bit.Bit64) && ((currentPackage.isUnixInstaller() && (localOsArch == OsArch.SOLARIS_SPARC || localOsArch == OsArch.SOLARIS_X86 || localOsArch == OsArch.LINUX)) || currentPackage.isLinux());
			// Heap rewriting additionally requires a collector or full installer.
			boolean needToChangeXmxAndXms = useCompressedOops && currentPackage.isCollectorOrFullInstaller(); // Xms = Xmx for 64 bit Systems
			
			if (javaHome != null) {
				// if Java is specified with JAVA_HOME, the vm command must be the first in ini file
				output.write("-vm\n");
				output.write(javaHome + "/bin/java\n");
			}
			
			while ((line = br.readLine()) != null) {
				if (needToChangeXmxAndXms && (line.indexOf("-Xmx1024M") > -1 || line.indexOf("-Xms1024M") > -1) ) {
					// For example, "-Xmx1024M" becomes "-Xmx2G", and every "1024M" on that line is
					// replaced.
					line = StringUtils.replaceAll(line, "1024M", "2G");
				}
				// limit the memory of 32 bit collectors on z/OS
				if (currentPackage.isCollectorInstaller() && (bit != null && bit.equals(Bit.Bit32)) && ((localOsArch == OsArch.ZOS)) && (line.indexOf("-Xmx1280M") > -1 || line.indexOf("-Xms1280M") > -1) ) {
					line = StringUtils.replaceAll(line, "1280M", "900M");
				}
				if (!skipLineFromOriginal(line)) {
					output.write(line + "\n");
				}
			}
			
			// The extra flags come after all copied lines, so they end up at the end of the ini.
			if (useCompressedOops) {
				output.write("-XX:+UseCompressedOops\n");
			}

			if (currentPackage.isUnixInstaller() && bit != null && bit.equals(Bit.Bit64) && localOsArch.isIBM()) {
				output.write("-Xcompressedrefs\n");
			}

			if (currentPackage.isUnixInstaller() && bit != null && bit.equals(Bit.Bit64) && (localOsArch == OsArch.SOLARIS_SPARC || localOsArch == OsArch.SOLARIS_X86 ||
					localOsArch == OsArch.HPUX_IA64 || localOsArch == OsArch.HPUX_PARISC) ) {
				output.write("-d64\n");
			}
			
			output.flush();
		} catch (IOException e) {
			abortInstallationWithoutStackTrace("Failed to stream '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "': " + e, null);
		} finally {
			try {
				if (input != null) {
					input.close();
					br.close(); //this has to be closed as well to make sure, the file handle is closed too
				}
			} catch (IOException e) {}
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Drops lines that are empty after trimming, such as "   ", and on 64-bit also drops the
	 * analyzer measures cache size property.
	 */
	private boolean skipLineFromOriginal(String line) {
		boolean skip = false;
		
		// the analyzer measures cache size setting is dropped for 64 bit
		if (bit.equals(Bit.Bit64) && line.contains("-Dcom.dynatrace.diagnostics.analyzerMeasuresCacheSize")) {
			skip = true;
		}
		// cull out empty lines
		if ("".equals(line.trim())) {
			skip = true;
		}
		return skip;
	}
	
	/**
	 * Overrides the base hook with no action.
	 */
	protected void handleAgents(File extractedDir) {
	}
}
