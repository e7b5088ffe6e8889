package org.tellelia.compress.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Jar extraction and packing helpers
 * 
 */
public class JarTools {

	/**
	 * Extract the entries of a jar under a directory, by their entry names
	 * 
	 * @param jar jar file to read
	 * @param targetDir directory to write the entries under
	 * @param patterns entry name patterns, where '*' stands for any run of characters
	 * @param exclude true to leave out matching entries, false to write only those
	 * @param bufferSize size of the copy buffer
	 * @throws IOException
	 */
	public static void extractJar(File jar, Path targetDir, List<String> patterns, boolean exclude, int bufferSize) throws IOException {
		List<String> regexes = patterns.stream().map(p -> Arrays.stream(p.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"))).collect(Collectors.toList());
		// bufferSize must be positive: with zero, read returns 0 at once and every file is written
		// empty.
		byte[] buffer = new byte[bufferSize];
		try(JarFile jarFile = new JarFile(jar)) {
			for(JarEntry entry : Collections.list(jarFile.entries())) {
				// Skips an entry when matching agrees with exclude. With no patterns,
				// exclude=false writes nothing and exclude=true writes everything.
				if(regexes.stream().anyMatch(entry.getName()::matches) == exclude) continue;
				Path target = targetDir.resolve(entry.getName());
				if(entry.isDirectory()) {
					Files.createDirectories(target);
					continue;
				}
				// Parents are made here too, since a jar need not list its directories, or may
				// list them after their files.
				Files.createDirectories(target.getParent());
				// An existing file at the target is overwritten.
				try(InputStream in = jarFile.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
					int read;
					while((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
				}
			}
		}
	}

	/**
	 * Pack every file and folder under a directory into a new jar, named by its path relative to the directory
	 * 
	 * @param sourceDir directory to pack
	 * @param jar jar file to write
	 * @param manifest manifest to add, or null to add none beside the directory's own
	 * @throws IOException
	 */
	public static void makeJar(Path sourceDir, Path jar, Manifest manifest) throws IOException {
		List<Path> files;
		// The manifest goes first, where JarInputStream looks for it.
		try(Stream<Path> walk = Files.walk(sourceDir)) {
			// The key is false only for the manifest, so it sorts first; the stable sort keeps
			// walk order otherwise, each folder ahead of its contents.
			files = walk.filter(p -> !p.equals(sourceDir)).sorted(Comparator.comparing(p -> !p.equals(sourceDir.resolve(JarFile.MANIFEST_NAME)))).collect(Collectors.toList());
		}
		OutputStream stream = Files.newOutputStream(jar);
		// A manifest passed here is written as META-INF/MANIFEST.MF; if the directory holds one
		// too, the second entry of that name throws ZipException.
		try(JarOutputStream out = manifest == null ? new JarOutputStream(stream) : new JarOutputStream(stream, manifest)) {
			for(Path file : files) {
				// Entry names always use '/', whatever the platform separator.
				String name = sourceDir.relativize(file).toString().replace(File.separatorChar, '/');
				boolean directory = Files.isDirectory(file);
				out.putNextEntry(new JarEntry(directory ? name + "/" : name));
				if(!directory) Files.copy(file, out);
				out.closeEntry();
			}
		}
	}
}
