package com.dynatrace.installer;

import com.dynatrace.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.jar.JarEntry;

/**
 * Installer variant without Pack200 entries, launchers, Java home lookup or ini handling. It
 * rearranges ADK libraries, samples and the agent folder instead.
 */
public final class Installer14 extends AbstractInstaller {

	public static void main(String[] args) {
		AbstractInstaller installer = new Installer14();
		installer.mainInstaller(args);
	}

	@Override
	protected boolean isPacked(JarEntry entry) {
		return false;
	}

	@Override
	protected void handleExecutableFiles(File extracted) {
		// only the libraries on HP-UX and z/OS have to be made executable here
		if (OsArch.HPUX_IA64.equals(localOsArch) || OsArch.HPUX_PARISC.equals(localOsArch)
				|| OsArch.ZOS.equals(localOsArch)) {
			File dir;
			dir = new File(extracted, "agent/lib");
			// Missing folders are skipped by makeFilesInFolderExecuteable.
			makeFilesInFolderExecuteable(dir);
			dir = new File(extracted, "agent/lib64");
			makeFilesInFolderExecuteable(dir);
			dir = new File(extracted, "adk/lib");
			makeFilesInFolderExecuteable(dir);
			dir = new File(extracted, "adk/lib64");
			makeFilesInFolderExecuteable(dir);
		}
	}

	/**
	 * Only .sl, .so and .a files directly inside folder are marked. Subfolders are not searched.
	 */
	private void makeFilesInFolderExecuteable(File folder) {

		// only handle existing directories
		if (folder != null && folder.exists() && folder.isDirectory()) {
			File[] files = folder.listFiles();
			File file;
			// make the library files in the folder executable
			for (int i = 0; i < files.length; i++) {
				file = files[i];

				if (!file.isDirectory()
						&& (file.getName().endsWith(".sl") || file.getName().endsWith(".so") || file.getName()
								.endsWith(".a"))) {
					makeExecutable(file);
				}
			}
		}
	}

	@Override
	protected void handleLauncher(File extraced) {
		// nothing to do for this installer
	}

	@Override
	protected void determineJavaHome(BufferedReader br, boolean assumeYes) throws IOException {
		// nothing to do for this installer
	}

	@Override
	protected void handleSelfmonitoring(File extracted, String selfmonitoringName) {
		// nothing to do for this installer
	}

	@Override
	protected void handleIniFiles(File extracted, Package currentPackage) {
		// not needed in this case
	}

	@Override
	protected void handleServerHelperAgent(File extracted) {
		// nothing to do for this installer
	}

	@Override
	protected void handleNewLaunchers(File extracted) {
		// nothing to do for this installer
	}

	@Override
	protected void handleNewServerHelperAgent(File extracted) {
		// nothing to do for this installer
	}

	@Override
	protected void handleJre(File extracted, String jreDir) {
		// not supported in this case
	}

	/**
	 * The 32-bit content is moved up before the 64-bit content. The folder deletes succeed only
	 * once a folder is empty.
	 */
	@Override
	protected void handleAdkLibs(File extracted) throws UnsupportedOperationException {

		// move 32bit files up to the adk folder
		FileUtils.moveFolderOrSubFiles(new File(extracted, "adk/"
				+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-32" + "/agent/"),
				new File(extracted, "adk/"));

		// delete old 32bit folders
		new File(extracted, "adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-32" + "/agent/").delete();
		new File(extracted, "adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-32" + "/").delete();

		// move 64bit files up to the adk folder
		FileUtils.moveFolderOrSubFiles(new File(extracted, "adk/"
				+ OsArch.getQBPrefixFromOsArch(localOsArch) + "-64" + "/agent/"),
				new File(extracted, "adk/"));

		// delete old 64bit folders
		new File(extracted, "adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-64" + "/agent/").delete();
		new File(extracted, "adk/" + OsArch.getQBPrefixFromOsArch(localOsArch) + "-64" + "/").delete();

		// adk jars
		File source = new File(extracted, "com.dynatrace.adk.jar");
		// The same jar is copied to lib and lib64. The source is deleted only after both copies
		// succeed; a failed copy throws first.
		File destination = new File(extracted, "adk/lib/com.dynatrace.adk.jar");

		// copy jar to lib folder
		try {
			FileUtils.copyFile(source, destination);
		} catch (IOException e) {
			throw new UnsupportedOperationException("Unable to move file " + source.getAbsolutePath() + " to " + destination.getAbsolutePath(), e);
		}

		// copy jar to lib64 folder
		destination = new File(extracted, "adk/lib64/com.dynatrace.adk.jar");

		try {
			FileUtils.copyFile(source, destination);
		} catch (IOException e) {
			throw new UnsupportedOperationException("Unable to move file " + source.getAbsolutePath() + " to " + destination.getAbsolutePath(), e);
		}

		// delete old jar file
		source.delete();

	}

	@Override
	protected void handleSamples(File extracted) {

		// On non-Windows systems the platform Makefile is chosen. Mac uses the darwin variant
		// instead of its prefix.
		if (localOsArch != OsArch.WINDOWS) {

			// activate needed makefiles
			String makeFileSource = "Makefile." + OsArch.getQBPrefixFromOsArch(localOsArch) + ".installer";
			if (localOsArch == OsArch.MAC) {
				makeFileSource = "Makefile.darwin.installer";
			}

			// replace makefiles with platform specific ones
			FileUtils.replaceFileRecursive(extracted, makeFileSource, "Makefile", new String[] { "linux-s390" });

			// activate Java makefiles
			FileUtils.moveFile(new File(extracted, "samples/Java and JNI/Java/Makefile.installer"), new File(extracted,
					"samples/Java and JNI/Java/Makefile"));
			FileUtils.moveFile(new File(extracted, "samples/MultiApp/Java/Makefile.installer"), new File(extracted,
					"samples/MultiApp/Java/Makefile"));

			// activate Java run scripts
			FileUtils.moveFile(new File(extracted, "samples/Java and JNI/Java/run.sh.installer"), new File(extracted,
					"samples/Java and JNI/Java/run.sh"));
			FileUtils.moveFile(new File(extracted, "samples/MultiApp/Java/run.sh.installer"), new File(extracted,
					"samples/MultiApp/Java/run.sh"));

			// delete inactive makefiles, run scripts and Windows files
			FileUtils.deleteFilesRecursively(new File(extracted, "samples/"), new String[] { "Makefile\\..*",
					"run\\.sh\\..*", ".+\\.sln", ".+\\.vcproj", ".+\\.bat", ".+\\.bat\\..*" });

			// delete DotNet samples
			File dotNetFolder = new File(extracted, "samples/MultiApp/DotNet");
			if (dotNetFolder.exists()) {
				FileUtils.deleteDirectoryAndContent(new File(extracted, "samples/MultiApp/DotNet"));
			}

			// make all shell scripts executable
			makeShellScriptsWithinFolderRecursivelyExecutable(new File(extracted, "samples/"));

		} else {

			// delete makefiles and shell scripts
			FileUtils.deleteFilesRecursively(new File(extracted, "samples/"), new String[] { "Makefile.*", ".+\\.sh",
					"run.sh.installer" });

			// activate needed scripts
			FileUtils.moveFile(new File(extracted, "samples/Java and JNI/Java/build.bat.installer"), new File(extracted,
					"samples/Java and JNI/Java/build.bat"));
			FileUtils.moveFile(new File(extracted, "samples/Java and JNI/Java/run.bat.installer"), new File(extracted,
					"samples/Java and JNI/Java/run.bat"));
			FileUtils.moveFile(new File(extracted, "samples/MultiApp/Java/build.bat.installer"), new File(extracted,
					"samples/MultiApp/Java/build.bat"));
			FileUtils.moveFile(new File(extracted, "samples/MultiApp/Java/run.bat.installer"), new File(extracted,
					"samples/MultiApp/Java/run.bat"));
		}
	}

	/**
	 * Makes shell scripts within the given file or folder recursively
	 * executable.
	 * 
	 * @param fileOrFolder
	 *            The folder to handle.
	 */
	private void makeShellScriptsWithinFolderRecursivelyExecutable(File fileOrFolder) {
		if (fileOrFolder != null) {
			if (fileOrFolder.isDirectory() && fileOrFolder.exists()) {
				File[] files = fileOrFolder.listFiles();
				File file;
				for (int i = 0; i < files.length; i++) {
					file = files[i];
					makeShellScriptsWithinFolderRecursivelyExecutable(file);
				}
			} else if (fileOrFolder.isFile() && fileOrFolder.exists()) {
				if (fileOrFolder.getName().endsWith(".sh")) {
					makeExecutable(fileOrFolder);
				}
			}
		}

	}

	@Override
	protected void handleAgents(File extractedDir) {
		
        // take over the agent files and change the structure

        File launchersRootDir = new File(extractedDir, "agent/");
        
		// move everything up
		File[] files = launchersRootDir.listFiles();

		final int length = files.length;
		for (int i = 0; i < length; i++) {

			if (files[i].isDirectory()) {

				if (files[i].getName().equals(OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + Bit.Bit32.getBit())
						|| files[i].getName().equals(OsArch.getQBPrefixFromOsArch(localOsArch) + "-" + Bit.Bit64.getBit())) {

					File[] agentFiles = files[i].listFiles();

					// move directories (agent dirs) to the top
					for (int j = 0; j < agentFiles.length; j++) {
						if (agentFiles[j].isDirectory()) {

							File[] libFolders = agentFiles[j].listFiles();
							for (int k = 0; k < libFolders.length; k++) {
								File sourceFile = libFolders[k];
								// Each folder two levels down moves to agent/, e.g.
								// agent/<prefix>-64/<dir>/lib64 becomes agent/lib64.
								File destFile = new File(launchersRootDir, sourceFile.getName());
									
								FileUtils.moveFolderOrSubFiles(sourceFile, destFile);
								if (libFolders[k].isDirectory()) {
									libFolders[k].delete();
								}
							}
						}
						// Plain files directly inside the bitness folder are deleted, not moved.
						// Directories are removed only if they were emptied.
						agentFiles[j].delete();
					}
					files[i].delete();

				} 
			}

		}

	}
}
