/*
 * Moves, copies, rewrites, renames and deletes files and directory trees through java.io.File.
 * moveFolderOrSubFiles and stepIntoFolderOrMoveFile call each other to merge a source tree into an
 * existing destination. moveFileToDir and replaceFileRecursive build on these and on moveFile.
 * replaceStringInFile uses StringUtils.replaceAll for the line edits.
 */
package com.dynatrace.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils {
	
	/**
	 * Move the files and folders of the <code>sourceFolder</code> to the
	 * <code>destinationFolder</code>.
	 * 
	 * @param sourceFolderOrFile
	 *            The folder or the file which shall be moved.
	 * @param destinationFolder
	 *            The place where the folder or the file should be moved to.
	 */
	public static void moveFolderOrSubFiles(File sourceFolderOrFile, File destinationFolder) {
		// A destination that does not exist yet is taken by one rename of the whole file or tree;
		// an existing destination is merged entry by entry instead.
		if (!destinationFolder.exists()) {
			sourceFolderOrFile.getAbsoluteFile().renameTo(destinationFolder);
		} else {
			stepIntoFolderOrMoveFile(sourceFolderOrFile, destinationFolder);
		}
	}

	private static void stepIntoFolderOrMoveFile(File sourceFolderOrFile, File destinationFolder) {
		// When both are directories, each child is moved to the same name under the destination
		// and recursion goes back through moveFolderOrSubFiles, so nested trees merge level by
		// level.
		if (destinationFolder.isDirectory() && sourceFolderOrFile.isDirectory()) {
			File[] libFiles = sourceFolderOrFile.listFiles();
			for (int l = 0; l < libFiles.length; l++) {
				sourceFolderOrFile = libFiles[l];

				File newDestFile = new File(destinationFolder, sourceFolderOrFile.getName());
				moveFolderOrSubFiles(sourceFolderOrFile, newDestFile);
				// A source subdirectory is deleted after its contents were moved; File.delete
				// removes a directory only when it is empty, so one that still holds entries
				// stays.
				if (sourceFolderOrFile.isDirectory()) {
					sourceFolderOrFile.delete();
				}
			}
		} else if (destinationFolder.isFile() && sourceFolderOrFile.isFile()) {
			moveFile(sourceFolderOrFile, destinationFolder);
		} else {
			moveFile(sourceFolderOrFile, destinationFolder);
		}
	}

	public static void moveFile(File source, File destination) {
		// The existing destination is removed first so that the rename does not collide with it.
		if (destination.exists()) {
			destination.delete();
		}
		source.getAbsoluteFile().renameTo(destination);
	}

	public static void moveFileToDir(File root, String from, String to) {
		// from and to are paths relative to root; every entry directly under root/from is moved
		// into root/to.
		File launchersRootDir = new File(root, from);
		if (launchersRootDir.exists() && launchersRootDir.isDirectory()) {
			File[] files = launchersRootDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File sourceFile = files[i];
				File destDir = new File(root, to);
				if (!destDir.exists()) {
					// Walks from destDir up to root collecting missing directories, each inserted
					// at index 0 so the list runs outermost first and each mkdir finds its parent
					// in place; to must name a path below root for the walk to stop.
					List nonExistingDirs = new ArrayList();
					for (File currDir = destDir; !currDir.equals(root);
							currDir = currDir.getParentFile()) {
						if (!currDir.exists()) {
							// put on first place, because we will create the
							// folder structure upwards
							nonExistingDirs.add(0, currDir);
						}
					}
					for (int j = 0; j < nonExistingDirs.size(); j++) {
						((File) nonExistingDirs.get(j)).mkdir();
					}
				}
				// The name is appended to to as plain text, so to needs a trailing separator: to
				// "bin/" with "a.sh" gives root/bin/a.sh, but to "bin" gives root/bina.sh.
				File destFile = new File(root, to + sourceFile.getName());
				moveFolderOrSubFiles(sourceFile, destFile);
				if (sourceFile.isDirectory()) {
					sourceFile.delete();
				}
			}
			// delete the empty directories
			File currentDir = launchersRootDir;
			// Deletes root/from and then each parent up to, but not including, root; only the
			// directories that are empty by then disappear.
			while (!currentDir.equals(root)) {
				File parentDir = currentDir.getParentFile();
				currentDir.delete();
				currentDir = parentDir;
			}
		} else {
			throw new UnsupportedOperationException("given root dir to move doesn't exist or is no directory!");
		}
	}

	public static void copyFile(File source, File destination) throws IOException {
		if (!source.exists()) {
			throw new IOException("Expected directory '" + source + "' is not available on disk.");
		}
		if (!destination.exists()) {
			destination.createNewFile();
		}
		FileChannel src = null;
		FileChannel dest = null;
		try {
			// The whole source is transferred in one transferFrom call from position 0, any
			// failure is rethrown wrapped in an IOException, and both channels are closed in the
			// finally block.
			src = new FileInputStream(source).getChannel();
			dest = new FileOutputStream(destination).getChannel();
			dest.transferFrom(src, 0, src.size());
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (src != null) {
				src.close();
			}
			if (dest != null) {
				dest.close();
			}
		}
	}
	
	public static void replaceStringInFile(File file, String toReplace, String replaceBy) throws IOException {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		// The rewritten text goes to a sibling file named tempStartupScript, which replaces any
		// file of that name already in the directory.
		File temp = new File(file.getParentFile(), "tempStartupScript");
		try {
			FileInputStream is = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(is));
			FileOutputStream os = new FileOutputStream(temp);
			
			// Reader and writer use the platform default charset, and every line is written with
			// "\n", so CRLF endings become LF and the last line always ends with a newline.
			writer = new BufferedWriter(new OutputStreamWriter(os));
			String line = reader.readLine();
			while (line != null) {
				if (line.indexOf(toReplace) > -1) {
					line =  StringUtils.replaceAll(line, toReplace, replaceBy);
				}
				writer.write(line + "\n");
				line = reader.readLine();
			}
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		// The original is deleted and replaced only after both streams are closed; an exception
		// thrown earlier leaves the original untouched and the temp file behind.
		file.delete();
		temp.renameTo(file);
	}

	public static void replaceFileRecursive(File rootDirectory, String sourceName, String targetName, String[] exclude) {
		// Equal names would make every match a no-op rename, so the call returns at once.
		if (sourceName.equals(targetName)) return;
		if (rootDirectory != null) {
			File[] files = rootDirectory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					replaceFileRecursive(files[i], sourceName, targetName, exclude);
				} else {
					// An exact name match is renamed to targetName in the same directory, and the
					// return skips the remaining entries of that directory.
					if (files[i].getName().equals(sourceName)) {
						File destFile = new File(rootDirectory, targetName);
						moveFile(files[i], destFile);
						return;
					} else if (files[i].getName().equals(targetName)) continue;
					// A file whose name only contains sourceName is moved only when no exclude
					// entry equals its name: with exclude {"x"} and sourceName "a.conf",
					// "old-a.conf" passes at j 0, the last index, and is renamed. A null or empty
					// exclude moves no such file.
					if (exclude != null) {
						for (int j = 0; j < exclude.length; j++) {
							if (exclude[j].equals(files[i].getName())) {
								break;
							}
							if (j == exclude.length - 1 && files[i].getName().indexOf(sourceName) > -1) {
								File destFile = new File(rootDirectory, targetName);
								moveFile(files[i], destFile);
							}
						}
					}
				}
			}
		}
	}
	
	/** only deletes the files under the given dir, does NOT delete any directories.
	 * 
	 * @param regexPatternsToDelete files which do match the reg. expression will be deleted. 
	 */
	public static void deleteFilesRecursively(File rootDirectory, String[] regexPatternsToDelete) {
		if (rootDirectory != null) {
			File[] files = rootDirectory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteFilesRecursively(files[i], regexPatternsToDelete);
				} else {
					for (int j = 0; j < regexPatternsToDelete.length; j++) {
						// Pattern.matches needs the whole name to match, so ".*\.log" deletes
						// "a.log" but "log" does not.
						if (Pattern.matches(regexPatternsToDelete[j], files[i].getName())) {
							files[i].delete();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Deletes the dir given and all of its content.
	 * 
	 * @param rootDirectory to delete.
	 */
	public static void deleteDirectoryAndContent(File rootDirectory) {
		if (rootDirectory != null) {
			File[] files = rootDirectory.listFiles();
			// The null check covers a path that is not a directory or cannot be listed, where
			// listFiles gives null.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectoryAndContent(files[i]);
				} else {
					files[i].delete();
				}
			}
			// The directory itself is deleted last, after its children, because File.delete
			// succeeds on a directory only when it is empty.
			rootDirectory.delete();
		}
	}

}
