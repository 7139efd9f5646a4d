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
import java.io.Reader;
import java.io.Writer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileSystemUtils;

/**
 * Class to handle Installer behavior.
 * 
 *
 */
public final class Installer extends AbstractInstaller {

	/**
	 * Constructs a new Installer.
	 */
	public Installer() {
		super();
	}
	
	/**
	 * The main method for the Installer.
	 * 
	 * @param args	command line arguments
	 */
	public static void main(String[] args) {
		Installer installer = new Installer();
		installer.mainInstaller(args);
	}

    @Override
    protected void checkVersion() {
        // Only the 1.4 and 1.5 prefixes are rejected, with exit code -1; any other version string
        // passes here.
        if (vmVersion.startsWith("1.4")) {
        	System.err.println("This installer does not support Java 1.4. Please use Java 1.6 or higher.");
        	System.exit(-1);
        } else if (vmVersion.startsWith("1.5")) {
        	System.err.println("This installer does not support Java 1.5. Please use Java 1.6 or higher.");
        	System.exit(-1);
        }
    }
	
	@Override
	protected void checkDiskspace(File extracted, long diskspace) {
		// A size of zero is taken as a corrupt manifest, not as needing no space. freeSpaceKb
		// reports kilobytes, so diskspace is compared as kilobytes too.
		if(diskspace != 0L) {
			long sizeKb = 0l;
			try {
				sizeKb = FileSystemUtils.freeSpaceKb(extracted.getAbsolutePath());
			} catch(IOException e) {
				abortInstallationWithoutStackTrace("Could not determine free disk space.", e);
			}
			if(sizeKb < diskspace) {
				abortInstallationWithoutStackTrace("Not enough free disk space available.", null);
			}
		} else {
			abortInstallationWithoutStackTrace("Manifest of installer seems to be corrupt.", null);
		}
	}

	@Override
	protected boolean isPacked(JarEntry entry) {
		// An entry counts as packed only when it ends in ".gz" and starts with one of these
		// prefixes; any other ".gz" entry goes to the default handling unchanged.
		return
			entry.getName().endsWith(".gz")
			&& (entry.getName().startsWith("server/plugins/")
			|| entry.getName().startsWith("client/plugins/")
			|| entry.getName().startsWith("collector/plugins/")
			|| entry.getName().startsWith("jre/lib/")
			|| entry.getName().startsWith("jre.linux.x86/jre/lib/")
			|| entry.getName().startsWith("jre.linux.x64/jre/lib/")
			|| entry.getName().startsWith("demoapps/gospace/jboss/lib/")
			|| entry.getName().startsWith("demoapps/gospace/jboss/server/backend/lib/")
			|| entry.getName().startsWith("demoapps/gospace/jboss/server/frontend/lib/")
			|| entry.getName().startsWith("lib/hibernate3.jar")
			|| entry.getName().startsWith("lib/httpcore-4.0.jar")
			|| entry.getName().startsWith("lib/swt.jar")
			|| entry.getName().startsWith("plugins-backend/")
			|| entry.getName().startsWith("plugins-frontend/")
			|| entry.getName().startsWith("plugins-shared/")
			|| entry.getName().startsWith("com.dynatrace.easytravel.")
			|| entry.getName().startsWith("uemload.jar"))
		;
	}
	
	@Override
	protected void handleEntry(JarEntry entry, File extracted, InputStream is) {
		if(isPacked(entry)) {
			unpackEntry(extracted, entry, is);
		} else {
			super.handleEntry(entry, extracted, is);
		}	
	}
	
	/**
	 * Unpacks the given <code>JarEntry</code> into the <code>extracted</code> directory.
	 * 
	 * @param extracted		output directory
	 * @param entry			JarEntry
	 * @param is			zip InputStream
	 */
	private void unpackEntry(File extracted, JarEntry entry, InputStream is) {

		// Packed entries are gzip-compressed Pack200 streams, so they are rebuilt as jar files
		// instead of being copied.
		Pack200.Unpacker unpacker = Pack200.newUnpacker();
		
		// Drops the trailing ".gz", e.g. "server/plugins/a.jar.gz" becomes "server/plugins/a.jar".
		String targetName = entry.getName().substring(0, entry.getName().lastIndexOf(".gz"));
		
		FileOutputStream fos = null;
		JarOutputStream jos = null;
		InputStream inGzipStream = null;
		
		try {
			fos = new FileOutputStream(new File(extracted, targetName));
			jos = new JarOutputStream(fos);
			
			inGzipStream = new GZIPInputStream(is);
			
			unpacker.unpack(inGzipStream, jos);
		} catch (Throwable e) {
			abortInstallationWithoutStackTrace(
				new StringBuffer().append("Could not unpack '").append(extracted.getName()).append("/").append(entry.getName()).append("'.").toString(),
				e);
		} finally {
			// Streams are closed in reverse order of opening, and closing jos finishes the jar.
			// Close errors are ignored so that every close is still attempted.
			try {
				if(inGzipStream != null) inGzipStream.close();
			} catch (IOException e1) { }
			try {
				if(jos != null) jos.close();
			} catch (IOException e1) { }
			try {
				if(fos != null) fos.close();
			} catch (IOException e1) { }			
		}
	}

	@Override
	boolean isLauncher(File f) {
	    // Launchers are names that start with "dt" and contain no dot, e.g. "dtserver" but not
	    // "dtserver.ini".
	    return f.getName().startsWith("dt") && !f.getName().contains(".");
	}

	@Override
	boolean isCustomExecutable(File f) {
	    return f.getName().toLowerCase().contains("creditcardauthorization");
	}

	/**
	 * Process all files that need to be executable for the current OS and bit.
	 *
	 * @param extracted
	 *            directory to process
	 */
	protected void handleExecutableFiles(File extracted) {
		// Only the top level of extracted is scanned; jre/bin is the only subdirectory handled,
		// further below.
		File[] files = extracted.listFiles();
		for(int i=0;i<files.length;i++) {
			File f = files[i];
			if(!f.isDirectory()
				&& (f.getName().endsWith(".sh")
					|| isLauncher(f)
					|| isCustomExecutable(f)
					)) {
				makeExecutable(f);
			}
		}

		// Java installer: files in \jre\bin\ without extension
		File javaDir = new File(extracted, "jre/bin");
		if(javaDir.exists()) {
			files = javaDir.listFiles();
			for(int i=0;i<files.length;i++) {
				File f = files[i];
				if(!f.isDirectory()
					&& !f.getName().contains(".")) {
					makeExecutable(f);
				}
			}
		}    
	}
	
	/**
	 * Move the "dt" launcher for correct os and bit into the given package root directory (e.g. server/).
	 * @param extracted	Directory to install launchers into (package root).
	 */
	protected void handleLauncher(File extracted) {
		File launchersRootDir = new File(extracted, "launchers/");
		// Files in launchers/<localOsArch> move to the package root. The folders are deleted
		// afterwards, which only succeeds once they are empty.
		File launchersDir = new File(launchersRootDir, localOsArch.toString());
		File[] files = launchersDir.listFiles();
		for(int i=0;i<files.length;i++) {
			File sourceFile = files[i];
			File destFile = new File(extracted, sourceFile.getName());
			sourceFile.getAbsoluteFile().renameTo(destFile);
		}
		
		launchersDir.delete();
		launchersRootDir.delete();
	}

	@Override
	protected void handleNewLaunchers(File extracted) {
		// The source folder is "launchers/" plus the OS prefix, a dash and the bit count, e.g.
		// ending in "-64" for a 64-bit install.
		FileUtils.moveFileToDir(extracted,
				"launchers/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + bit.getBit(), "");
	}
	
	/**
	 * Move the "dtserverhelperagent.jar" for correct os and bit into the given package root directory (e.g. server/).
	 * @param extracted	Directory to install launchers into (package root).
	 */
	protected void handleServerHelperAgent(File extracted) {
		File launchersRootDir = new File(extracted, "dtserverhelperagent/");
		File launchersDir = new File(launchersRootDir, localOsArch.toString());
		File[] files = launchersDir.listFiles();
		for(int i=0;i<files.length;i++) {
			File sourceFile = files[i];
			// These files go into server/lib/ below extracted, not into the package root.
			File destFile = new File(extracted, "server/lib/" + sourceFile.getName());
			sourceFile.getAbsoluteFile().renameTo(destFile);
		}
	
		launchersDir.delete();
		launchersRootDir.delete();
	}

	@Override
	protected void handleNewServerHelperAgent(File extracted) {
		FileUtils.moveFileToDir(extracted,
				"dtserverhelperagent/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + bit.getBit(), "server/lib/");
	}
	
	@Override
	protected void handleJre(File extracted, String jreDir) {
		FileUtils.moveFileToDir(extracted, jreDir, "");
	}

	@Override
	protected void handleAdkLibs(File extracted) throws UnsupportedOperationException {
		// not supported by Java installer
	}
	
	@Override
	protected void handleSamples(File extracted) {
		// not supported by Java installer
	}

    @Override
    protected void determineJavaHome(BufferedReader br) throws IOException {
        boolean isAccepted = false;
        // If the running VM's home is declined or unusable, the user is asked until a choice is
        // accepted; end of input leaves the loop only through the exception thrown in
        // askForJavaHome.
        if (!searchForJavaHome(br)) {
            while (!isAccepted) {
                isAccepted = askForJavaHome(br);
            }
        }
	}

    /**
     * Return the JAVA_HOME of the current virtual machine.
     *
     * @return the JAVA_HOME of the current virtual machine, or <code>null</code> if it is older than 1.6
     */
    private String getCurrentJavaHome() {
        String javaVersion = System.getProperty("java.version");
        String currentJavaHome = null;
        if (!(javaVersion == null || "".equals(javaVersion))) {
            // Only the first three characters are parsed, e.g. "1.8.0_292" gives 1.8 and "17.0.1"
            // gives "17.", which is 17.0.
            Double currentJavaVersion = Double.valueOf(javaVersion.substring(0, Math.min(3, javaVersion.length())));
            // Older VMs leave the result null, so the caller falls back to asking the user.
            if (currentJavaVersion >= 1.6) {
                    currentJavaHome = System.getProperty("java.home");
            }
        }
        return currentJavaHome;
    }

    /**
     * Check that the JAVA_HOME of the current virtual machine is a virtual machine installation with minimum version 1.6. And check with the user if it
     * should be used.
     *
     * @param br
     * @return
     * @throws IOException
     */
    private boolean searchForJavaHome(final BufferedReader br) throws IOException {
        javaHome = getCurrentJavaHome();
        if (javaHome == null || "".equals(javaHome)) {
            return false;
        } else {
            System.out.println("Installer found JAVA_HOME " + javaHome + ".");
            if (checkJavaHomeVersion(javaHome)) {
                System.out.println("Do you want to use this Java installation? (Y/N)");
                return "y".equalsIgnoreCase(readYesOrNo(br));
            }
        }
        return false;
    }

    @Override
    protected boolean checkJavaHomeVersion(final String javaHome) {
        // When this flag is set, any directory is accepted without running java.
        if (SKIP_JAVA_VERSION_CHECK) {
            return true;
        }

        Process p = null;
        BufferedReader stdError = null;

        String javaversion = "";
        try {
            p = Runtime.getRuntime().exec(new String[] { javaHome + "/bin/java", "-version" });
            // The java launcher prints its version on standard error, which is why the error
            // stream is read here.
            stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            javaversion = stdError.readLine();

            // Only the first line of "java -version" output is checked. "1.7." and "1.8." cover
            // the old scheme; the pattern accepts a quoted major of 9 to 99 followed by a
            // non-digit, e.g. "11.0.2", while "1.6.0_45" is rejected.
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
            } catch (IOException e) {
            }
            if (p != null) {
                p.destroy();
            }
        }
    }

	/**
	 * Ask the user to provide the JAVA_HOME of the java installation dynaTrace should run with. And check with the user if it should be used.
	 *
	 * @param br
	 * @return
	 * @throws IOException
	 */
	private boolean askForJavaHome(final BufferedReader br) throws IOException{
		System.out.println("Please specify the JAVA_HOME directory of the java installation you want to run dynaTrace with. Please note that at least Java 7 is required:");

		String readJavaHome =  null;
		// Blank lines are read again. End of input throws, since no answer can follow.
		do {
			readJavaHome = br.readLine();
			if (readJavaHome == null) {
				throw new UnsupportedOperationException("Input was null. Are you using an invalid script to install?");
			}
		} while(readJavaHome.trim().length() == 0);
		readJavaHome = readJavaHome.trim();
		final File file = new File(readJavaHome);
		// A path that is missing or is not a directory returns false, so the caller asks again.
		if (file.exists() && file.isDirectory()) {
			javaHome = file.getAbsolutePath();
			System.out.println("You have chosen the following Java for running dynaTrace " + javaHome + ".");
            if (checkJavaHomeVersion(javaHome)) {
                System.out.println("Do you want to use this Java installation? (Y/N)");
                return "y".equalsIgnoreCase(readYesOrNo(br));
            }
		} else {
			if (!file.exists()) {
				System.out.println("The given JAVA_HOME directory " + readJavaHome + "  does not exist.");
			} else if (!file.isDirectory()) {
				System.out.println("The given JAVA_HOME directory " + readJavaHome +" is no directory. ");
			}
		}
		return false;
	}

	@Override
	protected void handleIniFiles(File extracted, Package currentPackage) {
		// Only server, collector and analysis server packages get an ini file; other types leave
		// the ini files as they are.
		if (currentPackage.isServerInstaller()) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("server"), currentPackage);
		} else if (currentPackage.isCollectorInstaller()) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("collector"), currentPackage);
		} else if (currentPackage.isAnalysisServer()) {
			appendToIniWrapper(extracted, generateIniStringForLocalOS("analysisserver"), currentPackage);
		}
    }
	
	
	/**
	 * Generates the ini file name for the given component on the local OS.
	 *
	 * @param dtComponent
	 * @return
	 */
	private String generateIniStringForLocalOS(String dtComponent) {
		// IBM systems use their own source ini, e.g. "dtserver.ibm.ini" instead of "dtserver.ini".
		if (localOsArch.isIBM()) {
			dtComponent += ".ibm";
		}
		return "dt" + dtComponent + ".ini";
	}
	

	/**
	 * Appends the content of the given file to the expected dt*.ini file.
	 * 
	 * @param extracted
	 * @param sourceFileName
	 * @param currentPackage
	 */
	private void appendToIniWrapper(File extracted, String sourceFileName, Package currentPackage) {
	    final String toFileName = StringUtils.replaceAll(sourceFileName, ".ibm", "");
	    
        File source = new File(extracted, sourceFileName);
        if(!source.exists()) {
            abortInstallationWithoutStackTrace("Expected file " + source.getAbsolutePath() + " is missing, please contact your support team.", null);
        }
        // On systems other than IBM the source and target names are equal, so the content goes
        // through a ".tmp" file and the source is deleted before the rename to free the name.
        File tmp = new File(extracted, toFileName + ".tmp");
        appendToIni(source, tmp, currentPackage);
        source.delete();
        File to = new File(extracted, toFileName);
        tmp.renameTo(to);
    }     
	
	/**
	 * Appends the specific bit/os version to the ini file, adding a vm selection line when a Java installation was detected previously.
	 * @param from
	 * @param to
	 * @param currentPackage
	 */
	private void appendToIni(File from, File to, Package currentPackage) {
		Reader input = null;
		BufferedReader br = null;
		Writer output = null;
		try {
			input = new InputStreamReader(new FileInputStream(from));
			br = new BufferedReader(input);
			output = new OutputStreamWriter(new FileOutputStream(to));
			
			// Compressed oops are used only on 64 bit, for a Unix package running on Solaris or
			// Linux, or for a Linux package.
			boolean useCompressedOops = bit != null && 
				bit.equals(Bit.Bit64) &&
				(
					(
						currentPackage.isUnixInstaller() && 
						(
							localOsArch == OsArch.SOLARIS_SPARC || 
							localOsArch == OsArch.SOLARIS_X86 ||
							localOsArch == OsArch.LINUX
						)
					) || currentPackage.isLinux()
				);

			// Heap sizes change only where compressed oops apply and the package is a collector or
			// full installer, e.g. "-Xmx1024M" becomes "-Xmx2G".
			boolean needToChangeXmxAndXms = 
					useCompressedOops && 
					currentPackage.isCollectorOrFullLinuxInstaller();
			
			String line;

			// The -vm line and the java path are written ahead of every copied line, so they
			// always open the file.
			if (javaHome != null) {
				output.write("-vm\n");
				output.write(javaHome + "/bin/java" + "\n");
			}
			
			while((line = br.readLine()) != null) {
				if(needToChangeXmxAndXms && 
						(
								line.indexOf("-Xmx1024M") > -1 || 
								line.indexOf("-Xms1024M") > -1
						)) {
					line = StringUtils.replaceAll(line, "1024M", "2G");
				}

			    if (!skipLineFromOriginal(line)) {
	                // we need to write the line anyway when not skipping it
	                output.write(line + "\n");
	            }
			}
			
			// These JVM flags are appended after all copied lines, so they always come last in the
			// ini file.
			if(useCompressedOops) {
			    output.write("-XX:+UseCompressedOops\n");
			}

			if(currentPackage.isUnixInstaller() && bit != null && bit.equals(Bit.Bit64) && localOsArch.isIBM()) {
				// use compressed references / OOPS for IBM 64 bit JVMs
				output.write("-Xcompressedrefs\n");
			}

            if(currentPackage.isUnixInstaller() && bit != null && bit.equals(Bit.Bit64) && (localOsArch == OsArch.SOLARIS_SPARC || localOsArch == OsArch.SOLARIS_X86 || localOsArch == OsArch.HPUX_IA64 || localOsArch == OsArch.HPUX_PARISC)) {
                // use -d64 for all HPUX/Solaris 64bit java installs
                output.write("-d64\n");
            }
			
			output.flush();
		} catch (IOException e) {
			abortInstallationWithoutStackTrace("Failed to stream '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "': " + e, null);
		} finally {
			try {
				if (input != null) {
					input.close();
					br.close();
				}
			} catch (IOException e) {
			}
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
			}
		}
	}

    /**
     * returns true if an ini-entry needs to be skipped, e.g. '-Dcom.dynatrace.diagnostics.analyzerMeasuresCacheSize=5000000' or empty lines
     * @param line
	 */
    private boolean skipLineFromOriginal(final String line) {
        boolean skip = false;

        //Removes the analyzerMeasuresCacheSize manually on 64 bit installs.
        if (bit.equals(Bit.Bit64) && line.contains("-Dcom.dynatrace.diagnostics.analyzerMeasuresCacheSize")) {
            skip = true;
        }

        // Blank or whitespace-only lines are always dropped from the copied ini.
        if("".equals(line.trim())) {
            skip = true;
        }

        return skip;
    }

	@Override
	protected void handleAgents(File extractedDir) {
		// not supported by Java installer
	}

}
