package org.tellelia.compress.jar;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

/**
 * JndiLookup class removal tool for log4j-core jar libraries
 * 
 */
public class Log4JNDIRemover {

	/** Jar entry pattern of the JndiLookup class to exclude when repacking the log4j library */ 
	private static final String PATTERN = "*org/apache/logging/log4j/core/lookup/JndiLookup.class*";

	private static final String LOGO = 
		      "╦  ┌─┐┌─┐ ┬   ╦╔╗╔╔╦╗╦  ╦═╗┌─┐┌┬┐┌─┐┬  ┬┌─┐┬─┐  ╦ ╦┌┬┐┬┬   \n" + 
		      "║  │ ││ ┬ │   ║║║║ ║║║  ╠╦╝├┤ ││││ │└┐┌┘├┤ ├┬┘  ║ ║ │ ││   \n" + 
		      "╩═╝└─┘└─┘└┘  ╚╝╝╚╝═╩╝╩  ╩╚═└─┘┴ ┴└─┘ └┘ └─┘┴└─  ╚═╝ ┴ ┴┴─┘o\n" + 
		      "                                          Authored by sample-dev.";

	/** One Scanner over System.in for the whole run, so no line read ahead is lost */
	private final Scanner sc = new Scanner(System.in);

	/**
	 * Constructor
	 * 
	 * @param args
	 * @throws Exception
	 */
	public Log4JNDIRemover(String[] args) throws Exception {
		if(args.length == 0) {
			start();
		} else if(args.length == 1) {
			removeJndiLookup(Paths.get(args[0]));
		} else {
			throw new IllegalArgumentException("Usage: Just run 'java org.tellelia.compress.jar.Log4JNDIRemover' or use added with root path.");
		}
	}

	/**
	 * Remove JndiLookup.class from log4j-core libraries found under the target path
	 * 
	 * @param targetPath
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static List<File> removeJndiLookup(Path targetPath) throws IOException, URISyntaxException {
		// Only files named log4j-core-*.jar are matched, for example log4j-core-2.14.1.jar;
		// log4j-api jars are skipped.
		List<File> log4jLibraries = Files.walk(targetPath).filter(p -> p.getFileName() != null && p.getFileName().toString().startsWith("log4j-core-") && p.getFileName().toString().endsWith(".jar")).map(Path::toFile).collect(Collectors.toList());
		return log4jLibraries.stream().map( f -> {
									List<String> patterns = Arrays.asList(PATTERN);
									try {
										Path dirPath = Paths.get("./tmp");
										if(!dirPath.toFile().exists()) {
											Files.createDirectories(dirPath);
										}
										// Each jar gets its own fresh directory under ./tmp, which
										// is relative to the working directory, so parallel
										// extractions never mix.
										Path path = Files.createTempDirectory(dirPath, "temp_");
										// The pattern list is handed to extractJar together with
										// the flag, which leaves JndiLookup.class out of the
										// extracted tree; the later repack then omits it.
										JarTools.extractJar(f, path, patterns, true, 8192);
										Files.walk(path).map(Path::toFile).forEach(File::deleteOnExit);
  										// Each file is registered for deletion only when the JVM
  										// exits, so extracted trees pile up under ./tmp while the
  										// interactive loop keeps running. The jar is rebuilt
  										// beside the original and then moved over it, so if the
  										// rebuild fails, the jar stays as it was.
  										Path repacked = Paths.get(f.getPath() + ".tmp");
  										JarTools.makeJar(path, repacked, null);
  										Files.move(repacked, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
									} catch(Exception e) {
										e.printStackTrace();
									}
									return f;
								})
								.collect(Collectors.toList());
	}

	/**
	 * Get console inputs 
	 * 
	 * @param askings
	 * @return
	 */
	private List<String> getConsoleInputs(List<String> askings) {
		// The field's Scanner is kept open, so later passes read the lines that follow.
		List<String> results = new ArrayList<>();
		for(String s : askings) {
			System.out.print(s);
			results.add(sc.nextLine());
		}
		return results;
	}

	/**
	 * Start user interface
	 */
	private void start() throws Exception {
		List<String> asks = new ArrayList<>();
    	System.out.println("======================================================================");
		System.out.println(LOGO);
    	System.out.println("======================================================================");
    	asks.add("JndiLookup.class remove root path(enter 'n or N' to exit): ");
    	while(true) {
	    	List<String> inputs = getConsoleInputs(asks);
	    	String input = inputs.get(0);
	    	// Only "n" or "no" ends the loop, in any case; every other answer, an empty line
	    	// included, is used as a path.
	    	if(input.equalsIgnoreCase("n") || input.equalsIgnoreCase("no")) break;
	    	try {
	    		removeJndiLookup(Paths.get(input));
	    	} catch(IOException | UncheckedIOException e) {
	    		e.printStackTrace();
	    	}
	    	System.out.println("======================================================================");
    	}
		System.out.println("Farewell :)");
	}

	/**
	 * Main method
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		new Log4JNDIRemover(args);
	}
}
