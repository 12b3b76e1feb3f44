package com.ixnorel.lib.common.stm32.stlink;

import com.pelderen.lib.FileExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

/*
 * Programming the stm32 target using ST-LINK_CLI.exe command-line tool
 */
public class StLinkCli {

    /**
     * Holds the extracted tool and the firmware copies. It is also the process working directory,
     * which is why commands pass bare file names.
     */
    static File sRootDir = new File(System.getProperty("java.io.tmpdir") + "/Ixnorel" + "/st");

    public interface Listener {

	/**
	 * Passing through StLinkCli process stdout.
	 * 
	 * @param stdoutLine
	 */
	public void onStdout(String stdoutLine);

	/**
	 * Passing through StLinkCli process stderr.
	 * 
	 * @param stderrLine
	 */
	public void onStderr(String stderrLine);

	/**
	 * Called when the StLinkCli process is started.
	 * 
	 * @param cmd
	 */
	public void onProcessStarted(String cmd);

	/**
	 * Called when the StLinkCli process is finished.
	 * 
	 * @param returnCode
	 */
	public void onProcessFinished(int returnCode);

    }

    static Runtime sRuntime = Runtime.getRuntime();

    static {
	// Runs once, when the class loads. Failures are only printed; if the executable is then
	// missing, exec throws an IOException, which is reported as onProcessFinished(-1).
	try {
	    sRootDir.mkdirs();

	    // Loader's package resource path contains "jar!" when the class is loaded from a JAR.
	    String jarPath = new Loader().getClass().getResource("").getPath();

	    if (jarPath.contains("jar!")) {
		/* Running from a JAR */
		/* Remove stuff after bang jar ! character */
		jarPath = jarPath.substring(0, jarPath.lastIndexOf("!"));
		/* Remove protocol */
		jarPath = jarPath.substring("file:/".length());

		jarPath = jarPath.replaceAll("%20", " ");

		/* Extract all the files from the jar that we need */
		JarFile jar = new JarFile(jarPath);
		FileExtractor.extractFiles(jar, "com/ixnorel/lib/common/stm32/stlink/app", sRootDir);
	    } else {
		/* Running from classes */

		/* Get all the files from the classpath that we need */
		URL url = FileExtractor.class.getClassLoader().getResource("com/ixnorel/lib/common/stm32/stlink/app");

		File path = new File(url.getFile());

		FileExtractor.extractFiles(path, sRootDir);
	    }

	    new File(sRootDir, "ST-LINK_CLI.exe").setExecutable(true);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Execute a ST-LINK_CLI.exe -RST command.
     * 
     * @param listener
     */
    public static void reset(Listener listener) {
	executeCommand(new String[] { "-RST" }, listener);
    }

    /**
     * Execute a ST-LINK_CLI.exe -Run 0xPC command.
     * 
     * @param programCounter
     * @param listener
     */
    static public void run(long programCounter, Listener listener) {
	// Formats to eight hex digits, so 0x100 becomes "0x00000100".
	executeCommand(new String[] { "-c", "SWD", "-Run", String.format("0x%08X", programCounter) }, listener);
    }

    /**
     * Programm using a binary firmware resource : no address shall be specified in the binary resource.
     * 
     * @param resourcesFw
     *            Inclusive path for the resource in the classpath
     * @param massErase
     *            Should we make a mass ereasing before loading the binary to the flash ?
     * @param reset
     *            Should we perform a Reset Run the loaded fw ?
     * @param listener
     */
    static public void programm(String resourcesFw, boolean massErase, boolean reset, Listener listener) {
	// If the path has no '/', lastIndexOf returns -1, so the whole string is used as the file
	// name.
	String filenameFw = resourcesFw.substring(resourcesFw.lastIndexOf("/") + 1);
	try {
	    // A missing resource gives a null stream. The NullPointerException that follows is not an
	    // IOException, so it is not caught here.
	    File fwTmp = StLinkCli.exportResourceToFile(
		    StLinkCli.class.getClassLoader().getResourceAsStream(resourcesFw), filenameFw);
	    // Disabled options become empty strings, and executeCommand drops them before building the
	    // argument list.
	    String[] cmd = { "-HARDRST", (massErase) ? "-ME" : "", "-P", fwTmp.getName(), (reset) ? "-Rst" : "" };
	    executeCommand(cmd, listener);
	} catch (IOException e) {
	    if (listener != null) {
		listener.onProcessFinished(-1);
	    }
	}
    }

    /**
     * Programm using a firmware resource with an address offset.
     * 
     * @param resourcesFw
     *            Inclusive path for the resource in the classpath
     * @param massErase
     *            Should we make a mass ereasing before loading the binary to the flash ?
     * @param reset
     *            Should we perform a Reset Run the loaded fw ?
     * @param hexOffset
     *            Is an offset that will be add to all the HEX address
     * @param listener
     *            Listener
     */
    static public void programm(String resourcesFw, boolean massErase, boolean reset, long hexOffset, Listener listener) {
	String filenameFw = resourcesFw.substring(resourcesFw.lastIndexOf("/") + 1);
	try {
	    File fwTmp = StLinkCli.exportResourceToFile(
		    StLinkCli.class.getClassLoader().getResourceAsStream(resourcesFw), filenameFw);
	    // The formatted offset is placed directly after the file name given to -P.
	    String[] cmd = { "-HARDRST", (massErase) ? "-ME" : "", "-P", fwTmp.getName(), String.format("0x%08X", hexOffset),
		    (reset) ? "-Rst" : "" };
	    executeCommand(cmd, listener);
	} catch (IOException e) {
	    if (listener != null) {
		listener.onProcessFinished(-1);
	    }
	}
    }

    /**
     * Programm using a firmware file with an address offset.
     * 
     * @param fileFw
     *            The firmware file we are to upload
     * @param massErase
     *            Should we make a mass ereasing before loading the binary to the flash ?
     * @param reset
     *            Should we perform a Reset Run the loaded fw ?
     * @param hexOffset
     *            Is an offset that will be add to all the HEX address
     * @param listener
     *            Listener
     * 
     */
    static public void programm(File fileFw, boolean massErase, boolean reset, long hexOffset, Listener listener) {
	try {
	    File fwTmp = StLinkCli.exportResourceToFile(new FileInputStream(fileFw), fileFw.getName());

	    // The firmware is first copied into sRootDir, so the bare name resolves against the
	    // working directory.
	    String[] parameters = { "-HARDRST", (massErase) ? "-ME" : "", "-P", fwTmp.getName(), String.format("0x%08X", hexOffset),
		    (reset) ? "-Rst" : "" };
	    executeCommand(parameters, listener);
	} catch (IOException e) {
	    if (listener != null) {
		listener.onProcessFinished(-1);
	    }
	}

    }

    /**
     * Programm using a firmware file over JTAG.
     * 
     * @param fileFw
     *            The firmware file we are to upload
     * @param massErase
     *            Should we make a mass ereasing before loading the binary to the flash ?
     * @param reset
     *            Should we perform a Reset Run the loaded fw ?
     * @param listener
     *            Listener
     */
    static public void programm(File fileFw, boolean massErase, boolean reset, Listener listener) {
	try {
	    File fwTmp = StLinkCli.exportResourceToFile(new FileInputStream(fileFw), fileFw.getName());
	    // Same steps as the SWD variants, but connecting over JTAG without prompting.
	    String[] cmd = { "-C", "JTAG", "UR", "-Q", "-NOPROMPT", "-HARDRST", (massErase) ? "-ME" : "", "-P", fwTmp.getName(),
		    (reset) ? "-Rst" : "" };
	    executeCommand(cmd, listener);
	} catch (IOException e) {
	    if (listener != null) {
		listener.onProcessFinished(-1);
	    }
	}
    }

    /**
     * Programm using 2 firmware binary resources (MCU ID key included) over SWD. The "-RST" command is always
     * performed.
     * 
     * @param resourceFwFlashMem
     *            The first firmware resource inclusive path.
     * @param resourceFwRamMem
     *            The second firmware resource inclusive path.
     * @param flashMemKeyAddr
     *            The address where the MCU ID key is located.
     * @param flashMemKeyVal
     *            The MCU ID key value to write.
     * @param listener
     *            The programming listener.
     */
    static public void programm(String resourceFwFlashMem, String resourceFwRamMem, long flashMemKeyAddr,
	    long flashMemKeyVal, Listener listener) {
	String filenameFwFlashMem = resourceFwFlashMem.substring(resourceFwFlashMem.lastIndexOf("/") + 1);
	String filenameFwRamMem = resourceFwRamMem.substring(resourceFwRamMem.lastIndexOf("/") + 1);

	try {
	    File flashMemTmp = StLinkCli.exportResourceToFile(
		    StLinkCli.class.getClassLoader().getResourceAsStream(resourceFwFlashMem), filenameFwFlashMem);
	    File ramMemTmp = StLinkCli.exportResourceToFile(
		    StLinkCli.class.getClassLoader().getResourceAsStream(resourceFwRamMem), filenameFwRamMem);

	    /* Create the MCU id key word and the address it is written to */
	    String addr2 = String.format("0x%08X", flashMemKeyAddr - 2);
	    // The key fills the upper 16 bits and 0xFFFF the lower 16. For example, key 0x1234 at
	    // address 0x1000 writes 0x1234FFFF to 0x00000FFE.
	    String val2 = String.format("0x%08X", (flashMemKeyVal << 16) + 0xFFFFL);

	    String[] cmd = { "-C", "SWD", "UR", "-Q", "-NOPROMPT", "-HARDRST", "-ME", "-P", flashMemTmp.getName(), "-P",
		    ramMemTmp.getName(), "-W32", addr2, val2, "-RST" };
	    executeCommand(cmd, listener);
	} catch (IOException e) {
	    if (listener != null) {
		listener.onProcessFinished(-1);
	    }
	}
    }

    /**
     * Programm using 2 firmware binary files (MCU ID key included) over JTAG. The "-RST" command is always
     * performed.
     * 
     * @param flashMemFw
     *            The first firmware file we are to upload.
     * @param ramMemFirmware
     *            The second firmware file we are to upload.
     * @param flashMemKeyAddr
     *            The address where the MCU ID key is located.
     * @param flashMemKeyVal
     *            The MCU ID key value to write.
     * @param listener
     *            The programming listener.
     */
    static public void programm(File flashMemFw, File ramMemFirmware, long flashMemKeyAddr, long flashMemKeyVal,
	    Listener listener) {

	try {
	    File flashMemTmp = StLinkCli.exportResourceToFile(new FileInputStream(flashMemFw), flashMemFw.getName());
	    File ramMemTmp = StLinkCli.exportResourceToFile(new FileInputStream(ramMemFirmware),
		    ramMemFirmware.getName());

	    /* Create the MCU id key word and the address it is written to */
	    String addr2 = String.format("0x%08X", flashMemKeyAddr - 2);
	    String val2 = String.format("0x%08X", (flashMemKeyVal << 16) + 0xFFFFL);

	    String[] cmd = { "-C", "JTAG", "UR", "-Q", "-NOPROMPT", "-HARDRST", "-ME", "-P", flashMemTmp.getName(), "-P",
		    ramMemTmp.getName(), "-W32", addr2, val2, "-RST" };
	    executeCommand(cmd, listener);
	} catch (IOException e) {
	    if (listener != null) {
		listener.onProcessFinished(-1);
	    }
	}
    }

    /**
     * Returns at once, and every callback runs on a background thread. onProcessFinished fires
     * from the stdout thread after stdout ends, so stderr lines may still arrive after it.
     */
    private static void executeCommand(final String[] parameters, final Listener listener) {
	/* Execute the command into a new Thread */
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {
		    /* Execute the ST-LINK_CLI command line, each parameter one argument (paths may hold spaces) */
		    List<String> execCmd = new ArrayList<String>();
		    // An absolute path is used so the executable is found regardless of where the JVM was
		    // started.
		    execCmd.add(new File(sRootDir, "ST-LINK_CLI.exe").getAbsolutePath());
		    for (String parameter : parameters) {
			// Skipping empty strings keeps disabled options from reaching the tool as empty
			// arguments.
			if (!parameter.isEmpty()) {
			    execCmd.add(parameter);
			}
		    }
		    if (listener != null) {
			listener.onProcessStarted("ST-LINK_CLI.exe " + String.join(" ", execCmd.subList(1, execCmd.size())));
		    }
		    // The working directory is sRootDir, which is how the bare firmware file names passed
		    // with -P are found.
		    final Process process = sRuntime.exec(execCmd.toArray(new String[0]), null, sRootDir);

		    /* Parse the stdout stream into a new Thread */
		    new Thread(new Runnable() {
			public void run() {
			    InputStream stdout = process.getInputStream();
			    BufferedReader readerOut = new BufferedReader(new InputStreamReader(stdout));

			    String line;
			    try {
				while ((line = readerOut.readLine()) != null) {
				    if (listener != null) {
					listener.onStdout(line);
				    }
				}
			    } catch (IOException e) {
				/* Nothing to do */
			    }

			    try {
				// waitFor runs only after stdout reaches end of stream.
				int result = process.waitFor();
				if (listener != null) {
				    listener.onProcessFinished(result);
				}
			    } catch (InterruptedException e1) {
				if (listener != null) {
				    listener.onProcessFinished(-1);
				}
			    }
			}
		    }, "Get stdout").start();

		    /* Parse the stderr stream into a new Thread */
		    new Thread(new Runnable() {
			public void run() {
			    InputStream stderr = process.getErrorStream();
			    BufferedReader readerErr = new BufferedReader(new InputStreamReader(stderr));

			    String line;
			    try {
				while ((line = readerErr.readLine()) != null) {
				    if (listener != null) {
					listener.onStderr(line);
				    }
				}
			    } catch (IOException e) {
				/* Nothing to do */
			    }
			}
		    }, "Get stderr").start();
		} catch (IOException e) {
		    if (listener != null) {
			listener.onProcessFinished(-1);
		    }
		}
	    }
	}, "Process").start();
    }

    /*
     * Copies the given stream to a file of the given name in the root directory and closes the stream.
     */
    private static File exportResourceToFile(InputStream resource, String filename) throws IOException {
	// Overwrites any existing file of the same name in sRootDir. The input stream is closed only
	// once the copy completes.
	File fileOut = new File(sRootDir, filename);
	OutputStream out = new FileOutputStream(fileOut);
	int n = 0;
	byte[] buffer = new byte[4096];
	while ((n = resource.read(buffer, 0, buffer.length)) != -1) {
	    out.write(buffer, 0, n);
	}
	out.flush();
	out.close();
	resource.close();

	return fileOut;
    }

    /**
     * Exists only to provide a Class whose getResource locates this package.
     */
    private static class Loader {
    }

}
