package com.ixnorel.lib.common.stm32.stlink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelderen.lib.Converter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class StLinkCliTest {

    static final String RES = "com/ixnorel/lib/common/stm32/stlink/";

    static File file(String name) throws Exception {
	return new File(StLinkCliTest.class.getClassLoader().getResource(RES + name).toURI());
    }

    /* Runs one command through the extracted ST-LINK_CLI.exe; returns the command line it started and its return code */
    static String[] execute(Consumer<StLinkCli.Listener> command) throws Exception {
	CompletableFuture<String> started = new CompletableFuture<String>();
	CompletableFuture<Integer> finished = new CompletableFuture<Integer>();
	command.accept(new StLinkCli.Listener() {
	    public void onStdout(String stdoutLine) {
	    }

	    public void onStderr(String stderrLine) {
	    }

	    public void onProcessStarted(String cmd) {
		started.complete(cmd);
	    }

	    public void onProcessFinished(int returnCode) {
		finished.complete(returnCode);
	    }
	});
	return new String[] { started.get(5, TimeUnit.SECONDS), "" + finished.get(5, TimeUnit.SECONDS) };
    }

    static Stream<Arguments> commands() throws Exception {
	File boot = file("boot.hex");
	File spaced = new File(Files.createTempDirectory("st link").toFile(), "boot fw.hex");
	Files.copy(boot.toPath(), spaced.toPath());
	spaced.getParentFile().deleteOnExit();
	spaced.deleteOnExit();
	return Stream.of(
		Arguments.of("-HARDRST -P boot.hex -Rst",
			(Consumer<StLinkCli.Listener>) l -> StLinkCli.programm(RES + "boot.hex", false, true, l)),
		Arguments.of("-HARDRST -ME -P boot.hex 0x08000000",
			(Consumer<StLinkCli.Listener>) l -> StLinkCli.programm(RES + "boot.hex", true, false, 0x08000000L, l)),
		Arguments.of("-HARDRST -P boot.hex 0x08000000 -Rst",
			(Consumer<StLinkCli.Listener>) l -> StLinkCli.programm(boot, false, true, 0x08000000L, l)),
		Arguments.of("-HARDRST -P boot fw.hex 0x08000000",
			(Consumer<StLinkCli.Listener>) l -> StLinkCli.programm(spaced, false, false, 0x08000000L, l)),
		Arguments.of("-C JTAG UR -Q -NOPROMPT -HARDRST -P boot.hex",
			(Consumer<StLinkCli.Listener>) l -> StLinkCli.programm(boot, false, false, l)),
		Arguments.of("-c SWD -Run 0x08000000",
			(Consumer<StLinkCli.Listener>) l -> StLinkCli.run(0x08000000L, l)),
		Arguments.of("-RST", (Consumer<StLinkCli.Listener>) l -> StLinkCli.reset(l)));
    }

    @ParameterizedTest
    @MethodSource("commands")
    void commandLines(String parameters, Consumer<StLinkCli.Listener> command) throws Exception {
	assertArrayEquals(new String[] { "ST-LINK_CLI.exe " + parameters, "0" }, execute(command));
    }

    /* The production programming: both firmwares and the validation key word, over SWD */
    @Test
    void programsBootAndMainWithTheValidationKey() throws Exception {
	String[] result = execute(l -> StLinkCli.programm(RES + "boot.hex", RES + "main.hex", 0x0800CFFEL, 0xA5C3L, l));
	assertArrayEquals(new String[] { "ST-LINK_CLI.exe -C SWD UR -Q -NOPROMPT -HARDRST -ME -P boot.hex -P main.hex"
		+ " -W32 0x0800CFFC 0xA5C3FFFF -RST", "0" }, result);

	byte[] flash = Files.readAllBytes(new File(StLinkCli.sRootDir, "flash.bin").toPath());
	byte[] boot = Converter.intelHexToByteArray(Files.newInputStream(file("boot.hex").toPath()), 0x08000000, -1);
	byte[] main = Converter.intelHexToByteArray(Files.newInputStream(file("main.hex").toPath()), 0x08005000, -1);
	assertArrayEquals(boot, Arrays.copyOf(flash, boot.length));
	assertArrayEquals(main, Arrays.copyOfRange(flash, 0x5000, 0x5000 + main.length));
	assertEquals(0xFF, flash[boot.length] & 0xFF);
	assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xC3, (byte) 0xA5 }, Arrays.copyOfRange(flash, 0xCFFC, 0xD000));
    }
}
