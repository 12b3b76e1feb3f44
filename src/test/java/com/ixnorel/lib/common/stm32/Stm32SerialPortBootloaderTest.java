package com.ixnorel.lib.common.stm32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.lib.common.serial.ctrl.SerialPortOverTcp;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.stm32.Stm32RomBootloader;

class Stm32SerialPortBootloaderTest {

    static byte[] firmware(int length) {
	byte[] fw = new byte[length];
	for (int i = 0; i < length; i++) {
	    fw[i] = (byte) (i * 7 + 3);
	}
	return fw;
    }

    /* The chip's Get answer decides between Erase and Extended Erase, for pages or the mass erase; the last block is not padded with stale bytes */
    @ParameterizedTest
    @CsvSource({ "false, false", "true, false", "true, true" })
    void programsAFirmwareOfAnyLength(boolean extendedErase, boolean massErase, @TempDir Path dir) throws Exception {
	Stm32RomBootloader chip = new Stm32RomBootloader(0, new File(dir.toFile(), "flash.bin"), extendedErase);
	chip.start();
	SerialPortOverTcp port = new SerialPortOverTcp();
	port.open("tcp://127.0.0.1:" + chip.getPort());
	byte[] fw = firmware(1500);
	CompletableFuture<Boolean> done = new CompletableFuture<Boolean>();
	Stm32SerialPortBootloader bootloader = new Stm32SerialPortBootloader();
	bootloader.addListener(new Stm32SerialPortBootloader.Listener() {
	    public void onBootloaderStarted(long fwLength) {
	    }

	    public void onBootloaderUpdate(long fwLength, long progress) {
	    }

	    public void onBootloaderFinished(boolean success, double duration) {
		done.complete(success);
	    }
	});
	bootloader.programmDevice(port, fw, massErase);
	assertTrue(done.get(5, TimeUnit.SECONDS));
	port.close();
	chip.close();

	byte[] flash = chip.getFlash();
	assertArrayEquals(fw, Arrays.copyOf(flash, fw.length));
	byte[] erased = new byte[1536 - fw.length];
	Arrays.fill(erased, (byte) 0xFF);
	assertArrayEquals(erased, Arrays.copyOfRange(flash, fw.length, 1536));
    }
}
