package com.ixnorel.lib.common.stm32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jd2xx.JD2XX;
import stubs.stm32.Stm32RomBootloader;

class Stm32SerialBootloaderTest {

  Stm32RomBootloader mChip;
  JD2XX mCable = new JD2XX();
  Stm32SerialBootloader mBootloader = new Stm32SerialBootloader();
  CompletableFuture<Boolean> mProgrammed, mProtected, mUnprotected;

  @BeforeEach
  void start(@TempDir Path dir) throws Exception {
    mChip = new Stm32RomBootloader(0, new File(dir.toFile(), "flash.bin"), false);
    mChip.start();
    System.setProperty("jd2xx.port", "" + mChip.getPort());
    mCable.open(0);
    mBootloader.addListener(new Stm32SerialBootloader.IStm32SerialBootloader() {
      public void onBootloaderStarted(long size) {
      }

      public void onBootloaderUpdate(long total, long current) {
      }

      public void onBootloaderFinished(boolean success, double elapsed) {
        mProgrammed.complete(success);
      }

      public void onReadOutUnprotectFinished(boolean success, double elapsed) {
        mUnprotected.complete(success);
      }

      public void onReadOutProtectFinished(boolean success, double elapsed) {
        mProtected.complete(success);
      }
    });
  }

  @AfterEach
  void stop() throws Exception {
    mCable.close();
    mChip.close();
    System.clearProperty("jd2xx.port");
  }

  boolean programm(byte[] fw, boolean massErase) throws Exception {
    mProgrammed = new CompletableFuture<Boolean>();
    mBootloader.programmDevice(mCable, fw, massErase);
    return mProgrammed.get(5, TimeUnit.SECONDS);
  }

  /* The reset and BOOT0 lines take the chip into its bootloader; the last block is not padded with stale bytes */
  @Test
  void programsAFirmwareOfAnyLength() throws Exception {
    byte[] fw = Stm32SerialPortBootloaderTest.firmware(1500);
    assertTrue(programm(fw, true));

    byte[] flash = mChip.getFlash();
    assertArrayEquals(fw, Arrays.copyOf(flash, fw.length));
    byte[] erased = new byte[1536 - fw.length];
    Arrays.fill(erased, (byte) 0xFF);
    assertArrayEquals(erased, Arrays.copyOfRange(flash, fw.length, 1536));
  }

  /* A protected chip refuses to be programmed until the unprotect has erased it */
  @Test
  void readoutProtectionBlocksProgrammingUntilUnprotected() throws Exception {
    byte[] fw = Stm32SerialPortBootloaderTest.firmware(300);
    assertTrue(programm(fw, false));
    mProtected = new CompletableFuture<Boolean>();
    mBootloader.readoutProtect(mCable);
    assertTrue(mProtected.get(5, TimeUnit.SECONDS));
    assertFalse(programm(fw, false));

    mUnprotected = new CompletableFuture<Boolean>();
    mBootloader.readoutUnprotect(mCable);
    assertTrue(mUnprotected.get(5, TimeUnit.SECONDS));
    byte[] erased = new byte[300];
    Arrays.fill(erased, (byte) 0xFF);
    assertArrayEquals(erased, Arrays.copyOf(mChip.getFlash(), 300));
  }
}
