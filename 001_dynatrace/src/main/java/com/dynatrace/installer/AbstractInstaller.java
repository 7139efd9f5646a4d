/*
 * Unpacks the jar this installer runs from into a directory chosen by the user and prepares that
 * directory for the local platform. mainInstaller turns command-line flags into static switches,
 * finds the jar path from the class loader URL of Installer.class, calls the checkVersion hook and
 * then run. run reads the manifest, fixes the platform (detected or forced) and the bitness,
 * prompts for the target directory, filters the jar entries by platform, bitness and package type,
 * extracts them through handleEntry, and then calls the abstract hooks for launchers, JREs,
 * agents, ADK libraries, samples, ini files and executables before setting permissions. The
 * statics localOsArch and bit are assigned in run and read by the entry filter and
 * getReplacePatterns, so those must run afterwards. printWarning sets returnCode to 1, and
 * mainInstaller then exits with that status even though the installation completed.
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Base class for the installers; extracts the content of the installer jar and prepares the installation.
 */
public abstract class AbstractInstaller {
   /**
    * Chunk size, in bytes, that extractEntry uses to copy each jar entry to disk.
    */
   private static final int IO_BUFFER_SIZE = 8192;

   /**
    * Shell command prefix used by make14Executable; the bare file name is appended and the command
    * runs in the file's parent directory.
    */
   private static final String command = "chmod +x ";

   /**
    * Read once when the class loads; makeExecutable checks whether it starts with "1.4" or "1.5"
    * to choose between a shell chmod and File.setExecutable.
    */
   protected static final String vmVersion = System.getProperty("java.version");
   public static String javaHome = null;
   /**
    * Stays 0 unless printWarning runs; mainInstaller exits with any nonzero value once run has
    * returned.
    */
   private static int returnCode = 0;
   /**
    * Set by -f/-force; run then asks the user for the target platform instead of detecting and
    * verifying it.
    */
   private static boolean FORCE_EXTRACT = false;
   /**
    * Set by -d/-debug; enables the manifest dump in run and stack traces in
    * abortInstallationWithoutStackTrace.
    */
   private static boolean DEBUG_MODE = false;
   /**
    * Set by -s/-skipVMCheck; it is not read in this class, and the flag is left for checkVersion
    * overrides.
    */
   protected static boolean SKIP_JAVA_VERSION_CHECK = false;

   /**
    * Null until run assigns it from detection or from the forced choice; the entry filter,
    * getReplacePatterns and the ZOS, WINDOWS and isIBM branches all read it.
    */
   public static OsArch localOsArch = null;
   /**
    * Assigned in run, either from the user's 32/64 choice or as Bit.BitCross; a non-null value
    * selects the "<prefix>-<bit>" directory layout for launchers and the server helper agent, and
    * a null value selects the per-OsArch layout.
    */
   public static Bit bit = null;
   /**
    * Built lazily by getReplacePatterns, mapping a path fragment to its replacement for the
    * extraction log; an empty map is rebuilt on the next call.
    */
   private Map replacePatterns;

   public void mainInstaller(String[] args) {
      String vmName = System.getProperty("java.vm.name");
      // The VM is rejected by its java.vm.name; the abort exits with -1 before any argument is
      // parsed.
      if (vmName != null && vmName.equals("GNU libgcj")) {
         abortInstallationWithoutStackTrace("GNU java is not supported!", null);
      }

      if (args != null && args.length > 0) {
         for (int i = 0; i < args.length; i++) {
            // Each test needs both the substring and the exact length, so only the literal flag
            // matches; for example "-fx" has length 3 and falls through to the invalid-argument
            // branch. Both help and invalid arguments exit with status 0 without installing
            // anything.
            if ((args[i].indexOf("-f") > -1 && args[i].length() == 2) || (args[i].indexOf("-force") > -1 && args[i].length() == 6)) {
               FORCE_EXTRACT = true;
            } else if ((args[i].indexOf("-d") > -1 && args[i].length() == 2) || (args[i].indexOf("-debug") > -1 && args[i].length() == 6)) {
               DEBUG_MODE = true;
            } else if ((args[i].indexOf("-s") > -1 && args[i].length() == 2) || (args[i].indexOf("-skipVMCheck") > -1 && args[i].length() == 12)) {
               SKIP_JAVA_VERSION_CHECK = true;
            } else if ((args[i].indexOf("-h") > -1 && args[i].length() == 2) || (args[i].indexOf("-help") > -1 && args[i].length() == 5)) {
               System.out.println(" -f/-force  to force the installation on the current platform");
               System.out.println(" -s/-skipVMCheck to skip Java Version check");
               System.out.println(" -h/-help  to see this help message");
               System.exit(0);
            } else {
               System.out.println("Invalid argument given!");
               System.out.println(" use <installer> -h to list all the available arguments");
               System.exit(0);
            }
         }
      }

      // The name is the filesystem path of the running jar and is later opened with JarFile in
      // run.
      String name = getInstallerName();
      if (name == null) {
         abortInstallationWithoutStackTrace("Could not retrieve Installer name.", null);
      }
      System.out.println("Running installer " + name);

      // Runs before any file is touched, so an override can stop the installation before
      // extraction.
      checkVersion();

      // Any Throwable escaping run, including runtime exceptions from the hooks, ends in exit -1;
      // abortInstallationWithoutStackTrace never returns.
      try {
         run(name);
      } catch (Throwable t) {
         abortInstallationWithoutStackTrace("Installation failed unexpectedly", t);
      }
      // A nonzero code here comes from printWarning, meaning the files were installed but some
      // permission or link step failed.
      if (returnCode != 0) {
         System.exit(returnCode);
      }
   }

   /**
    * Hook called before run; this base version does nothing.
    */
   protected void checkVersion() {
   }

   /**
    * Caches the Class loaded by getInstallerName so that loadClass runs at most once.
    */
   private static Class abstractInstallerClass;

   /**
    * The resource URL looks like "jar:file:/tmp/my%20inst.jar!/.../Installer.class"; only %20 is
    * decoded, giving a space, the slice starts at the first '/' (index 9 here) and ends before the
    * last '!', which yields "/tmp/my inst.jar". If the URL holds no '!', to becomes -1 and
    * substring throws.
    */
   private static String getInstallerName() {
      String location = (abstractInstallerClass == null
            ? (abstractInstallerClass = loadClass("com.dynatrace.installer.AbstractInstaller"))
            : abstractInstallerClass).getClassLoader().getResource("com/dynatrace/installer/Installer.class").toString();
      location = location.replaceAll("%20", " ");
      int from = Math.max(0, location.indexOf('/'));
      int to = Math.min(location.lastIndexOf('!'), location.length());
      return location.substring(from, to);
   }

   /**
    * Executes the installation process.
    *
    * @param name
    *           The name of the installation jar file.
    * @throws Exception
    */
   private void run(String name) throws Exception {
      // This one reader over System.in is shared by every prompt in run and its helpers; it is
      // closed in the finally block.
      BufferedReader br =
            new BufferedReader(new InputStreamReader(System.in));
      JarFile jar = null;

      try {
         jar = new JarFile(name);
         // Built from the three manifest version attributes, so major 5, minor 6 and revision 0
         // end in "-5.6.0"; it is kept separately because the init.d scripts are rewritten against
         // "/opt/" plus this value even when a prefix attribute overrides the directory.
         String defaultPrefix = "dynatrace-" + jar.getManifest().getMainAttributes().getValue("version-major") +
               "." + jar.getManifest().getMainAttributes().getValue("version-minor") +
               "." + jar.getManifest().getMainAttributes().getValue("version-revision");
         // A manifest prefix, when present, becomes the proposed directory; it is relative to the
         // working directory unless it is absolute.
         String prefix = jar.getManifest().getMainAttributes().getValue("prefix");
         if (prefix == null) {
            prefix = defaultPrefix;     // guess if no prefix attribute is specified in the MANIFEST
         }

         InstallerHelperClass.printHeader(jar.getManifest().getMainAttributes(), vmVersion);

         if (DEBUG_MODE) {
            System.err.println("Loading from " + name + ": "
                  + jar.getManifest().getMainAttributes().entrySet());
         }

         // A manifest that maps to no known package aborts before any platform checks.
         Package currentPackage = InstallerHelperClass.getPackageFromInstallerAttributes(jar.getManifest().getMainAttributes());
         if (currentPackage == null) {
            abortInstallationWithoutStackTrace("Invalid package, please contact your system vendor.", null);
         }

         // Without force, the detected platform must pass verifyInstallerWithCurrentPlatform,
         // which signals a mismatch with UnsupportedOperationException; with force, the user
         // chooses the platform through br instead.
         if (!FORCE_EXTRACT) {
            try {
               localOsArch = OsArch.fromLocalOsPlatform();
               System.out.println("Detected OS/Arch: " + localOsArch);
               System.out.println("-----------------------------------------------------------------------------");

               //checks if installer can be installed on this platform
               currentPackage.verifyInstallerWithCurrentPlatform(localOsArch);
            } catch (UnsupportedOperationException e) {
               abortInstallationWithoutStackTrace("Error while checking if this installer can be installed on this platform.", e);
            }
         } else {
            try {
               localOsArch = InstallerHelperClass.determinePlatformToForce(currentPackage, br);
            } catch (UnsupportedOperationException e) {
               abortInstallationWithoutStackTrace("Error while determining platform to force.", e);
            }
         }

         // The user is asked for 32 or 64 bit only for bit-cross packages that are neither ADK nor
         // Unix agent installers; every other package gets BitCross, which makes
         // getReplacePatterns register both bitnesses.
         if (currentPackage.isBitCross(currentPackage) && !currentPackage.isAdkInstaller() && !currentPackage.isAgentUnix()) {
            // Determine whether to use 32bit or 64bit Java
            bit = InstallerHelperClass.getBitToInstall(localOsArch, br);
         } else {
            bit = Bit.BitCross;
         }

         // Determine the installation directory
         prefix = determineInstallationDirectory(prefix, br);

         // The directory string returned by the prompt loop is the installation root for every
         // later path in run.
         File extracted = new File(prefix);
         // For an existing directory yesNo is called once, and a second time when it already holds
         // an earlier installation; an UnsupportedOperationException from either aborts with only
         // the exception's message.
         if (extracted.exists()) {
            System.out.println("Installation directory '" + extracted.getAbsolutePath() + "' already exists.");
            //check for rewrite installation of a dynaTrace product if target is not empty
            try {
               InstallerHelperClass.yesNo(br);
               if (InstallerHelperClass.isAlreadyDynaTraceInstallation(extracted)) {
                  InstallerHelperClass.yesNo(br);
               }
            } catch (UnsupportedOperationException e) {
               abortInstallationWithoutStackTrace(null, e);
            }
         } else {
            // mkdirs also creates missing parent directories; if it returns false the installer
            // aborts before extraction.
            if (!extracted.mkdirs()) {
               abortInstallationWithoutStackTrace("Failed to create directory '" + extracted.getAbsolutePath() + "'.", null);
            }
         }

         // currently we do not check for enough diskspace on z/OS
         if (localOsArch != OsArch.ZOS) {
            // Check  if there is enough diskspace
            String requiredDiskspaceStr = jar.getManifest().getMainAttributes().getValue("required-diskspace");
            // The attribute is required on every platform except ZOS, and a missing or non-numeric
            // value aborts the installation.
            if (requiredDiskspaceStr == null) {
               abortInstallationWithoutStackTrace("Invalid manifest: missing 'required-diskspace' attribute.", null);
            }
            try {
               long requiredDiskspace = Long.parseLong(requiredDiskspaceStr);
               // checkDiskspace is a no-op here, so the check exists only in subclasses that
               // override it.
               checkDiskspace(extracted, requiredDiskspace);
            } catch (NumberFormatException e) {
               abortInstallationWithoutStackTrace("Invalid 'required-diskspace' attribute in manifest.", e);
            }
         }

         // Java home is settled before extraction and only for Unix installers.
         if (currentPackage.isUnixInstaller()) {
            determineJavaHome(br);
         }

         Enumeration entries = jar.entries();
         JarEntry entry = null;
         InputStream is = null;
         // Timing starts after all prompts, so the reported duration covers extraction and
         // post-processing only.
         long starttime = System.currentTimeMillis();

         while (entries.hasMoreElements()) {
            // The filter drops the installer's own classes (com/, org*, META-INF/); keeps
            // launchers/ and dtserverhelperagent/ entries only for the local platform directory,
            // or for "<prefix>-<bit>" when bit is set; keeps agent/ entries only for downloads and
            // the local prefix unless the package is neither Unix nor ADK-cross; keeps
            // jre.linux.x86 only for Bit32 and jre.linux.x64 only for Bit64; and keeps each init.d
            // service script only for matching package types.
            entry = (JarEntry) entries.nextElement();
            //don't overwrite neither META-INF nor our binaries
            if (!entry.getName().startsWith("com/") && !entry.getName().startsWith("META-INF/")
                  && !entry.getName().startsWith("org")
                  && (!entry.getName().startsWith("launchers/")
                  || (bit == null && entry.getName().startsWith("launchers/" + localOsArch.toString() + "/"))
                  || (bit != null && entry.getName().startsWith("launchers/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(bit.getBit()))))
                  && (!entry.getName().startsWith("agent/") || entry.getName().startsWith("agent/downloads")
                  || entry.getName().startsWith("agent/" + OsArch.getQBPrefixFromOsArch(localOsArch))
                  || (!currentPackage.isUnixInstaller() && !currentPackage.isAdkCrossInstaller()))
                  && (!entry.getName().endsWith("Makefile.") || entry.getName().endsWith("Makefile." + OsArch.getQBPrefixFromOsArch(localOsArch) + ".installer"))
                  && (!entry.getName().startsWith("jre.")
                  || (!(bit != Bit.Bit32 && entry.getName().startsWith("jre.linux.x86"))
                  && !(bit != Bit.Bit64 && entry.getName().startsWith("jre.linux.x64"))))
                  && (!entry.getName().startsWith("init.d")
                  || ((!entry.getName().startsWith("init.d/dynaTraceServer") || currentPackage.isServerOrFullLinuxInstaller())
                  && (!entry.getName().startsWith("init.d/dynaTraceFrontendServer") || currentPackage.isServerOrFullLinuxInstaller())
                  && (!entry.getName().startsWith("init.d/dynaTraceBackendServer") || currentPackage.isServerOrFullLinuxInstaller())
                  && (!entry.getName().startsWith("init.d/dynaTraceCollector") || currentPackage.isCollectorOrFullLinuxInstaller())
                  && (!entry.getName().startsWith("init.d/dynaTraceHostagent") || ((currentPackage.isFullInstaller() || currentPackage.isAgentInstaller()) && !currentPackage.isZos() && !currentPackage.isDarwin()))))
                  && (!entry.getName().startsWith("dtserverhelperagent/")
                  || (bit == null && entry.getName().startsWith("dtserverhelperagent/" + localOsArch.toString() + "/"))
                  || (bit != null && entry.getName().startsWith("dtserverhelperagent/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(bit.getBit()))))) {
               // An "adk" entry outside "adk/<local prefix>" is skipped only when its name
               // contains the prefix of some supported ADK platform; for local prefix A,
               // "adk/B-32/lib" with B in the list is dropped, while an adk entry naming no
               // platform is kept.
               if (entry.getName().startsWith("adk") && !entry.getName().startsWith("adk/" + OsArch.getQBPrefixFromOsArch(localOsArch))) {
                  // skip ADK entries that belong to a different platform
                  OsArch[] skipCandidates = OsArch.getAllSupportedPlatforms(InstallerType.ADK);
                  boolean skip = false;
                  for (int i = 0; i < skipCandidates.length; i++) {
                     if (entry.getName().indexOf(OsArch.getQBPrefixFromOsArch(skipCandidates[i])) > -1) {
                        // We have an ADK native library that was compiled on a different platform than the one we want to install
                        skip = true;
                        break;
                     }
                  }
                  if (skip) {
                     // We do not want to install this library
                     continue;
                  }
               }

               // Names are compared whole and case-insensitively, so only root-level ini files are
               // affected: isIBM platforms get the ".ibm.ini" variants and all others get the
               // plain ones.
               if ((entry.getName().equalsIgnoreCase("dtserver.ini")
                     || entry.getName().equalsIgnoreCase("dtcollector.ini")
                     || entry.getName().equalsIgnoreCase("dtanalysisserver.ini")) && localOsArch.isIBM()) {
                  // if we are installing on an ibm platform we don't want to copy the original dt*.ini files.
                  continue;
               } else if ((entry.getName().equalsIgnoreCase("dtserver.ibm.ini")
                     || entry.getName().equalsIgnoreCase("dtcollector.ibm.ini")
                     || entry.getName().equalsIgnoreCase("dtanalysisserver.ibm.ini")) && !localOsArch.isIBM()) {
                  // this is not an ibm platform so skip the 'ibm' ini files.
                  continue;
               }

               //don't want to copy that files to the users filesystem during packaging
               if (entry.getName().equalsIgnoreCase("youshouldnothaveunzippedme.txt")) {
                  continue;
               }

               // The rewritten path only changes the log line; the entry is still written under
               // its original name, and a null result suppresses the line.
               String modified = getModifiedString(entry.getName());
               if (modified != null) {
                  System.out.println("Extracting: " + extracted.getName() + "/" + modified);
               }

               // extractEntry does not create parent directories, so a file entry can be written
               // only after the directory above it exists, either from an earlier directory entry
               // or from the root.
               if (entry.isDirectory()) {
                  new File(extracted, entry.getName()).mkdirs();
               } else {
                  is = jar.getInputStream(entry);
                  handleEntry(entry, extracted, is);
                  is.close();

                  // on z/OS, check if we need to convert the file to EBCDIC
                  if (localOsArch == OsArch.ZOS && ZosUtils.requiresConversion(entry.getName())) {
                     File extractedFile = new File(extracted, entry.getName());
                     try {
                        FileConverter.ascii2ebcdic(extractedFile);
                     } catch (IOException e) {
                        // if converting is not possible, just output a warning and continue with the installation
                        System.err.println("Failed to convert the file '" + extractedFile.getAbsolutePath() + "' from ASCII TO EBCDIC: " + e.getMessage());
                        System.err.println("  => Please use the following command to convert the file '" + extractedFile.getAbsolutePath() + "' from ASCII TO EBCDIC: ");
                        System.err.println("  iconv -f ISO8859-1 -t IBM-1047 < file> <outfile>");
                     }
                  }
               }
            }
         }

         // Post-processing uses the same split as the filter: "<prefix>-<bit>" folders go to
         // handleNewLaunchers, per-OsArch folders to handleLauncher.
         if ((new File(extracted, "launchers/")).exists()) {
            if (bit != null) {
               handleNewLaunchers(extracted);
            } else {
               handleLauncher(extracted);
            }
         }

         // Only one JRE folder is processed; if both exist, the x86 one is used.
         if ((new File(extracted, "jre.linux.x86")).exists()) {
            handleJre(extracted, "jre.linux.x86");
         } else if ((new File(extracted, "jre.linux.x64")).exists()) {
            handleJre(extracted, "jre.linux.x64");
         }

         // This matches the agent filter: Unix and ADK-cross packages extracted only their own
         // agent folder and need handleAgents to arrange it.
         if ((new File(extracted, "agent/")).exists() && (currentPackage.isUnixInstaller() || currentPackage.isAdkCrossInstaller())) {
            handleAgents(extracted);
         }

         // Each init.d script has "/opt/<defaultPrefix>" replaced by the real absolute
         // installation path and is then made executable; subdirectories are not entered.
         File initdFolder = new File(extracted, "init.d");
         if (initdFolder.exists() && initdFolder.isDirectory()) {
            // iterate over all files inside the init.d folder
            File[] files = initdFolder.listFiles();
            for (int i = 0; i < files.length; i++) {
               if (files[i].isFile()) {
                  replaceInstallationDirectoryInFile(files[i], extracted, defaultPrefix);
                  makeExecutable(files[i]);
               }
            }
         }

         // Same dispatch on bit as for the launchers.
         if ((new File(extracted, "dtserverhelperagent/")).exists()) {
            if (bit != null) {
               handleNewServerHelperAgent(extracted);
            } else {
               handleServerHelperAgent(extracted);
            }
         }

         // ADK libraries are handled only when both the -32 and the -64 folders for the local
         // prefix were extracted; an UnsupportedOperationException from the hook aborts.
         if ((new File(extracted, "adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-32/")).exists()
               && (new File(extracted, "adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-64/")).exists()) {
            try {
               handleAdkLibs(extracted);
            } catch (UnsupportedOperationException e) {
               abortInstallationWithoutStackTrace(null, e);
            }
         }

         // Samples are processed only for ADK-cross and ADK-darwin packages.
         if ((new File(extracted, "samples/")).exists() && (currentPackage.isAdkCrossInstaller() || currentPackage.isaAdkDarwinInstaller())) {
            handleSamples(extracted);
         }

         // handle ini files
         if (currentPackage.isUnixInstaller() || currentPackage.isAnalysisServer() || currentPackage.isCollectorOrFullLinuxInstaller()) {
            handleIniFiles(extracted, currentPackage);
         }

         // The subclass hook runs first, then handleBinaries marks the agent binaries in agent/lib
         // and agent/lib64 executable.
         handleExecutableFiles(extracted);
         handleBinaries(extracted);

         // Skipped on WINDOWS because setReadWritePermissions runs the chmod command.
         if (localOsArch != OsArch.WINDOWS) {
            // default file permissions for file upload and log files
            setReadAndWritePermissions(extracted);
         }

         // Each listed relative path is made executable only if it was extracted; missing paths
         // are skipped without a warning.
         if (currentPackage.isEasyTravelInstaller()) {
            List l = EasyTravelExecutables.getMakeEasyTravelExecutables();
            for (int i = 0; i < l.size(); i++) {
               String filePath = (String) l.get(i);
               File easyTravelFile = new File(extracted, filePath);
               if (easyTravelFile.exists()) {
                  makeExecutable(easyTravelFile);
               }
            }
         }

         // This last step only schedules cleanup of the marker file.
         verifyInstallation(extracted);

         // Integer division truncates, so 2,500 ms is reported as "2s".
         long duration = System.currentTimeMillis() - starttime;
         System.out.println("Installation finished successfully in "
               + (duration / 1000) + "s");
      } finally {
         // abortInstallationWithoutStackTrace calls System.exit, which does not run this block, so
         // the reader and jar are closed here only on normal completion or when an exception
         // escapes.
         br.close();
         if (jar != null) {
            jar.close();
         }
      }
   }

   /**
    * Loops until the user accepts the proposed path: "N" asks for a new path and proposes it
    * again, "Y" returns it, and readYesOrNo rejects any other answer.
    */
   private String determineInstallationDirectory(String prefix, BufferedReader br) throws IOException {
      boolean isOk = false;

      while (!isOk) {
         System.out.println("The product will be installed to "
               + new File(prefix).getAbsolutePath() + ". Do you want "
               + "to install to this directory? (Y/N)");
         if ("n".equalsIgnoreCase(readYesOrNo(br))) {
            System.out.println("Please set the new installation directory/path:");
            String input = br.readLine();
            prefix = input.toString();
         } else {
            isOk = true;
         }
      }

      return prefix;
   }

   /**
    * Prints "<msg> Aborting installer..." (or just the suffix when msg is null), then the
    * throwable's message, and a stack trace only in debug mode; it never returns, since it exits
    * with -1.
    */
   protected static void abortInstallationWithoutStackTrace(String msg, Throwable t) {
      System.err.println((msg != null ? msg + " " : "") + "Aborting installer...");

      if (t != null && t.getMessage() != null) {
         System.err.println(t.getMessage());
      }
      if (t != null && DEBUG_MODE) {
         t.printStackTrace();
      }
      System.exit(-1);
   }

   /**
    * No-op hook called by run with the target directory and the byte count from the manifest,
    * except on ZOS.
    */
   protected void checkDiskspace(File extracted, long requiredDiskspace) {
   }

   /**
    * Default handling writes the entry unchanged; subclasses can override it to process entries in
    * another way.
    */
   protected void handleEntry(JarEntry entry, File extracted, InputStream is) {
      extractEntry(extracted, entry, is);
   }

   protected abstract boolean isPacked(JarEntry entry);

   protected abstract void handleExecutableFiles(File extracted);

   /**
    * Marks the three agent binaries executable in both the 32-bit and 64-bit lib folders; any
    * folder or file that is absent is skipped.
    */
   protected void handleBinaries(File extracted) {
      // handle used binaries in agent
      String folder = "agent/lib";
      String filename = "dthostagent";
      makeBinaryExecutable(extracted, folder, filename);

      filename = "dtwsagent";
      makeBinaryExecutable(extracted, folder, filename);

      filename = "dtzagent";
      makeBinaryExecutable(extracted, folder, filename);

      // handle used binaries (64bit) in agent
      folder = "agent/lib64";
      filename = "dthostagent";
      makeBinaryExecutable(extracted, folder, filename);

      filename = "dtwsagent";
      makeBinaryExecutable(extracted, folder, filename);

      filename = "dtzagent";
      makeBinaryExecutable(extracted, folder, filename);
   }

   /**
    * Missing folders or files are ignored without a warning, so packages without these binaries
    * pass.
    */
   protected void makeBinaryExecutable(File extracted, String folder, String filename) {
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

   protected abstract void handleJre(File extracted, String jreFolder);

   protected abstract void handleIniFiles(File extracted, Package aPackage);

   protected abstract void determineJavaHome(BufferedReader br) throws IOException;

   private void createSymLink(String workingDirectory, String target, String linkName) {
      try {
         String cmd = "ln -s " + target + " " + linkName;

         if (Runtime.getRuntime().exec(cmd, null, new File(workingDirectory)).waitFor() != 0) {
            printWarning("Unable to create symlink (target: " + target + " linkName: " + linkName);
         }
      } catch (Exception e) {
         printWarning("Unable to create symlink (target: " + target + " linkName: " + linkName);
      }
   }

   /**
    * Replaces all occurrences of 'prefix' with the actual installation directory in the given init.d script.
    *
    * @param file
    *           The file where the prefix will be replaced.
    * @param installationDir
    *           The installation directory
    * @param prefix
    *           The prefix within the init.d script
    */
   private void replaceInstallationDirectoryInFile(File file, File installationDir, String prefix) {
      // The search string is "/opt/" plus the trimmed prefix; a read or write failure prints a
      // notice but, unlike printWarning, leaves returnCode at 0.
      try {
         FileUtils.replaceStringInFile(file, "/opt/" + prefix.trim(), installationDir.getAbsolutePath());
      } catch (IOException e) {
         // just print a warning and continue
         System.out.println("Unable to adjust the init.d script.");
      }
   }

   /**
    * Copies the stream in IO_BUFFER_SIZE chunks into a file at the entry's relative path,
    * overwriting any existing file; any Throwable aborts the installation, and both streams are
    * closed in the finally block.
    */
   private void extractEntry(File extracted, JarEntry entry, InputStream is) {
      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(new File(extracted, entry.getName()));
         byte[] b = new byte[IO_BUFFER_SIZE];
         int read;
         while ((read = is.read(b)) != -1) {
            fos.write(b, 0, read);
         }
      } catch (Throwable t) {
         abortInstallationWithoutStackTrace("Could not extract '" + extracted.getName() + "/" + entry.getName()
               + "'. Please check the permissions on the installation directory.", t);
      } finally {
         try {
            if (is != null) {
               is.close();
            }
         } catch (IOException e) {
            // ignore
         }
         try {
            if (fos != null) {
               fos.close();
            }
         } catch (IOException e) {
            // ignore
         }
      }
   }

   /**
    * File.setExecutable was added in Java 6, so 1.4 and 1.5 VMs fall back to the shell;
    * setExecutable(true) sets only the owner's execute bit, and a false result becomes a warning.
    */
   protected void makeExecutable(File file) {
      System.out.println("Making file '" + file.getAbsolutePath() + "' executable...");
      if (vmVersion.startsWith("1.4") || vmVersion.startsWith("1.5")) {
         make14Executable(file);
      } else {
         if (!file.setExecutable(true)) {
            printWarning("Wasn't able to make file '" + file.getAbsolutePath() + "' executable!");
         }
      }
   }

   private void make14Executable(File file) {
      try {
         // Runtime.exec(String) splits the command on whitespace, so the file name reaches chmod
         // as one argument only if it has no spaces; a nonzero exit status or any exception
         // becomes a warning.
         if (Runtime.getRuntime().exec(command + file.getName(), null, file.getParentFile()).waitFor() != 0) {
            printWarning("Wasn't able to make file '" + file.getAbsolutePath() + "' executable!");
         }
      } catch (Exception e) {
         printWarning("Wasn't able to make file '" + file.getAbsolutePath() + "' executable!");
      }
   }

   /**
    * Besides printing, it sets the process exit status to 1 through returnCode; the installation
    * continues.
    */
   private static void printWarning(String message) {
      System.out.println("WARNING: " + message);
      returnCode = 1;
   }

   /**
    * Paths that do not exist are skipped by setReadWritePermissions; lib and lib64 get 755, while
    * the upload, log and config paths get 777.
    */
   private void setReadAndWritePermissions(File extracted) {
      // default file permissions for file upload and log files
      setReadWritePermissions(new File(extracted, "migration"), "777");
      setReadWritePermissions(new File(extracted, "agent/lib/"), "755");
      setReadWritePermissions(new File(extracted, "agent/lib64/"), "755");
      setReadWritePermissions(new File(extracted, "agent/downloads"), "777");
      setReadWritePermissions(new File(extracted, "log"), "777");
      setReadWritePermissions(new File(extracted, "agent/conf"), "777");
      setReadWritePermissions(new File(extracted, "agent/conf/dthostagent.ini"), "777");
      setReadWritePermissions(new File(extracted, "agent/conf/dtwsagent.ini"), "777");
      setReadWritePermissions(new File(extracted, "agent/conf/dynaTraceWebServerSharedMemory"), "777");
      setReadWritePermissions(new File(extracted, "tools/mqmappings/createmqmappings.sh"), "777");
   }

   /**
    * Runs "chmod <permissions> <name>" in the parent directory, so the same whitespace splitting
    * as in make14Executable applies; null or missing files are skipped, and a failure turns into a
    * warning.
    */
   protected void setReadWritePermissions(File file, String permissions) {
      if (file != null && file.exists()) {
         System.out.println("Set read and write permissions on file '" + file.getAbsolutePath() + "' ...");
         try {
            if (Runtime.getRuntime().exec("chmod " + permissions + " " + file.getName(), null, file.getParentFile()).waitFor() != 0) {
               printWarning("Wasn't able to set permissions for file '" + file.getAbsolutePath() + "' !");
            }
         } catch (Exception e) {
            printWarning("Wasn't able to set permissions for file '" + file.getAbsolutePath() + "' !");
         }
      }
   }

   /**
    * Only top-level regular files are checked, and the marker is removed when the JVM exits;
    * extraction already skips the marker entry, so this deletes a copy that was already in the
    * directory.
    */
   protected void verifyInstallation(File extracted) {
      File[] files = extracted.listFiles();

      for (int i = 0; i < files.length; i++) {
         File file = files[i];

         if (!file.isDirectory()) {
            if (file.getName().equalsIgnoreCase("youshouldnothaveunzippedme.txt")) {
               file.deleteOnExit();
            }
         }
      }
   }

   /**
    * The first pattern that decides wins, in HashMap order: a path equal to a replacement value is
    * returned unchanged; a path containing the pattern but not ending with it gets a rewritten
    * message; a path ending with the pattern, or that is a shorter part of it, returns null; with
    * no match the path is returned as is. For the pattern "launchers/<p>-64/",
    * "launchers/<p>-64/bin/x" is rewritten, while "launchers/" and "launchers/<p>-64/" return
    * null.
    */
   public String getModifiedString(String path) {

      Set patterns = getReplacePatterns().keySet();
      Iterator iterator = patterns.iterator();

      while (iterator.hasNext()) {
         String pattern = (String) iterator.next();

         if (getReplacePatterns().get(pattern).equals(path)) {
            return path;
         }

         if (path.indexOf(pattern) > -1
               && !(path.indexOf(pattern) + pattern.length() == path.length())) {
            return StringUtils.modifiedExtractionMessage(path, pattern, (String) getReplacePatterns().get(pattern));
         } else if (path.indexOf(pattern) > -1
               && path.indexOf(pattern) + pattern.length() == path.length()
               || (pattern.indexOf(path) > -1 && !(path.length() == pattern.length()))) {
            return null;
         }
      }

      return path;
   }

   /**
    * Reads localOsArch and bit, so it must not run before run has assigned both; for BitCross the
    * three launcher, adk and agent patterns are added for both Bit32 and Bit64, and otherwise only
    * for the chosen bit.
    */
   private Map getReplacePatterns() {
      if (replacePatterns == null || replacePatterns.isEmpty()) {

         replacePatterns = new HashMap();

         if (bit != Bit.BitCross) {
            replacePatterns.put("launchers/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(bit.getBit()) + "/", "");
            replacePatterns.put("adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(bit.getBit()) + "/agent/", "adk/");
            replacePatterns.put("agent/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(bit.getBit()) + "/agent/", "agent/");
         } else {
            replacePatterns.put("launchers/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(Bit.Bit32) + "/", "");
            replacePatterns.put("adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(Bit.Bit32) + "/agent/", "adk/");
            replacePatterns.put("agent/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(Bit.Bit32) + "/agent/", "agent/");

            replacePatterns.put("launchers/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(Bit.Bit64) + "/", "");
            replacePatterns.put("adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(Bit.Bit64) + "/agent/", "adk/");
            replacePatterns.put("agent/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + String.valueOf(Bit.Bit64) + "/agent/", "agent/");
         }

         // This entry is added for every bitness, so installer Makefiles are always logged under
         // the name "Makefile".
         replacePatterns.put("Makefile." + OsArch.getQBPrefixFromOsArch(localOsArch) + ".installer", "Makefile");
      }

      return replacePatterns;
   }

   /**
    * Asks an user to confirm installation with 'Y/N'.
    *
    * @param br
    *           A {@link BufferedReader}
    * @return The input of the user that is definitely 'y' or 'n'.
    * @throws IOException
    */
   protected String readYesOrNo(BufferedReader br) throws IOException {
      // Input is lowercased, so "Y" and "y" both return "y"; any other line, including an empty
      // one, prompts again.
      String input = br.readLine().toLowerCase();
      while (!input.equals("n") && !input.equals("y")) {
         System.out.print("Please type 'Y' or 'N': ");
         input = br.readLine().toLowerCase();
      }
      return input;
   }

   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
    * the original as its cause, so callers such as getInstallerName need no try block.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }
}
