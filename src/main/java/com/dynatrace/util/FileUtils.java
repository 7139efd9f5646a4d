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

/**
 * 
 * Adds some useful methods to handle File and FileUtils functionality like copying, 
 * moving files recursively ,etc
 * 
 *
 */
public class FileUtils {

	/**
	 * Replaces the sourcePath to the destinationPath. This method will step into
	 * the given directory recursively and moves each file within this path.<br /> If
	 * the destinationPath already exists, it will be replaced.
	 */
	public static void moveFolderOrSubFiles(File sourceFile, File destFile) {
		// If the destination is missing, one rename moves the whole tree. Otherwise the trees are
		// merged entry by entry, so destination content absent from the source stays.
		if (!destFile.exists()) {
            // this will do it OS dependent ...
            sourceFile.getAbsoluteFile().renameTo(destFile);
		} else {
			// both exist
			stepIntoFolderOrMoveFile(sourceFile, destFile);
		}
	}
	
	/**
	 * Copies the source to the destination. This method will step into
	 * the given directory recursively and copies each file within this path.<br /> If
	 * the destinationPath already exists, it will be replaced.
	 */
	public static void copyFolderOrSubFiles(File sourceFile, File destFile) {
		System.out.println("copyFolderOrSubFiles from " + sourceFile + " to " + destFile);
		try{
			// Destination directories are created as needed. If mkdirs fails, a source directory
			// falls through both branches and nothing is copied.
			if (sourceFile.isDirectory() && (destFile.isDirectory() || destFile.mkdirs())) {
				File[] libFiles = sourceFile.listFiles();
				for (int i = 0; i < libFiles.length; i++) {
					sourceFile = libFiles[i];
					File newDestFile = new File(destFile, sourceFile.getName());
					// recursively handle subdirs
					copyFolderOrSubFiles(sourceFile, newDestFile);
				}
			} else if (!destFile.isDirectory() && sourceFile.isFile()) {
				copyFile(sourceFile, destFile);
			}
		}
		catch (IOException e) {
			// Each recursion level wraps IOException into an unchecked exception, so callers see
			// no checked exception.
			throw new UnsupportedOperationException("Copying files failed: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Do not use this method directly
	 */
	private static void stepIntoFolderOrMoveFile(File sourceFile, File destFile) {
		// The source directory is merged into the destination one child at a time. A file and a
		// directory with the same name fall to the last branch and go through moveFile.
		if (destFile.isDirectory() && sourceFile.isDirectory()) {
			File[] libFiles = sourceFile.listFiles();
			for (int i = 0; i < libFiles.length; i++) {
				sourceFile = libFiles[i];
				File newDestFile = new File(destFile, sourceFile.getName());
				// recursively handle subdirs
				moveFolderOrSubFiles(sourceFile, newDestFile);
				// delete the emptied folder; a file still here was not moved
				if (sourceFile.isDirectory()) {
					// delete only succeeds on an empty directory, so a subfolder with leftover
					// entries stays.
					sourceFile.delete();
				}
			}
		} else if (destFile.isFile() && sourceFile.isFile()) {
			moveFile(sourceFile, destFile);
		} else {
			// we have to handle it as file (maybe they have the same name, 
			// but has not the same type)
			moveFile(sourceFile, destFile);
		}
	}
	
	/**
	 * Do not use this method directly
	 */
	private static void stepIntoFolderOrCopyFile(File sourceFile, File destFile) throws IOException {
		// Only the top level uses this method; nested entries go through copyFolderOrSubFiles,
		// which catches IOException itself.
		if (sourceFile.isDirectory() && (destFile.isDirectory() || destFile.mkdirs())) {
			File[] libFiles = sourceFile.listFiles();
			for (int i = 0; i < libFiles.length; i++) {
				sourceFile = libFiles[i];
				File newDestFile = new File(destFile, sourceFile.getName());
				// recursively handle subdirs
				copyFolderOrSubFiles(sourceFile, newDestFile);
			}
		} else if (destFile.isFile() && sourceFile.isFile()) {
			copyFile(sourceFile, destFile);
		} else {
			// we have to handle it as file (maybe they have the same name, 
			// but has not the same type)
			copyFile(sourceFile, destFile);
		}
	}

	/**
	 * Move the sourcePath to the destinationPath. If the destinationPath already
	 * exists, it will be replaced.
	 */
	public static void moveFile(File sourceFile, File destFile) {
		// The existing target is deleted first because File.renameTo does not reliably replace an
		// existing file on every platform.
		if (destFile.exists()) {
            destFile.delete();
		}
        sourceFile.getAbsoluteFile().renameTo(destFile);
	}
	
	/**
	 * Moves all files within a dir recursivly to another directory in the given root dir.
	 * <pre>
	/scripts/[win32,mac] => /launchers/[win32,mac]
	==> /scripts/[win32,mac] will be removed
	 * </pre>
	 * @param root the root of all subdirs and files
	 * @param from subdir of the root dir 
	 * @param to subdir of the root dir
	 */
	public static void moveFileToDir(File root, String from, String to) {
		// source dir to move files from
		File launchersRootDir = new File(root, from);

		// Here from names a directory below root; to must end with a separator because it is
		// joined to each name as is. For example, "launchers/" + "win32" gives launchers/win32.
		if (!launchersRootDir.exists() || !launchersRootDir.isDirectory()) {
			throw new UnsupportedOperationException("given root dir " + launchersRootDir + " to move doesn't exist or is no directory!");
		}
		
		File[] files = launchersRootDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File sourceFile = files[i];
			
			// get the dest dir for the launchers to be moved
			File destDir = new File(root, to);
			// create non existing dirs
			if (!destDir.exists()) {
				List folders = new ArrayList();
				File currDir = destDir;
				// Walks parents until reaching root, so to must lie below root. Missing folders
				// are collected outermost first, so each mkdir finds its parent.
				while (!currDir.equals(root)) {
					if (!currDir.exists()){
						// add the dir (parentfirst, childnext)
						folders.add(0, currDir);
					}
					currDir = currDir.getParentFile();
				}

				for (int j = 0; j < folders.size(); j++) {
					File f = (File) folders.get(j);
					f.mkdir();
				}
			}

			// new file name after the move
			File destFile = new File(root, to + sourceFile.getName());
			// move it to the destination dir
			moveFolderOrSubFiles(sourceFile, destFile);
			// A moved directory can leave an emptied source folder; delete only succeeds if it is
			// empty.
			if (sourceFile.isDirectory()) {
				sourceFile.delete();
			}
		}
		
		// delete files parent dir
		File parentDir;
		File currentDir = launchersRootDir;
		// Removes the source directory and each parent up to, not including, root. Only empty
		// directories are removed, so with "scripts/win32", scripts goes only if nothing else is
		// in it.
		while (!currentDir.equals(root)) {
			parentDir = currentDir.getParentFile();
			currentDir.delete();
			currentDir = parentDir;
		}		
	}
	
	/**
	 * Same layout rules as moveFileToDir: to ends with a separator and lies below root. The source
	 * tree is left in place.
	 */
	public static void copyFileToDir(File root, String from, String to) {
		// source dir to copy files from
		File launchersRootDir = new File(root, from);

		if (!launchersRootDir.exists() || !launchersRootDir.isDirectory()) {
			throw new UnsupportedOperationException("given root dir to copy doesn't exist or is no directory!");
		}
		
		File[] files = launchersRootDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File sourceFile = files[i];
			
			// get the dest dir for the launchers to be copied
			File destDir = new File(root, to);
			// create non existing dirs
			if (!destDir.exists()) {
				List folders = new ArrayList();
				File currDir = destDir;
				while (!currDir.equals(root)) {
					if (!currDir.exists()){
						// add the dir (parentfirst, childnext)
						folders.add(0, currDir);
					}
					currDir = currDir.getParentFile();
				}

				for (int j = 0; j < folders.size(); j++) {
					File f = (File) folders.get(j);
					f.mkdir();
				}
			}

			// new file name after the copy
			File destFile = new File(root, to + sourceFile.getName());
			// copy it to the destination dir
			try {
				stepIntoFolderOrCopyFile(sourceFile, destFile);
			} 
			catch (IOException e) {
				throw new UnsupportedOperationException("Copying files failed: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Copies on filepath/filename to another
	 * @param sourceFile absolute path
	 * @param destinationFile absolute
	 * @throws IOException on errors
	 */
	public static void copyFile(File sourceFile, File destinationFile) throws IOException {
		System.out.println("Copy " + sourceFile +  " to " + destinationFile);
		if (!sourceFile.exists()){
			throw new IOException("Expected directory '" + sourceFile + "' is not available on disk.");
		}
		if (!destinationFile.exists()){
			// FileOutputStream truncates an existing target, so a longer old file leaves no stale
			// tail.
			destinationFile.createNewFile();
		}
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destinationFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} catch (Exception e) {
			// Any failure, including ones from opening the streams, is rethrown as IOException;
			// the finally block still closes whichever channels opened.
			throw new IOException(e);
		}
		finally{
			 if(source != null) {
			       source.close();
			 }
			 if(destination != null) {
			       destination.close();
			 }
		}
	}
	
	
	/**
	 * Replaces a String within a file
	 * @param fileToReplaceWithin
	 * @param toReplace
	 * @param replaceBy
	 * @throws IOException
	 */
	public static void replaceStringInFile(File fileToReplaceWithin, String toReplace, String replaceBy) throws IOException{
		BufferedReader reader = null;
		BufferedWriter writer = null;

		// The temp file sits in the same directory so the final rename stays on one filesystem. An
		// existing file named tempStartupScript there is overwritten.
		File temp = new File(fileToReplaceWithin.getParentFile(), "tempStartupScript");
		try {
			FileInputStream is = new FileInputStream(fileToReplaceWithin);
			// Uses the platform default charset for both reading and writing.
			reader = new BufferedReader(new InputStreamReader(is));
			FileOutputStream os = new FileOutputStream(temp);
			writer = new BufferedWriter(new OutputStreamWriter(os));
			
			String line = reader.readLine();
			
			while(line != null){
				if (line.indexOf(toReplace) > -1) {
					line = StringUtils.replaceAll(line, toReplace, replaceBy);
				}
				// Every line is rewritten with "\n" whatever its original separator, and the last
				// line always gains one.
				writer.write(line + "\n");
				line = reader.readLine();
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		finally{
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		// rename temp file to originalname again
		fileToReplaceWithin.delete();
		temp.renameTo(fileToReplaceWithin);		
	}
	
	/**
	 * Seeks recursive for files equal to sourceName and rename it to targetName.
	 * @param rootDirectory
	 * @param sourceName
	 * @param targetName
	 * @param exclude files which should escape from rename
	 */
	public static void replaceFileRecursive(File rootDirectory, String sourceName,String targetName, String[] exclude){
		// The rename target is placed in the directory where the match was found.
		if (!sourceName.equals(targetName) && rootDirectory != null) {
			File[] files = rootDirectory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()){
					replaceFileRecursive(files[i], sourceName, targetName, exclude);
				}else{
					// An exact name match is renamed, and the rest of this directory is skipped.
					if (files[i].getName().equals(sourceName)) {
						moveFile(files[i], new File(rootDirectory, targetName));
						// skip further replacing
						return;
					}
					else if (!files[i].getName().equals(targetName) && exclude != null) {
						for (int j = 0; j < exclude.length; j++) {
							if (exclude[j].equals(files[i].getName())) {
								// skip to next filecandidate
								break;
							}
							if (j == exclude.length - 1 && files[i].getName().indexOf(sourceName) > -1) {
								// move file
								moveFile(files[i], new File(rootDirectory, targetName));
							}
						}						
					}
				}
			}
		}
	}

	/**
	 * Deletes recursivly all files which match tha regular expressions in all 
	 * nested directories in and beyond the given rootDirectory
	 * 
	 * @param rootDirectory
	 * @param regexPatternsToDelete the pattern string to match
	 */
	public static void deleteFilesRecursively(File rootDirectory, String[] regexPatternsToDelete){
		// Only files are deleted, never directories. Pattern.matches must match the whole file
		// name, not part of it.
		if (rootDirectory != null) {
			File[] files = rootDirectory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()){
					deleteFilesRecursively(files[i], regexPatternsToDelete);
				}else{
					for (int j = 0; j < regexPatternsToDelete.length; j++) {
						if (Pattern.matches(regexPatternsToDelete[j], files[i].getName())) {
							files[i].delete();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes a directory if exists and all files within the given rootDirectory
	 * @param rootDirectory
	 */
	public static void deleteDirectoryAndContent(File rootDirectory){
		// Children are deleted depth first so each directory is empty before its own delete. A
		// plain file or missing path gets null from listFiles and is simply deleted if it exists.
		if (rootDirectory != null) {
			File[] files = rootDirectory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if(files[i].isDirectory()){
						deleteDirectoryAndContent(files[i]);
					}
					else{
						files[i].delete();
					}
				}
			}
			rootDirectory.delete();
		}
	}
}
