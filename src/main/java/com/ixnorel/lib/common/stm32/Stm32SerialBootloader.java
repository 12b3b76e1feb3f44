package com.ixnorel.lib.common.stm32;

import com.ixnorel.lib.common.QuietWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import jd2xx.JD2XX;

/**
 * @see "AN 3155 -- USART protocol used in the STM32 bootloader"
 * @see "AN 2606 -- STM32 Microcontroller system memory boot mode"
 *
 *
 * The serial protocol support by bootloader during the reception of one command, is
 * sequential. This means that a new command can be sent only when the microcontroller
 * returns to the idle state.
 *
 *
 * The first byte sent by the host is the command code. The microcontroller
 * replies with one byte ACK if the command can be executed or NACK if the command
 * cannot be executed.
 *
 * The host sends the command code followed by its complement.
 *
 * After receiving this byte sequence, the microcontroller
 * replies with ACK if the host can send the following byte, or NACK, if
 * the communication is corrupted.
 *
 * Except in the Get command, after each command, the user can send a new command
 * only when the microcontroller sends the end-of-communication ACK.
 *
 */
public class Stm32SerialBootloader {

  /** Listener of the bootloader operations */
  public interface IStm32SerialBootloader{
    /**
     * Notify the bootloader has been started for firmware of given size.
     *
     * This method is called before the Stm32 Device is erased and flashed.
     *
     * @param size -- The size of the firmware.
     */
    public void onBootloaderStarted(long size);

    /**
     * Notify the bootloader has sent a new block to be flashed to Stm32 Device.
     *
     * This method is called for each block of data written to flash.
     *
     * @param total -- The size of the firmware.
     * @param current -- The size of already sent data to be flashed.
     */
    public void onBootloaderUpdate(long total, long current);

    /**
     *  Notify the bootloader has finished its work for firmware.
     *
     * This method is called when the flashing of the Stm32 Device has ended, successfully or not.
     *
     * @param success  - indication that the operation has success
     * @param elapsed - elapsed time since the bootloader has been started
     */
    public void onBootloaderFinished(boolean success, double elapsed);


    /**
     * Notify the readout unprotect request has finished.
     *
     * @param success  - indication that the operation has success
     * @param elapsed - elapsed time since the bootloader has been started
     */
    public void onReadOutUnprotectFinished(boolean success, double elapsed);

    /**
     * Notify the readout protect request has finished.
     *
     * @param success  - indication that the operation has success
     * @param elapsed  - elapsed time since the bootloader has been started
     */
    public void onReadOutProtectFinished(boolean success, double elapsed);
  }


  /// An active list of listener to bootloader events
  CopyOnWriteArrayList<IStm32SerialBootloader> mListeners = new CopyOnWriteArrayList<IStm32SerialBootloader>();

  /**
   * Add a listener to notifications on the Stm32 Bootloader.
   *
   * @param l Listener events for bootloader
   */
  public void addListener(IStm32SerialBootloader l) {
    // The indexOf check keeps duplicates out, so each listener is notified once per event. The
    // copy-on-write list lets listeners be added or removed while the worker thread iterates.
    if ((mListeners.indexOf(l) == -1))
      mListeners.add(l);
  }

  /**
   * Remove a listener from the Stm32 Bootloader.
   *
   * @param l Listener to be removed from events of bootloader.
   */
  public void removeListener(IStm32SerialBootloader l) {
    mListeners.remove(l);
  }


  // Flash page size in bytes
  private static final int FLASH_PAGE_SIZE = 1024;



  // AN 3155
  
  /*** After power-on or a reset, the microcontroller checks the value of the pins and
  /**  microcontroller execution loaded from System Memory or from internal Flash
  /**  according to the user-selectable boot mode option bytes (nBOOT1 and nBOOT0). */
  private static final  int CHAR_START_BOOTLOADER = 0x7F;
  private static final  int CHAR_ACK = 0x79;
  private static final  int CHAR_NACK = 0x1F;
  
 
  
  /// Commands supported by the bootloader (AN 3155)
  private static final  int CMD_GET = 0x00;
  private static final  int CMD_GET_VERSION_AND_PROTECTION_STATUS = 0x01;
  private static final  int CMD_GET_ID = 0x02;
  private static final  int CMD_READ_MEMORY = 0x11;
  private static final  int CMD_GO = 0x21;
  private static final  int CMD_WRITE_MEMORY = 0x31;
  private static final  int CMD_ERASE = 0x43;
  private static final  int CMD_EXTENDED_ERASE = 0x44;
  private static final  int CMD_WRITE_PROTECT = 0x63;
  private static final  int CMD_WRITE_UNPROTECT = 0x73;
  private static final  int CMD_READOUT_PROTECT = 0x82;
  private static final  int CMD_READOUT_UNPROTECT = 0x92;



  /**
   * Retrieve the list of boards connected to USB bus.
   *
   * @return The list of the boards connected to USB bus.
   * @throws IOException
   */
  public String[] getListDevicesDescription() throws IOException {

    return (String[]) new JD2XX().listDevicesByDescription();

  }


  /**
   * Program the STM32 device connected to given device over USB.
   *
   * Firmware data is inspected to understand the number of erase pages, and they are all erased before flashing new firmware inside device
   *
   * @param theOpenedDevice -- the internal module responsible to communicate.
   * @param theFirmwareData --  The firmware to be flashed to STM32 chip.
   * @param aMassEraseFlash -- If true a full erase operation is triggered before flashing firmware. If false only interested erase page are deleted before flashing new firmware.
   */
  public void programmDevice(final JD2XX theOpenedDevice, final byte[] theFirmwareData, final boolean aMassEraseFlash) {
    
    // RST_DTR (programmer AN2606#3.4:(nRST)Reset)
    // BOOT_RTS
    
    for(IStm32SerialBootloader l: mListeners){
      // This runs on the caller's thread before the worker starts. The method returns before
      // flashing ends, and the outcome arrives only through onBootloaderFinished, called from the
      // worker thread.
      l.onBootloaderStarted(theFirmwareData.length);
    }

    new Thread(new Runnable() {

      @Override
      public void run() {
        long startProgrammingTime = System.currentTimeMillis();
        try {

          // Flash base address. Each block is written at this base plus its offset in the
          // firmware.
          long startAddress = 0x8000000;
          int lRemainingBytes,offsetByte = 0;
          // The block length goes out as one byte holding size minus one, so 256 is the largest
          // block a single write command can carry.
          byte[] dataToBeWrittenInBlock = new byte[256];

          // 0x20: CBUS bit-bang mode
          theOpenedDevice.setBitMode(0xC0, 0x20);

          enterBootloader(theOpenedDevice);

          // --------------------------- ERASING PART ---------------------------

          if (!aMassEraseFlash) {
            // Ceiling division counts partial pages, e.g. 2500 bytes gives (2500 + 1023) / 1024 =
            // 3 pages, numbered 0 to 2 from the start of flash.
            int numbersOfPages = (theFirmwareData.length + FLASH_PAGE_SIZE - 1) / FLASH_PAGE_SIZE;
            int[] pages = new int[numbersOfPages];
            for (int i = 0; i < numbersOfPages; i++) {
              pages[i] = i;
            }
            eraseFlashPages(theOpenedDevice,pages);
          } else {
            massEraseFlash(theOpenedDevice);
          }

          // --------------------------- WRITE PART ---------------------------
          do {

            // Find how many bytes to be written in current block
            lRemainingBytes = dataToBeWrittenInBlock.length;
            // Only the last block is shorter. For 600 bytes the blocks are 256, 256 and 88, and
            // the 88-byte block is padded with 0xFF.
            if (offsetByte + lRemainingBytes > theFirmwareData.length) {
              lRemainingBytes = theFirmwareData.length - offsetByte;
            }
            // Extract block
            System.arraycopy(theFirmwareData, offsetByte, dataToBeWrittenInBlock, 0, lRemainingBytes);
            Arrays.fill(dataToBeWrittenInBlock, lRemainingBytes, dataToBeWrittenInBlock.length, (byte) 0xFF);
            // The loop ends once every byte is sent and the remaining count reaches 0. Empty
            // firmware writes nothing and goes straight to exitBootloader.
            if(lRemainingBytes <= 0) { // normal loop exit
              break;
            }
            // The full 256-byte buffer is always sent, so the padding bytes past the end of the
            // firmware are written too.
            writeFlash(theOpenedDevice,startAddress + offsetByte, dataToBeWrittenInBlock);

            // Increase current position bys with end block
            offsetByte += lRemainingBytes;

            for(IStm32SerialBootloader l: mListeners){
              // Progress counts firmware bytes sent, not padding, so the last update equals the
              // total.
              l.onBootloaderUpdate(theFirmwareData.length, offsetByte);
            }
          } while (true);

          
          exitBootloader(theOpenedDevice);
          
          long endProgrammingTime = System.currentTimeMillis();
          double lProgrammingTime = (endProgrammingTime - startProgrammingTime) / 1000.0;

          for(IStm32SerialBootloader l: mListeners){
            l.onBootloaderFinished(true, lProgrammingTime);
          }
        } catch (IOException e) {
          e.printStackTrace();
          long endProgrammingTime = System.currentTimeMillis();
          double lProgrammingTime = (endProgrammingTime - startProgrammingTime) / 1000.0;
          for(IStm32SerialBootloader l: mListeners){
            l.onBootloaderFinished(false, lProgrammingTime);
          }
        }
      }
    }).start();
  }

  /**
   * Reset the target into its system memory bootloader and synchronise with it.
   *
   * Preliminary (high to low) :<br>
   * CBUS0 (adbus7) NRESET<br>
   * CBUS1 (adbus5) TDO/SWO<br>
   * CBUS2 (adbus6) JTRST<br>
   *
   *
   *
   * @param theOpenedDevice
   * @throws IOException
   */
  private void enterBootloader(final JD2XX theOpenedDevice) throws IOException {

    // TODO use timeouts to remove any Thread.sleep

    theOpenedDevice.setBaudRate(115200);
    // 8 data bits, 1 stop bit, even parity
    theOpenedDevice.setDataCharacteristics(8, 0, 2);
    // purge RX and TX buffers
    theOpenedDevice.purge(3);
    // The read timeout is long because the device answers the erase command only after the erase
    // completes.
    theOpenedDevice.setTimeouts(5000, 500);

    theOpenedDevice.setRts();
    theOpenedDevice.setDtr();
    theOpenedDevice.setBitMode(0xF4, 0x20);

    // BOOT is driven low before RST is pulsed, so its level is already set when the target leaves
    // reset.
    theOpenedDevice.clrRts(); /* Set BOOT to Low */
    theOpenedDevice.clrDtr(); /* Set RST to Low */
    QuietWrapper.sleep(500);
    theOpenedDevice.setDtr(); /* Set RST to High */
    // The target needs time to start its bootloader after reset. The purge then drops any bytes
    // received during the reset so the next read sees only the reply to 0x7F.
    QuietWrapper.sleep(100);
    theOpenedDevice.purge(3);
    // 0x7F must be the first byte after reset; the bootloader uses it to detect the baud rate and
    // answers with ACK.
    theOpenedDevice.write(CHAR_START_BOOTLOADER);
    int result = theOpenedDevice.read();
    if (result != CHAR_ACK) {
      throw new IOException(String.format("No ack [0x%02X]", result));
    }
  }

  /**
   * Put back target in run mode.
   *
   * @param theOpenedDevice -- the internal module responsible to communicate.
   * @throws IOException
   */
  private void exitBootloader(final JD2XX theOpenedDevice) throws IOException {
    /* Set BOOT to High */
    theOpenedDevice.setRts();
    // RST is driven high first so that clrDtr below gives a clean low pulse.
    theOpenedDevice.setDtr();

    /* Set RST to Low */
    theOpenedDevice.clrDtr();
    QuietWrapper.sleep(100);


    /* Set RST to High */
    theOpenedDevice.setDtr();

    /* Set ALL to Input */
    theOpenedDevice.setBitMode(0xF0, 0x20);
  }

  /**
   * Erase the whole Flash by executing the global Erase command.
   *
   * @param theOpenedDevice -- the internal module responsible to communicate.
   * @throws IOException
   */
  private void massEraseFlash(final JD2XX theOpenedDevice) throws IOException {
    theOpenedDevice.write(CMD_ERASE);
    // The int complement of 0x43 has low byte 0xBC; each command code is followed by its
    // complement.
    theOpenedDevice.write((~CMD_ERASE));

    int result = theOpenedDevice.read();
    if (result != CHAR_ACK) {
      throw new IOException(String.format("No ack [0x%02X]", result));
    }


    // Page count 0xFF asks for a global erase, and 0x00 is its checksum (0xFF XOR 0xFF). The ACK
    // comes only after the erase finishes.
    theOpenedDevice.write(0xFF);
    theOpenedDevice.write(0);
    result = theOpenedDevice.read();
    if (result != CHAR_ACK) {
      throw new IOException(String.format("No ack [0x%02X]", result));
    }
  }

  /**
   * Erase the given flash pages using the Erase command.
   *
   * @param theOpenedDevice -- the internal module responsible to communicate.
   * @param pages -- the numbers of the pages to be erased.
   * @throws IOException
   */
  private void eraseFlashPages(final JD2XX theOpenedDevice, int[] pages) throws IOException {

    theOpenedDevice.write(CMD_ERASE);
    theOpenedDevice.write((~CMD_ERASE));

    int result = theOpenedDevice.read();
    if (result != CHAR_ACK) {
      throw new IOException(String.format("No ack [0x%02X]", result));
    }


    // The page count is sent as count minus one, and the checksum XORs it with every page number.
    // For pages {0,1,2} that is 2^0^1^2 = 1. Page numbers above 255 do not fit the one-byte
    // fields.
    int checkSum = pages.length - 1;
    theOpenedDevice.write(pages.length - 1);
    for (int i : pages) {
      theOpenedDevice.write(i);
      checkSum = checkSum ^ i;
    }

    theOpenedDevice.write(checkSum);
    result = theOpenedDevice.read();
    if (result != CHAR_ACK) {
      throw new IOException(String.format("No ack [0x%02X]", result));
    }

  }


  /**
   * flash the firmware code to memory.
   *
   * @see "AN 3155"
   * @param theOpenedDevice
   * @param theStartAddress
   * @param theFirmwareToBePrgrmmd
   * @throws IOException
   */
  private void writeFlash(final JD2XX theOpenedDevice, long theStartAddress, byte[] theFirmwareToBePrgrmmd) throws IOException {

    int result;

    theOpenedDevice.write(CMD_WRITE_MEMORY);
    theOpenedDevice.write((~CMD_WRITE_MEMORY));
    result = theOpenedDevice.read();
    if (result != CHAR_ACK) {
      throw new IOException(String.format("No ack [0x%02X]", result));
    }

    // Write the start address followed by its checksum
    byte[] address = new byte[5];
    // The address goes out big-endian, followed by the XOR of its four bytes, e.g. 0x08000100
    // gives 08 00 01 00 and checksum 0x09.
    address[0] = (byte) ((theStartAddress >> 24) & 0xFF);
    address[1] = (byte) ((theStartAddress >> 16) & 0xFF);
    address[2] = (byte) ((theStartAddress >> 8) & 0xFF);
    address[3] = (byte) ((theStartAddress >> 0) & 0xFF);
    address[4] = (byte) (address[0] ^ address[1] ^ address[2] ^ address[3]);
    theOpenedDevice.write(address);


    result = theOpenedDevice.read();
    if (result != CHAR_ACK) {
      throw new IOException(String.format("No ack [0x%02X]", result));
    }

    // The length byte is N minus one, so 0xFF for a 256-byte block. The checksum starts from this
    // same value and XORs in every data byte.
    theOpenedDevice.write(theFirmwareToBePrgrmmd.length - 1);
    theOpenedDevice.write(theFirmwareToBePrgrmmd);

    // Set check sum of the code
    int checkSum = theFirmwareToBePrgrmmd.length - 1;
    for (int i = 0; i < theFirmwareToBePrgrmmd.length; i++) {
      checkSum ^= theFirmwareToBePrgrmmd[i];
    }

    // The final ACK confirms the block is programmed, so the next command can be sent.
    theOpenedDevice.write(checkSum);
    // wait for ack
    result = theOpenedDevice.read();
    if (result != CHAR_ACK) {
      throw new IOException(String.format("No ack [0x%02X]", result));
    }
  }


  /**
   * Enable the memory read out protection.
   *
   * In product development, it is a good practice to connect the NRST pin only
   * to a target reset and not to a standard I/O. In case a RDP has been
   * set and the NRST pin not configurable, the bootloader software
   * cannot perform a global erase of the Flash to disable the protection.
   *
   * @param theOpenedDevice -- the internal module responsible to communicate.
   * @throws IOException
   */
  public void readoutProtect(final JD2XX theOpenedDevice) throws IOException {

    // Work runs on a new thread, so errors reach the caller only through
    // onReadOutProtectFinished(false, ...). The declared IOException is never thrown from this
    // method.
    new Thread(new Runnable() {
      @Override
      public void run() {
        long readoutProtectTime = System.currentTimeMillis();
        try {
          // step1
          theOpenedDevice.setBitMode(0xC0, 0x20);
          enterBootloader(theOpenedDevice);

          // Step 2

          theOpenedDevice.write(CMD_READOUT_PROTECT);
          theOpenedDevice.write(~CMD_READOUT_PROTECT);

          int result = theOpenedDevice.read();
          if (result != CHAR_ACK) {
            throw new IOException(String.format("No ack [0x%02X]", result));
          }

          // The first ACK accepts the command. This second one ends the operation, and only after
          // it may exitBootloader reset the target.
          result = theOpenedDevice.read();
          if (result != CHAR_ACK) {
            throw new IOException(String.format("No ack [0x%02X]", result));
          }

          exitBootloader(theOpenedDevice);

          long readoutProtectFinishedTime = System.currentTimeMillis();
          double lRPTimer = (readoutProtectFinishedTime - readoutProtectTime) / 1000.0;

          for(IStm32SerialBootloader l: mListeners){
            l.onReadOutProtectFinished(true, lRPTimer);
          }
        } catch (IOException e) {

          e.printStackTrace();
          long readoutProtectFinishedTime = System.currentTimeMillis();
          double lRPTimer = (readoutProtectFinishedTime - readoutProtectTime) / 1000.0;
          for(IStm32SerialBootloader l: mListeners){
            l.onReadOutProtectFinished(false, lRPTimer);
          }
        }
      }
    }).start();
  }


  /**
   * Disable the memory read out protection.
   *
   * In product development, it is a good practice to connect the NRST pin only
   * to a target reset and not to a standard I/O. In case a RDP has been
   * set and the NRST pin not configurable, the bootloader software
   * cannot perform a global erase of the Flash to disable the protection.
   *
   * @param theOpenedDevice -- the internal module responsible to communicate.
   * @throws IOException
   */
  public void readoutUnprotect(final JD2XX theOpenedDevice) throws IOException {

    // Work runs on a new thread, so errors reach the caller only through
    // onReadOutUnprotectFinished(false, ...).
    new Thread(new Runnable() {
      @Override
      public void run() {

        long readoutProtectTime = System.currentTimeMillis();
        try {
          theOpenedDevice.setBitMode(0xC0, 0x20);
          enterBootloader(theOpenedDevice);

          // ...disable the read-out protection
          theOpenedDevice.write(CMD_READOUT_UNPROTECT);
          theOpenedDevice.write(~CMD_READOUT_UNPROTECT);

          int result = theOpenedDevice.read();
          if (result != CHAR_ACK) {
            throw new IOException(String.format("No ack [0x%02X]", result));
          }

          // The second ACK marks the end of the operation. Resetting the target before it arrives
          // would cut the operation short.
          result = theOpenedDevice.read();
          if (result != CHAR_ACK) {
            throw new IOException(String.format("No ack [0x%02X]", result));
          }

          exitBootloader(theOpenedDevice);

          long readoutProtectFinishedTime = System.currentTimeMillis();
          double lRPTimer = (readoutProtectFinishedTime - readoutProtectTime) / 1000.0;
          for(IStm32SerialBootloader l: mListeners){
            l.onReadOutUnprotectFinished(true, lRPTimer);
          }
        } catch (IOException e) {

          e.printStackTrace();
          long readoutProtectFinishedTime = System.currentTimeMillis();
          double lRPTimer = (readoutProtectFinishedTime - readoutProtectTime) / 1000.0;
          for(IStm32SerialBootloader l: mListeners){
            l.onReadOutUnprotectFinished(false, lRPTimer);
          }
        }
      }
    }).start();
  }


}
