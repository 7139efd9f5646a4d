/*
 * Builds an installer jar the way a product build would: it copies the built installer's entries,
 * adds its own manifest and the payload files set through the fluent methods, and runs that jar in
 * a new JVM. Test setup calls attribute, file, jvmOption and classPathMain to shape the package.
 * Each run then rewrites installer.jar from that state, feeds the given answers on standard input,
 * waits for the process, and stores the exit code. The combined output is read back from
 * output.txt in the same folder.
 */
package com.dynatrace.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Makes an installer jar as a product build does (the built installer, a
 * manifest and a payload) and runs it in its own JVM, in a folder of its own.
 */
final class InstallerRunner {

	/**
	 * Relative to the test's working directory, so the installer jar must already be built before
	 * these tests run.
	 */
	static final File BUILT_INSTALLER = new File("target/dynatrace-installer-1.0-SNAPSHOT.jar");

	/**
	 * Serves as the process working directory and holds installer.jar, output.txt and every target
	 * folder.
	 */
	final File dir;
	/**
	 * Set by the latest run. Before the first run it is 0.
	 */
	int exitCode;
	private final Manifest manifest = new Manifest();
	/**
	 * Keeps the order in which files were added for writing the jar. Adding a name twice replaces
	 * its content.
	 */
	private final Map<String, byte[]> payload = new LinkedHashMap<>();
	private final List<String> jvmOptions = new ArrayList<>();
	private String classPathMain;

	/**
	 * Version 7, 0, 1 makes the installer's default folder dynatrace-7.0.1. A required disk space
	 * of 1 lets the space check pass.
	 */
	InstallerRunner(File dir, String osarch, String installertype, String bit) {
		this.dir = dir;
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.put(Attributes.Name.MAIN_CLASS, "com.dynatrace.installer.Installer");
		attributes.putValue("version-major", "7");
		attributes.putValue("version-minor", "0");
		attributes.putValue("version-revision", "1");
		attributes.putValue("required-diskspace", "1");
		attributes.putValue("osarch", osarch);
		attributes.putValue("installertype", installertype);
		attributes.putValue("bit", bit);
	}

	/** Sets a manifest attribute, or removes it when the value is null. */
	InstallerRunner attribute(String name, String value) {
		if (value == null) {
			manifest.getMainAttributes().remove(new Attributes.Name(name));
		} else {
			manifest.getMainAttributes().putValue(name, value);
		}
		return this;
	}

	InstallerRunner file(String name, String content) {
		return file(name, content.getBytes(StandardCharsets.UTF_8));
	}

	InstallerRunner file(String name, byte[] content) {
		payload.put(name, content);
		return this;
	}

	InstallerRunner jvmOption(String option) {
		jvmOptions.add(option);
		return this;
	}

	/** Starts the given class with -cp instead of the jar's Main-Class with -jar. */
	InstallerRunner classPathMain(String className) {
		classPathMain = className;
		return this;
	}

	/** Runs the installer with the given answers on standard input and returns what it printed. */
	String run(String input, String... args) throws Exception {
		// Rewritten on each run, so attributes, files or options changed since the last run take
		// effect.
		File jar = new File(dir, "installer.jar");
		writeJar(jar);
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(jvmOptions);
		command.addAll(classPathMain == null ? Arrays.asList("-jar", jar.getPath())
				: Arrays.asList("-cp", jar.getPath(), classPathMain));
		command.addAll(Arrays.asList(args));
		File output = new File(dir, "output.txt");
		// Standard error is merged into standard output and written to a file, so the installer
		// cannot block on a full pipe.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(output).start();
		// Closing standard input after the answers makes further prompts see the end of input.
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// A prompt with no answer left would hang the test, so after 60 seconds the process is
		// killed and its output reported.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("installer still waits for input: " + read("output.txt"));
		}
		exitCode = process.exitValue();
		return read("output.txt");
	}

	private void writeJar(File jar) throws IOException {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
				JarInputStream in = new JarInputStream(new FileInputStream(BUILT_INSTALLER))) {
			for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
				out.putNextEntry(new JarEntry(entry.getName()));
				copy(in, out);
			}
			Set<String> folders = new HashSet<>();
			for (Map.Entry<String, byte[]> file : payload.entrySet()) {
				String name = file.getKey();
				// a folder's entry comes before its files, as the jar tool writes them
				for (int slash = name.indexOf('/'); slash > -1; slash = name.indexOf('/', slash + 1)) {
					if (folders.add(name.substring(0, slash + 1))) {
						out.putNextEntry(new JarEntry(name.substring(0, slash + 1)));
					}
				}
				out.putNextEntry(new JarEntry(name));
				out.write(file.getValue());
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Reads only the current jar entry: read returns -1 at the entry's end.
		for (int read; (read = in.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
	}

	File file(String path) {
		return new File(dir, path);
	}

	String read(String path) throws IOException {
		return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
	}
}
