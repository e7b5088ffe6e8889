/*
 * Tests Log4JNDIRemover against small jars built in a temporary folder, each holding a manifest
 * plus the JndiLookup and JmxLookup class paths, whose bytes are their own names. The read helper
 * turns a jar into a sorted map from file entry name to content, so a repacked jar can be compared
 * with the original minus one entry. The remover is driven through main with one argument, with
 * none (answers fed via System.in) and with two, and through removeJndiLookup directly.
 */
package org.tellelia.compress.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4JNDIRemoverTest {

	/**
	 * The entry the remover must drop; JMX is kept as a control showing that other lookup classes
	 * survive.
	 */
	private static final String JNDI = "org/apache/logging/log4j/core/lookup/JndiLookup.class";
	private static final String JMX = "org/apache/logging/log4j/core/lookup/JmxLookup.class";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Core and api jars get identical entries, so only their file names set them apart.
	 */
	private static File writeJar(File dir, String name) throws IOException {
		File file = new File(dir, name);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try(JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			for(String entry : Arrays.asList(JNDI, JMX)) {
				out.putNextEntry(new JarEntry(entry));
				out.write(entry.getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	private static Map<String, String> read(File file) throws IOException {
		Map<String, String> entries = new TreeMap<>();
		try(JarFile jar = new JarFile(file)) {
			for(JarEntry entry : Collections.list(jar.entries())) {
				if(entry.isDirectory()) continue;
				// JarFile takes sizes from the central directory, so getSize is known here and
				// readFully fills the array exactly or throws.
				byte[] bytes = new byte[(int) entry.getSize()];
				new DataInputStream(jar.getInputStream(entry)).readFully(bytes);
				// ISO-8859-1 maps each byte to one char, so any content compares without loss.
				entries.put(entry.getName(), new String(bytes, StandardCharsets.ISO_8859_1));
			}
		}
		return entries;
	}

	@Test
	public void oneArgumentRepacksCoreJarWithoutJndiLookupOnly() throws Exception {
		File dir = folder.newFolder();
		File core = writeJar(dir, "log4j-core-2.14.1.jar");
		File api = writeJar(dir, "log4j-api-2.14.1.jar");
		// Taken before main runs, because main rewrites the core jar in place.
		Map<String, String> expected = read(core);
		expected.remove(JNDI);
		// Raw bytes, not the read map, so the api jar must be untouched byte for byte.
		byte[] apiBytes = Files.readAllBytes(api.toPath());
		Log4JNDIRemover.main(new String[] { dir.toString() });
		assertEquals(expected, read(core));
		assertArrayEquals(apiBytes, Files.readAllBytes(api.toPath()));
	}

	@Test
	public void removeJndiLookupReturnsCoreJarAlone() throws Exception {
		File dir = folder.newFolder();
		File core = writeJar(dir, "log4j-core-2.14.1.jar");
		writeJar(dir, "log4j-api-2.14.1.jar");
		assertEquals(Arrays.asList(core), Log4JNDIRemover.removeJndiLookup(dir.toPath()));
		// A root has no file name.
		URI uri = URI.create("jar:" + new File(dir, "empty.zip").toURI());
		// With create set to true the zip file system makes a new, empty archive.
		try(FileSystem zip = FileSystems.newFileSystem(uri, Collections.singletonMap("create", "true"))) {
			assertEquals(Collections.emptyList(), Log4JNDIRemover.removeJndiLookup(zip.getPath("/")));
		}
	}

	@Test
	public void promptLoopRepacksEachAnswerUntilNo() throws Exception {
		File dir = folder.newFolder();
		File core = writeJar(dir, "log4j-core-2.14.1.jar");
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// A missing path comes first, so the loop must carry on to the real folder and stop
			// only at N.
			System.setIn(new ByteArrayInputStream((new File(dir, "missing") + "\n" + dir + "\nN\n").getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(printed, true));
			Log4JNDIRemover.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Farewell :)"));
		assertFalse(read(core).containsKey(JNDI));
	}

	@Test(expected = IllegalArgumentException.class)
	public void twoArgumentsAreRefused() throws Exception {
		Log4JNDIRemover.main(new String[] { "a", "b" });
	}
}
