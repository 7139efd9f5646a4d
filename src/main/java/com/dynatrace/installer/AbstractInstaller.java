/*
 * Unpacks the jar this installer runs from into a target directory, then hands the extracted tree
 * to platform-specific post-processing. mainInstaller parses the command line into static flags,
 * finds the jar path from this class's resource URL and calls run. run reads the manifest, settles
 * the platform and bitness, picks and creates the target directory, filters and extracts the jar
 * entries, then calls abstract hooks that subclasses implement. The static flags, localOsArch and
 * bit are shared state: argument parsing must finish before run reads them, and determineBitness
 * must finish before any entry filtering or display renaming. Warnings set a static return code
 * that becomes exit status 1 after an otherwise completed run, while fatal errors go through
 * abortInstallationWithoutStackTrace, which exits with -1.
 */
package com.dynatrace.installer;

import com.dynatrace.util.EasyTravelExecutables;
import com.dynatrace.util.FileConverter;
import com.dynatrace.util.FileUtils;
import com.dynatrace.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The main part of the installer which collects the important method for
 * unpacking the single archives as well as some parts of the pre-installation
 * process
 *
 */
public abstract class AbstractInstaller {

	/**
	 * used if no bit (32, 64) is set
	 */
	static final int UNDEFINED_BITNESS = -1;

	/**
	 * 8k buffer for input/output stream
	 */
	private static final int IO_BUFFER_SIZE = 8192;

	/**
	 * Command prefix for make14Executable; the bare file name is appended and the command runs in
	 * the file's parent directory.
	 */
	private static final String command = "chmod +x ";

	/**
	 * Read once when the class loads; makeExecutable checks its prefix to choose between a chmod
	 * process and File.setExecutable.
	 */
	protected static final String vmVersion = System
			.getProperty("java.version");

	/**
	 * Set by -j/-javaHome to the argument that follows the flag.
	 */
	public static String javaHome = null;

	/**
	 * Stays 0 until printWarning sets it to 1; mainInstaller exits with this value after run
	 * returns.
	 */
	private static int returnCode = 0;

	/**
	 * Set by -f/-force; run then asks which platform to install for instead of detecting the local
	 * one and checking the package against it.
	 */
	private static boolean FORCE_EXTRACT = false;

	/**
	 * Set by -d/-debug; run prints the manifest attributes to stderr, and aborts also print the
	 * stack trace.
	 */
	private static boolean DEBUG_MODE = false;

	/**
	 * Set by -s/-skipVMCheck.
	 */
	protected static boolean SKIP_JAVA_VERSION_CHECK = false;

	/**
	 * Set by -p/-permission; setReadWritePermissions then asks for a mask for each path instead of
	 * applying the default.
	 */
	protected static boolean OVERRIDE_DEFAULT_PERMISSIONS = false;

	/**
	 * Set by -y/-yes; yesNo returns at once and the installation directory is accepted without
	 * asking. It is checked before ASSUME_NO, so if both flags are given, yes wins.
	 */
	protected static boolean ASSUME_YES = false;

	/**
	 * Set by -n/-no; yesNo throws UnsupportedOperationException, which run turns into an abort.
	 */
	protected static boolean ASSUME_NO = false;

	/**
	 * Set by -b/-bitness after the value is checked to be 31, 32 or 64; UNDEFINED_BITNESS leaves
	 * the choice to determineBitness.
	 */
	protected static int BITNESS = UNDEFINED_BITNESS;

	/**
	 * Set by -t/-targetFolder; when non-null, determinePrefix returns it and no directory question
	 * is asked.
	 */
	protected static String TARGET_FOLDER = null;

	/**
	 * current os platform
	 */
	public static OsArch localOsArch = null;

	/**
	 * Chosen by determineBitness; the entry filter, getReplacePatterns and the launcher and
	 * helper-agent post-processing all branch on it.
	 */
	public static Bit bit = null;

	/**
	 * Built lazily by getReplacePatterns; maps a jar path fragment to the text shown in its place
	 * in extraction messages.
	 */
	private Map replacePatterns;

	/**
	 * Receives the usage and error messages from argument parsing and bitness validation; most
	 * other output goes straight to System.out.
	 */
	private final PrintStream out;

	public AbstractInstaller() {
		// Defaults to the standard output stream.
		this.out = System.out;
	}

	public AbstractInstaller(PrintStream out) {
		// Lets the caller redirect the argument and bitness messages, for example to capture them.
		this.out = out;
	}

	/**
	 * Abort and argument-value errors end the process through this method; the help and
	 * invalid-argument paths call System.exit directly instead.
	 */
	void exit(int exitCode) {
		System.exit(exitCode);
	}

	public void mainInstaller(String[] args) {
		// One VM, identified by its name property, is refused before any argument is read.
		String vmName = System.getProperty("java.vm.name");
		if (vmName != null && vmName.equals("GNU libgcj")) {
			abortInstallationWithoutStackTrace("GNU java is not supported!",
					null);
		}

		/*
		 * check the command line arguments
		 */
		if (args != null && args.length > 0) {
			// In each flag test, && binds tighter than ||, so indexOf plus an exact length means
			// the argument must equal the flag. For example, "-fx" has length 3 and fails the "-f"
			// test.
			for (int i = 0; i < args.length; i++) {
				if (args[i].indexOf("-f") > -1 && args[i].length() == 2
						|| args[i].indexOf("-force") > -1
						&& args[i].length() == 6) {
					FORCE_EXTRACT = true;
				} else if (args[i].indexOf("-d") > -1 && args[i].length() == 2
						|| args[i].indexOf("-debug") > -1
						&& args[i].length() == 6) {
					DEBUG_MODE = true;
				} else if (args[i].indexOf("-s") > -1 && args[i].length() == 2
						|| args[i].indexOf("-skipVMCheck") > -1
						&& args[i].length() == 12) {
					SKIP_JAVA_VERSION_CHECK = true;
				} else if (args[i].indexOf("-p") > -1 && args[i].length() == 2
						|| args[i].indexOf("-permission") > -1
						&& args[i].length() == 11) {
					OVERRIDE_DEFAULT_PERMISSIONS = true;
				} else if (CmdArg.J.matches(args[i]) || CmdArg.JAVAHOME.matches(args[i])) {
					// Value-taking options consume the next element by advancing i; if the flag is
					// the last argument, the message is printed and the process exits with 0.
					i++;
					if (i == args.length) {
						out.println("Missing value for javaHome argument");
						out.println(" use <installer> -h to list all the valid arguments");
						exit(0);
					}
					AbstractInstaller.javaHome = args[i];
				} else if (CmdArg.T.matches(args[i]) || CmdArg.TARGETFOLDER.matches(args[i])) {
					i++;
					if (i == args.length) {
						out.println("Missing value for targetFolder argument");
						out.println(" use <installer> -h to list all the valid arguments");
						exit(0);
					}
					AbstractInstaller.TARGET_FOLDER = args[i];
				} else if (CmdArg.B.matches(args[i]) || CmdArg.BITNESS.matches(args[i])) {
					i++;
					if (i == args.length) {
						out.println("Missing value for bitness argument");
						out.println(" use <installer> -h to list all the valid arguments");
						exit(0);
					}
					final String bitnessStringArg = args[i];
					try {
						// Non-numeric text lands in the catch below. A number outside 31, 32 and
						// 64 is rejected too: "-b 48" parses to 48, fails the range test and exits
						// with 0.
						AbstractInstaller.BITNESS = Integer.parseInt(bitnessStringArg);
						if (BITNESS != 32 && BITNESS != 31 && BITNESS != 64) {
							out.println(bitnessStringArg + " is not a valid value for the bitness argument (31, 32 or 64)");
							out.println(" use <installer> -h to list all the valid arguments");
							exit(0);
						}
					} catch (NumberFormatException nfe) {
						out.println(bitnessStringArg + " is not a valid value for the bitness argument (31, 32 or 64)");
						out.println(" use <installer> -h to list all the valid arguments");
						exit(0);
					}
				} else if (CmdArg.Y.matches(args[i]) || CmdArg.YES.matches(args[i])) {
					// Takes effect in yesNo and in the directory prompt.
					AbstractInstaller.ASSUME_YES = true;
				} else if (CmdArg.N.matches(args[i]) || CmdArg.NO.matches(args[i])) {
					AbstractInstaller.ASSUME_NO = true;
				} else if (args[i].indexOf("-h") > -1
						&& args[i].length() == 2 || args[i].indexOf("-help") > -1
						&& args[i].length() == 5) {
					// Prints the usage text and exits with 0 without installing anything.
					System.out.println(" -f/-force  to force the installation on the current platform");
					System.out.println(" -s/-skipVMCheck to skip Java Version check");
					System.out.println(" -p/-permission to set the permissions for specific folders during installation");
					out.println(" -b/-bitness 32/64/31 to predefine 32/64 bit installation");
					out.println("             for installers containing binaries for both architectures");
					out.println("             Ignored by Unix Agent Installer and ADK Installer");
					out.println(" -j/-javaHome <folder> to predefine the folder of the JVM to use for the installed dynaTrace Server / Collector");
					out.println(" -t/-targetFolder <folder> to predefine the installation folder");
					out.println(" -y/-yes automatically assumes \"yes\" if proceeding with the installation requires user interaction");
					out.println(" -n/-no automatically assumes \"no\" if proceeding with the installation requires user interaction");
					System.out.println(" -h/-help  to see this help message");
					System.exit(0);
				} else {
					// Any argument not matched above stops the installer with status 0.
					System.out.println("Invalid argument given!");
					System.out.println(" use <installer> -h to list all the available arguments");
					System.exit(0);
				}
			}
		}

		// A null name aborts; otherwise it is the file path of the installer jar.
		String name = getInstallerName();
		if (name == null) {
			abortInstallationWithoutStackTrace(
					"Could not retrieve Installer name.", null);
		}

		System.out.println("Running installer " + name);

		// Hook for subclasses, run before anything is read from the jar.
		checkVersion();

		// Any Throwable escaping run, including runtime errors, ends in an abort with exit -1.
		try {
			run(name);
		} catch (Throwable t) {
			abortInstallationWithoutStackTrace(
					"Installation failed unexpectedly", t);
		}

		// Non-zero only if printWarning ran, so a finished installation with warnings still exits
		// with 1.
		if (returnCode != 0) {
			System.exit(returnCode);
		}
	}

	/**
	 * Empty by default.
	 */
	protected void checkVersion() {
	}

	/**
	 * Turns the resource URL of Installer.class into the jar's file path. For
	 * "jar:file:/tmp/a%20b/inst.jar!/com/x/Installer.class", from points at the first '/' and to
	 * at the last '!', which gives "/tmp/a b/inst.jar". Only %20 is turned back into a space;
	 * other escapes stay as they are.
	 */
	private static String getInstallerName() {
		String location = AbstractInstaller.class
				.getClassLoader()
				.getResource("com/dynatrace/installer/Installer.class")
				.toString();
		location = location.replaceAll("%20", " ");

		int from = Math.max(0, location.indexOf('/'));
		int to = Math.min(location.lastIndexOf('!'), location.length());

		return location.substring(from, to);
	}

	/**
	 * Only bit-cross packages that are neither ADK nor Unix agent installers pick a bitness. A -b
	 * value is first checked against localOsArch, so localOsArch must already be set; if none was
	 * given, the user is asked. All other packages get Bit.BitCross.
	 */
	void determineBitness(Package currentPackage, final BufferedReader br) throws UnsupportedOperationException, IOException {
		if (currentPackage.isBitCross(currentPackage) && !currentPackage.isAdkInstaller() && !currentPackage.isAgentUnix()) {
			if (BITNESS != UNDEFINED_BITNESS) {
				if (!InstallerHelperClass.isBitValid(localOsArch, BITNESS)) {
					out.println("the value " + BITNESS + " for the bitness argument is not valid for this OS/Architecture");
					abortInstallationWithoutStackTrace(null, null);
				}
				bit = Bit.get(BITNESS);
			}
			if (bit == null) {
				bit = InstallerHelperClass.getBitToInstall(localOsArch, br);
			}
		} else {
			bit = Bit.BitCross;
		}
	}

	/**
	 * Returns normally for yes and throws UnsupportedOperationException for no. The flags are
	 * checked before any input is read, and ASSUME_YES comes first.
	 */
	public static void yesNo(BufferedReader br) throws IOException {
		if (ASSUME_YES) {
			return;
		} else if (ASSUME_NO) {
			throw new UnsupportedOperationException();
		}

		InstallerHelperClass.yesNo(br);
	}

	/**
	 * TARGET_FOLDER wins over both the manifest prefix and any prompt; otherwise the static
	 * ASSUME_YES flag is what gets passed on.
	 */
	protected String determinePrefix(String folderPath, final BufferedReader br, boolean assumeYes) throws IOException {
		if (TARGET_FOLDER != null) {
			return TARGET_FOLDER;
		}
		return determineInstallationDirectory(folderPath, br, ASSUME_YES);
	}

	private void run(String name) throws Exception {
		String prefix;
		// One reader over System.in serves every prompt in this run; it is closed in the finally
		// block.
		final BufferedReader br = new BufferedReader(new InputStreamReader(
				System.in));
		JarFile jar = null;

		try {
			jar = new JarFile(name);

			// Builds the version from manifest attributes: major 6, minor 5 and revision 2 give
			// "6.5.2", and a missing revision gives "6.5". The default prefix is that version
			// after a fixed product prefix and a dash.
			final String versionRevision = jar
					.getManifest()
					.getMainAttributes()
					.getValue("version-revision");
			final String productVersion = jar
					.getManifest()
					.getMainAttributes()
					.getValue("version-major")
					+ "."
					+ jar.getManifest()
							.getMainAttributes()
							.getValue("version-minor")
					+ ((versionRevision != null) ? "." + versionRevision : "");
			final String defaultPrefix = "dynatrace-" + productVersion;

			// prefix is the installation target dir
			prefix = jar.getManifest().getMainAttributes()
					.getValue("prefix");

			// A manifest prefix replaces only the directory name; defaultPrefix is still what the
			// init.d scripts are rewritten from.
			if (prefix == null) {
				// prefix is null if the package does not define a prefix
				prefix = defaultPrefix;
			}

			InstallerHelperClass.printHeader(productVersion, vmVersion);

			if (DEBUG_MODE) {
				System.err
						.println("Loading from " + name
								+ ": "
								+ jar.getManifest().getMainAttributes()
										.entrySet());
			}

			// The package descriptor decides the platform checks, the filtering and the
			// post-processing; a manifest that yields none aborts.
			Package currentPackage = InstallerHelperClass
					.getPackageFromInstallerAttributes(jar.getManifest()
							.getMainAttributes());
			if (currentPackage == null) {
				abortInstallationWithoutStackTrace(
						"Invalid package, please contact your system vendor.",
						null);
			}

			// A forced run asks for the platform and skips verification; otherwise the local
			// platform is detected and the package must support it, or the run aborts.
			if (FORCE_EXTRACT) {
				try {
					localOsArch = InstallerHelperClass.determinePlatformToForce(
									currentPackage, br);
				} catch (UnsupportedOperationException e) {
					abortInstallationWithoutStackTrace(
							"Error while determining platform to force.", e);
				}
			} else {

				try {
					localOsArch = OsArch.fromLocalOsPlatform();
					System.out.println("Detected OS/Arch: " + localOsArch);
					System.out
							.println("-----------------------------------------------------------------------------");
					currentPackage.verifyInstallerWithCurrentPlatform(localOsArch);
				} catch (UnsupportedOperationException e) {
					abortInstallationWithoutStackTrace(
							"Error while checking if this installer can be installed on this platform.",
							e);
				}
			}

			// Must come after localOsArch is set, because the bitness check and the later path
			// prefixes use it.
			determineBitness(currentPackage, br);

			// A relative prefix resolves against the working directory.
			prefix = determinePrefix(prefix, br, ASSUME_YES);
			File extracted = new File(prefix);
			// An existing directory needs one confirmation, and a second one if it already holds
			// an installation; a "no" from yesNo throws and ends in an abort.
			if (extracted.exists()) {
				System.out.println("Installation directory '"
						+ extracted.getAbsolutePath() + "' already exists.");
				try {
					yesNo(br);

					if (InstallerHelperClass.isAlreadyDynaTraceInstallation(extracted)) {
						yesNo(br);
					}

				} catch (UnsupportedOperationException e) {
					abortInstallationWithoutStackTrace(null, e);
				}

			} else if (!extracted.mkdirs()) {
				abortInstallationWithoutStackTrace(
						"Failed to create directory '" + extracted.getAbsolutePath()
								+ "'.", null);
			}

			// Skipped on ZOS. Everywhere else the manifest must carry a numeric required-diskspace
			// value, which is passed to the checkDiskspace hook.
			if (localOsArch != OsArch.ZOS) {
				String requiredDiskspaceStr = jar.getManifest().getMainAttributes().getValue("required-diskspace");
				if (requiredDiskspaceStr == null) {
					abortInstallationWithoutStackTrace("Invalid manifest: missing 'required-diskspace' attribute.", null);
				}
				try {
					long requiredDiskspace = Long.parseLong(requiredDiskspaceStr);
					checkDiskspace(extracted, requiredDiskspace);
				} catch (NumberFormatException e) {
					abortInstallationWithoutStackTrace("Invalid 'required-diskspace' attribute in manifest.", e);
				}
			}
			
			// The Java home is asked for only by Unix installers and by full Darwin installers.
			if (currentPackage.isUnixInstaller() ||
			   (currentPackage.isDarwin() && currentPackage.isFullInstaller())) {
				determineJavaHome(br, ASSUME_YES);
			}

			Enumeration entries = jar.entries();
			JarEntry entry;
			InputStream is;

			// The timer starts here, so the reported duration leaves out the prompts above.
			long starttime = System.currentTimeMillis();

			// Each entry goes through a long skip test, and the body runs only when no clause
			// matches. Entries skipped are: installer classes and META-INF; launchers and
			// helper-agent folders for another platform or bitness; per-platform agent folders
			// other than agent/downloads and the local one in Unix or ADK-cross installers;
			// Makefiles for another platform; JRE and self-monitoring folders of the other
			// bitness; and init.d scripts for components the package lacks. Under Bit.BitCross,
			// bit equals neither Bit32 nor Bit64, so both JRE folders and both self-monitoring
			// folders are skipped.
			while (entries.hasMoreElements()) {
				entry = (JarEntry) entries.nextElement();
				// skip installer classes and entries not meant for this platform/bitness/package
				if (!(entry.getName().startsWith("com/")
						|| (entry.getName().startsWith("META-INF/"))
						|| (entry.getName().startsWith("org"))
						|| (entry.getName().startsWith("launchers/") && (bit == null && !entry
								.getName().startsWith(
										"launchers/" + localOsArch.toString() + "/")))
						|| ((entry.getName().startsWith("launchers/") && (bit != null && !entry
								.getName().startsWith(
										"launchers/"
												+ OsArch.getQBPrefixFromOsArch(localOsArch)
												+ "-" + String.valueOf(bit.getBit())))))
						|| (entry.getName().startsWith("agent/") && !entry
								.getName().startsWith("agent/downloads")
								&& !entry.getName().startsWith(
										"agent/"
												+ OsArch.getQBPrefixFromOsArch(localOsArch)) && (currentPackage
								.isUnixInstaller() || currentPackage.isAdkCrossInstaller()))
						|| (entry.getName().endsWith("Makefile.") && !entry
								.getName().endsWith(
										"Makefile."
												+ OsArch.getQBPrefixFromOsArch(localOsArch)
												+ ".installer"))
						|| ((entry.getName().startsWith("jre.")
								&& ((bit != Bit.Bit32 && entry.getName()
										.startsWith("jre.linux.x86")) || (bit != Bit.Bit64 && entry
								.getName().startsWith("jre.linux.x64")))))

						|| (entry.getName().startsWith("selfmonitoring.")
								&& ((bit != Bit.Bit32 && entry.getName()
										.startsWith("selfmonitoring.x86")) || (bit != Bit.Bit64 && entry
								.getName().startsWith("selfmonitoring.x64"))))

						|| ((entry.getName().startsWith("init.d") && ((entry.getName().startsWith("init.d/dynaTraceServer") && !currentPackage
								.isServerOrFullInstaller())
								|| (entry.getName().startsWith("init.d/dynaTraceFrontendServer") && !currentPackage
										.isServerOrFullInstaller())
								|| (entry.getName().startsWith("init.d/dynaTraceBackendServer") && !currentPackage
										.isServerOrFullInstaller())
								|| (entry.getName().startsWith("init.d/dynaTraceCollector") && !currentPackage
										.isCollectorOrFullInstaller())
								|| (entry.getName().startsWith("init.d/dynaTraceHostagent")
										&& ((!currentPackage.isFullInstaller() && !currentPackage
											.isAgentInstaller())
										|| currentPackage.isZos()
										|| currentPackage.isDarwin()))
								|| (entry.getName().startsWith("init.d/dynaTraceWebServerAgent")
										&& !currentPackage.isFullInstaller()
										&& !currentPackage.isAgentInstaller()
										&& !currentPackage.isLinux()
										&& !currentPackage.isAIX() && !currentPackage
										.isSolarisSparc()) || (entry.getName()
										.startsWith("init.d/dynaTracezRemoteAgent")
										&& !currentPackage.isFullInstaller()
										&& !currentPackage.isAgentInstaller() && !currentPackage
											.isLinux()))))

						|| ((entry.getName().startsWith("dtserverhelperagent/") && (bit == null && !entry
								.getName().startsWith(
										"dtserverhelperagent/"
												+ localOsArch.toString() + "/")))
								|| ((entry
										.getName()
										.startsWith("dtserverhelperagent/") && (bit != null && !entry
										.getName().startsWith(
												"dtserverhelperagent/"
														+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(bit.getBit())))))))) {

					// An adk entry outside the local platform's folder is dropped only if its name
					// contains the prefix of some supported ADK platform; adk files without a
					// platform prefix are still extracted.
					if (entry.getName().startsWith("adk")) {
						if (!entry.getName().startsWith("adk/" + OsArch.getQBPrefixFromOsArch(localOsArch))) {
							OsArch[] skipCandidates = OsArch.getAllSupportedPlatforms(InstallerType.ADK);
							boolean skip = false;
							for (int i = 0; i < skipCandidates.length; i++) {
								if (entry.getName().indexOf(OsArch.getQBPrefixFromOsArch(skipCandidates[i])) > -1) {
									skip = true;
									break;
								}
							}

							if (skip) {
								continue;
							}
						}
					}

					// The first three branches are empty on purpose: the .ini files of the variant
					// that does not match localOsArch.isIBM(), and the marker text file, are never
					// written.
					if ((entry.getName().equalsIgnoreCase("dtserver.ini")
							|| entry.getName().equalsIgnoreCase("dtcollector.ini") || entry
							.getName()
							.equalsIgnoreCase("dtanalysisserver.ini"))
							&& localOsArch.isIBM()) {
					} else if ((entry.getName().equalsIgnoreCase("dtserver.ibm.ini")
							|| entry.getName().equalsIgnoreCase("dtcollector.ibm.ini") || entry
							.getName().equalsIgnoreCase(
									"dtanalysisserver.ibm.ini"))
							&& !localOsArch.isIBM()) {

					} else if (entry.getName().equalsIgnoreCase(
							"youshouldnothaveunzippedme.txt")) {
					} else {
						// Only the displayed name changes; a null result hides the message, but
						// the entry is still extracted under its real name.
						String modified = getModifiedString(entry.getName());
						if (modified != null) {
							System.out.println("Extracting: "
									+ extracted.getName() + "/" + modified);
						}

						// A file is written through FileOutputStream, so its parent directory must
						// exist; that holds when a directory entry for it was created earlier in
						// the loop.
						if (entry.isDirectory()) {
							new File(extracted, entry.getName()).mkdirs();
						} else {
							is = jar.getInputStream(entry);
							handleEntry(entry, extracted, is);
							is.close();

							// On ZOS, selected files are converted to EBCDIC after they are
							// written. A failed conversion only prints manual instructions; it
							// neither aborts nor sets the return code.
							if (localOsArch == OsArch.ZOS
									&& ZosUtils.requiresConversion(entry.getName())) {
								File extractedFile = new File(extracted,
										entry.getName());
								try {
									FileConverter.ascii2ebcdic(extractedFile);
								} catch (IOException e) {
									System.err
											.println("Failed to convert the file '"
													+ extractedFile
															.getAbsolutePath()
													+ "' from ASCII TO EBCDIC: "
													+ e.getMessage());
									System.err
											.println("  => Please use the following command to convert the file '"
													+ extractedFile
															.getAbsolutePath()
													+ "' from ASCII TO EBCDIC: ");
									System.err
											.println("  iconv -f ISO8859-1 -t IBM-1047 < file> <outfile>");
								}
							}

						}
					}

				}
			}

			// A non-null bit selects the newer launcher layout handler.
			if (new File(extracted, "launchers/").exists()) {
				if (bit != null)
					handleNewLaunchers(extracted);
				else
					handleLauncher(extracted);
			}

			// Only one JRE is handled; if both folders exist, x86 is taken.
			if (new File(extracted, "jre.linux.x86").exists())
				handleJre(extracted, "jre.linux.x86");
			else if (new File(extracted, "jre.linux.x64").exists())
				handleJre(extracted, "jre.linux.x64");

			if (new File(extracted, "selfmonitoring.x86").exists())
				handleSelfmonitoring(extracted, "selfmonitoring.x86");
			else if (new File(extracted, "selfmonitoring.x64").exists())
				handleSelfmonitoring(extracted, "selfmonitoring.x64");

			if (new File(extracted, "agent/").exists()) {
				if (currentPackage.isUnixInstaller() || currentPackage.isAdkCrossInstaller())
					handleAgents(extracted);
			}

			// Each regular file in init.d has "/opt/" plus the default prefix replaced by the real
			// target path, then is made executable. The isDirectory check keeps listFiles from
			// returning null here.
			final File initdFolder = new File(extracted, "init.d");
			if (initdFolder.exists() && initdFolder.isDirectory()) {
				File[] files = initdFolder.listFiles();
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (f.isFile()) {
						// init.d scripts refer to /opt/<default prefix>
						replaceInstallationDirectoryInFile(files[i], extracted,
								defaultPrefix);
						makeExecutable(files[i]);
					}
				}
			}

			// As with launchers, a non-null bit selects the newer helper-agent handler.
			File helper = new File(extracted, "dtserverhelperagent/");
			if (helper.exists()) {
				if (bit != null)
					handleNewServerHelperAgent(extracted);
				else
					handleServerHelperAgent(extracted);
			}

			// ADK libraries are post-processed only when both the 32- and the 64-bit folders exist
			// for the local platform; a refusal from the hook aborts.
			if (new File(extracted, "adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-32/").exists() &&
					new File(extracted, "adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-64/").exists()) {
				try {
					handleAdkLibs(extracted);
				} catch (UnsupportedOperationException e) {
					abortInstallationWithoutStackTrace(null, e);
				}
			}

			if (new File(extracted, "samples/").exists()) {
				if (currentPackage.isAdkCrossInstaller() || currentPackage.isaAdkDarwinInstaller())
					handleSamples(extracted);
			}

			// Ini handling runs for Unix, analysis server, collector and full installers only.
			if (currentPackage.isUnixInstaller() || currentPackage.isAnalysisServer() || currentPackage.isCollectorOrFullInstaller()) {
				handleIniFiles(extracted, currentPackage);
			}

			// These two steps run for every package.
			handleExecutableFiles(extracted);
			handleBinaries(extracted);

			// Permissions are set with chmod, so Windows skips this step.
			if (localOsArch != OsArch.WINDOWS) {
				setReadAndWritePermissions(extracted, br);
			}

			// For this package type, each listed path that exists is made executable; missing ones
			// are passed over.
			if (currentPackage.isEasyTravelInstaller()) {
				List easyTravelFiles = EasyTravelExecutables
						.getMakeEasyTravelExecutables();
				for (int i = 0; i < easyTravelFiles.size(); i++) {
					String filePath = (String) easyTravelFiles.get(i);
					File easyTravelFile = new File(extracted, filePath);
					if (easyTravelFile.exists()) {
						makeExecutable(easyTravelFile);
					}
				}
			}

			// Removes the marker file, if any, from the top level.
			verifyInstallation(extracted);

			// Integer division by 1000 truncates, so 2500 ms is reported as "2s".
			long duration = System.currentTimeMillis() - starttime;
			System.out
					.println("Installation finished successfully in " + duration
							/ 1000 + "s");
		} finally {
			// Runs when run returns or throws, but not after an abort, because System.exit does
			// not return.
			br.close();
			if (jar != null) {
				jar.close();
			}
		}
	}

	/**
	 * With assumeYes, the given folder is announced and accepted as is; otherwise the interactive
	 * loop decides.
	 */
	protected String determineInstallationDirectory(String folderPath, final BufferedReader br, boolean assumeYes) throws IOException {
		if (assumeYes) {
			System.out.println(MessageFormat.format(MSG_WILL_BE_INSTALLED_TO, new File(folderPath).getAbsolutePath()));
			return folderPath;
		}

		return determineInstallationDirectory(folderPath, br);
	}

	/**
	 * MessageFormat pattern; {0} is replaced with the absolute installation path.
	 */
	final static String MSG_WILL_BE_INSTALLED_TO = "The product will be installed to {0}.";

	/**
	 * Repeats until the user answers yes; each "n" reads a new path, which is then offered in the
	 * same way. For example, answering n and typing "inst" gives "inst" resolved against the
	 * working directory.
	 */
	private String determineInstallationDirectory(String prefix, final BufferedReader br) throws IOException {

		boolean isOk = false;

		while (!isOk) {
			System.out.println("The product will be installed to "
					+ new File(prefix).getAbsolutePath() + ". Do you want "
					+ "to install to this directory? (Y/N)");

			if ("n".equalsIgnoreCase(readYesOrNo(br))) {
				System.out
						.println("Please set the new installation directory/path:");
				String input = br.readLine();
				prefix = input.toString();
			} else {
				isOk = true;
			}
		}

		return prefix;
	}

	protected void abortInstallationWithoutStackTrace(String message,
			Throwable t) {
		System.err
				.println((message != null ? message + " " : "") + "Aborting installer...");
		if (t != null && t.getMessage() != null) {
			System.err.println(t.getMessage());
		}
		if (t != null && DEBUG_MODE) {
			t.printStackTrace();
		}
		this.exit(-1);
	}

	/**
	 * Does nothing by default, so the required-diskspace value has no effect unless a subclass
	 * overrides this.
	 */
	protected void checkDiskspace(File extracted, long requiredDiskspace) {
	}

	/**
	 * Default handling just copies the entry to disk; subclasses can override this to treat some
	 * entries differently.
	 */
	protected void handleEntry(JarEntry entry, File extracted, InputStream is) {
		extractEntry(extracted, entry, is);
	}

	protected abstract boolean isPacked(JarEntry entry);

	protected abstract void handleExecutableFiles(File extracted);

	/**
	 * Checks three agent binaries in both agent/lib and agent/lib64; makeBinaryExecutable passes
	 * over paths that are not present.
	 */
	protected void handleBinaries(File extracted) {
		String folder = "agent/lib";
		String filename = "dthostagent";

		makeBinaryExecutable(extracted, folder, filename);
		filename = "dtwsagent";
		makeBinaryExecutable(extracted, folder, filename);
		filename = "dtzagent";
		makeBinaryExecutable(extracted, folder, filename);

		folder = "agent/lib64";
		filename = "dthostagent";

		makeBinaryExecutable(extracted, folder, filename);
		filename = "dtwsagent";
		makeBinaryExecutable(extracted, folder, filename);
		filename = "dtzagent";
		makeBinaryExecutable(extracted, folder, filename);
	}

	/**
	 * Neither a missing folder nor a missing file produces a warning; only an existing file is
	 * made executable.
	 */
	protected void makeBinaryExecutable(File extracted, String folder,
			String filename) {
		File dir = new File(extracted, folder);
		if (dir.exists()) {
			File file = new File(dir, filename);
			if (file.exists()) {
				makeExecutable(file);
			}
		}
	}

	protected abstract void handleAgents(File extracted);

	protected abstract void handleLauncher(File extracted);

	protected abstract void handleNewLaunchers(File extracted);

	protected abstract void handleServerHelperAgent(File extracted);

	protected abstract void handleNewServerHelperAgent(File extracted);

	protected abstract void handleAdkLibs(File extracted) throws UnsupportedOperationException;

	protected abstract void handleSamples(File extracted);

	protected abstract void handleJre(File extracted, String jreName);

	protected abstract void handleSelfmonitoring(File extracted,
			String selfmonitoringName);

	protected abstract void handleIniFiles(File extracted, final Package currentPackage);

	protected abstract void determineJavaHome(final BufferedReader br, boolean assumeYes) throws IOException;

	@SuppressWarnings("unused")
	private void createSymLink(String workingDirectory, String target,
			String linkName) {
		try {
			String cmd = "ln -s " + target + " " + linkName;
			int waitFor = Runtime.getRuntime().exec(cmd, null,
					new File(workingDirectory)).waitFor();
			if (waitFor != 0) {
				printWarning("Unable to create symlink (target: " + target
						+ " linkName: " + linkName);
			}
		} catch (Exception e) {
			printWarning("Unable to create symlink (target: " + target
					+ " linkName: " + linkName);
		}
	}

	/**
	 * Example: with prefix "p-6.5" and target /home/u/inst, every "/opt/p-6.5" in the script
	 * becomes "/home/u/inst". An I/O error leaves the script as it was and only prints a note; the
	 * return code is not touched.
	 */
	private void replaceInstallationDirectoryInFile(File file,
			File installationDir, String prefix) {
		try {
			FileUtils.replaceStringInFile(file,
					"/opt/" + prefix.trim(), // default prefix: dynatrace-<version>
					installationDir.getAbsolutePath()); // actual target dir
		} catch (IOException e) {
			// if there is some error we simply ignore it and leave original
			// script
			System.out.println("Unable to adjust the init.d script.");
		}
	}

	/**
	 * Copies the stream to the target file in 8 KB chunks. Any failure aborts the installation.
	 * Both streams are closed in finally, and errors while closing are ignored.
	 */
	private void extractEntry(File extracted, JarEntry entry, InputStream is) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(extracted, entry.getName()));
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			int read;
			while ((read = is.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}
		} catch (Throwable t) {
			abortInstallationWithoutStackTrace("Could not extract '"
					+ extracted.getName() + "/" + entry.getName() + "'. "
					+ "Please check the permissions on the installation directory.", t);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * On a 1.4 or 1.5 VM a chmod process is used, because File.setExecutable was added in Java 6.
	 * A version such as "1.6.0_45" takes the setExecutable path.
	 */
	protected void makeExecutable(File file) {
		System.out.println("Making file '" + file.getAbsolutePath()
				+ "' executable...");

		if (vmVersion.startsWith("1.4") || vmVersion.startsWith("1.5")) {
			make14Executable(file);
		} else {
			if (!file.setExecutable(true)) {
				printWarning("Wasn't able to make file '"
						+ file.getAbsolutePath() + "' executable!");
			}
		}
	}

	/**
	 * A non-zero exit status or any exception from the chmod process becomes a warning, which sets
	 * return code 1.
	 */
	private void make14Executable(File file) {
		try {
			int waitFor = Runtime.getRuntime().exec(
					command + file.getName(), null, file.getParentFile())
					.waitFor();
			if (waitFor != 0) {
				printWarning("Wasn't able to make file '"
						+ file.getAbsolutePath() + "' executable!");
			}
		} catch (Exception e) {
			printWarning("Wasn't able to make file '" + file.getAbsolutePath()
					+ "' executable!");
		}
	}

	/**
	 * Also marks the run as finished with warnings through returnCode.
	 */
	private static void printWarning(String message) {
		System.out.println("WARNING: " + message);
		returnCode = 1;
	}

	/**
	 * Applies the default mask of each Permission constant to its path under the target; paths
	 * that were not extracted are passed over by setReadWritePermissions.
	 */
	private void setReadAndWritePermissions(File extracted, BufferedReader br)
			throws IOException {
		setReadWritePermissions(
				new File(extracted, Permission.MIGRATION.getPath()),
				Permission.MIGRATION.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.AGENT_LIB.getPath()),
				Permission.AGENT_LIB.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.AGENT_LIB64.getPath()),
				Permission.AGENT_LIB64.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.AGENT_DOWNLOADS.getPath()),
				Permission.AGENT_DOWNLOADS.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.LOGS.getPath()),
				Permission.LOGS.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.AGENT_CONF.getPath()),
				Permission.AGENT_CONF.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.AGENT_CONF_DTHOSTAGENT_INI.getPath()),
				Permission.AGENT_CONF_DTHOSTAGENT_INI.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.AGENT_CONF_DTWSAGENT_INI.getPath()),
				Permission.AGENT_CONF_DTWSAGENT_INI.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.AGENT_CONF_WSHAREDMEMORY.getPath()),
				Permission.AGENT_CONF_WSHAREDMEMORY.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.TOOLS_MQMAPPINGS_CREATEMQMAPPINGS_SH.getPath()),
				Permission.TOOLS_MQMAPPINGS_CREATEMQMAPPINGS_SH.getMask(), br);
		setReadWritePermissions(
				new File(extracted, Permission.SELFMON_AGENT_DOWNLOADS.getPath()),
				Permission.SELFMON_AGENT_DOWNLOADS.getMask(), br);
	}

	/**
	 * Only existing files are touched. With -p, the user is asked until a mask is confirmed: a
	 * blank line asks again, end of input keeps the default, and only three octal digits pass, so
	 * "755" is accepted while "758" and "75" are rejected. Answering N to the confirmation starts
	 * the question again.
	 */
	protected void setReadWritePermissions(File file, String permissions,
			BufferedReader br) throws IOException {
		if (file != null && file.exists()) {
			if (OVERRIDE_DEFAULT_PERMISSIONS) {
				String readPermission = null;
				boolean accepted = false;
				while (!accepted) {
					System.out
							.println("Please provide the 3 digit bitmask to set on the following file/folder: "
									+ file.getAbsolutePath()
									+ " (default "
									+ permissions + ") :");
					readPermission = br.readLine();
					if (readPermission == null) {
						// no more input, keep the default bitmask
						break;
					}
					if (readPermission.trim().length() == 0) {
						continue;
					}
					readPermission = readPermission.trim();

					if (!readPermission.matches("[0-7][0-7][0-7]")) {
						System.out.println("The entered bitmask ("
								+ readPermission + ")  is invalid");
						continue;
					}
					System.out
							.println("You've entered the following bitmask: "
									+ readPermission);
					System.out.println("Do you want to use this bit mask? (Y/N)");
					if ("y".equalsIgnoreCase(readYesOrNo(br))) {
						permissions = readPermission;
						accepted = true;
					}

				}
			}
			System.out.println("Set read and write permissions on file '"
					+ file.getAbsolutePath() + "' ...");
			try {
				// chmod gets the bare file name and runs in the parent directory; a non-zero
				// status is only a warning.
				int waitFor = Runtime.getRuntime().exec(
						"chmod " + permissions + " " + file.getName(), null,
						file.getParentFile()).waitFor();

				if (waitFor != 0) {
					printWarning("Wasn't able to set permissions for file '"
							+ file.getAbsolutePath() + "' !");
				}
			} catch (Exception e) {
				printWarning("Wasn't able to set permissions for file '"
						+ file.getAbsolutePath() + "' !");
			}
		}
	}

	/**
	 * Looks only at files directly inside the target; the marker file is deleted when the JVM
	 * exits, not right away.
	 */
	protected void verifyInstallation(File extracted) {
		File[] files = extracted.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (!file.isDirectory()) {
				if(file.getName().equalsIgnoreCase("youshouldnothaveunzippedme.txt")) {
					file.deleteOnExit();
				}
			}
		}
	}

	/**
	 * Returns the name to display for an extracted path, or null to hide it. The patterns are
	 * tried in HashMap order, so the first one that decides wins. Take pattern "launchers/P-64/",
	 * whose replacement is "". "launchers/P-64/bin/x" contains it before its end and is rewritten
	 * by StringUtils. "launchers/P-64/" ends with it and is hidden. "launchers/" is a shorter part
	 * of the pattern and is hidden too.
	 */
	public String getModifiedString(String path) {
		Set patterns = getReplacePatterns().keySet();

		Iterator iterator = patterns.iterator();
		while (iterator.hasNext()) {
			String pattern = (String) iterator.next();

			// the replacement directory itself is shown unchanged
			if (((String) getReplacePatterns().get(pattern)).equals(path)) {
				return path;
			}

			// replace patterns in middle and start
			if (path.indexOf(pattern) > -1
					&& path.indexOf(pattern) + pattern.length() != path.length()) {
				return StringUtils.modifiedExtractionMessage(path, pattern,
						(String) getReplacePatterns().get(pattern));
			}

			// don't display removed patterns
			if (path.indexOf(pattern) > -1
					&& path.indexOf(pattern) + pattern.length() == path.length()
					|| pattern.indexOf(path) > -1
					&& path.length() != pattern.length()) {
				return null;
			}

		}
		return path;
	}

	/**
	 * Built from localOsArch and bit, so it must not be called before both are set, as run
	 * ensures. It is rebuilt only while empty, and the Makefile entry makes it non-empty, so later
	 * changes to the platform or bitness are not picked up.
	 */
	private Map getReplacePatterns() {
		if (replacePatterns == null || replacePatterns.isEmpty()) {
			replacePatterns = new HashMap();
			// A chosen bitness maps only its own folders; Bit.BitCross maps the 32- and 64-bit
			// folders alike.
			if (bit != Bit.BitCross) {
				replacePatterns.put("launchers/"
						+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-"
						+ String.valueOf(bit.getBit()) + "/", "");
				replacePatterns.put("adk/"
						+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-"
						+ String.valueOf(bit.getBit()) + "/agent/", "adk/");
				replacePatterns.put("agent/"
						+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-"
						+ String.valueOf(bit.getBit()) + "/agent/", "agent/");
			} else {
				replacePatterns.put("launchers/"
						+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-"
						+ String.valueOf(Bit.Bit32) + "/", "");
				replacePatterns.put("adk/"
						+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-"
						+ String.valueOf(Bit.Bit32) + "/agent/", "adk/");
				replacePatterns.put("agent/"
						+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-"
						+ String.valueOf(Bit.Bit32) + "/agent/", "agent/");

				replacePatterns.put("launchers/"
						+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-"
						+ String.valueOf(Bit.Bit64) + "/", "");
				replacePatterns.put("adk/"
						+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-"
						+ String.valueOf(Bit.Bit64) + "/agent/", "adk/");
				replacePatterns.put("agent/"
						+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-"
						+ String.valueOf(Bit.Bit64) + "/agent/", "agent/");
			}

			// The platform Makefile is shown under the plain name Makefile, whatever the bitness.
			replacePatterns.put("Makefile."
					+ OsArch.getQBPrefixFromOsArch(localOsArch) + ".installer",
					"Makefile");
		}

		return replacePatterns;
	}

	protected String readYesOrNo(BufferedReader br) throws IOException {
		// Accepts y or n in either case and asks again for anything else; "yes" is asked again,
		// and the answer comes back in lower case.
		String input = br.readLine().toLowerCase();
		while (!input.equals("n") && !input.equals("y")) {
			System.out.print("Please type 'Y' or 'N': ");
			input = br.readLine().toLowerCase();
		}
		return input;
	}
}
