package com.ixnorel.lib.common.serial.model;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A very thin model to interface with serial device.
 *
 */

public abstract class ASerialPort {
  /**
   * Listener to receive events of the serial port such as the bytes received and bytes sent.
   *
   */
  public static interface Listener {
    /**
     * The bytes received on the serial port
     *
     * @param inBuffer The bytes received
     */
    public void onBytesRead(byte[] inBuffer);

    /**
     * The bytes sent on the serial port
     *
     * @param outBuffer The bytes sent
     */
    public void onBytesWritten(byte[] outBuffer);
  }

  /**
   * Listener to receive events on modification of the list of available serial ports.
   *
   */
  public static interface PortListListener {
    public void onPortListUpdated(List<String> availablePortList);
  }

  /**
   * Register a listener to be notified of events of the serial port
   *
   * @param l Listener to be added
   */
  public void addListener(Listener l) {
    if ((mListeners.indexOf(l) == -1))
      mListeners.add(l);
  }

  /**
   * Remove a registered listener from the event on the serial port.
   *
   * @param l Listener to be removed
   */
  public void removeListener(Listener l) {
    mListeners.remove(l);
  }

  /**
   * Register a listener to be notified of events of the list of serial ports
   *
   * @param l Listener to be added
   */
  public void addPortListListener(PortListListener l) {
    if ((sPortListListeners.indexOf(l) == -1))
      sPortListListeners.add(l);
  }

  /**
   * Remove a registered listener from the event of the list of serial ports
   *
   * @param l Listener to be removed
   */
  public void removePortListListener(PortListListener l) {
    sPortListListeners.remove(l);
  }

  /// An active list of listener to serial port events.
  protected List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

  /// An active list of listener to serial ports list events.
  protected static List<PortListListener> sPortListListeners = new CopyOnWriteArrayList<PortListListener>();

  /**
   *
   * Returns true if connection to the serial port is in progress
   *
   * @return true if the port is open false otherwise
   */
  public abstract boolean isOpen();

  /**
   * Open the given port name with the given configuration
   *
   * @param portName The name of the port to be opened
   * @throws SerialPortException An exception is thrown if the port is not found or no more available
   */
  public abstract void open(String portName) throws SerialPortException;

  /**
   * Set the serial port parameters for this port
   *
   * Values from enumerate are autmatically converted into corresponding
   * values by the interface.
   *
   *
   * @param baudrate -- the value of the baudrate in bits per second
   * @param numBit -- the number of bit in a byte
   * @param stopBits -- the number of stop bits
   * @param parity -- the parity scheme
   * @throws SerialPortException An exception is thrown if the port is not found or no more available
   */
  public abstract void setParams(Baudrate baudrate, DataBits numBit, StopBits stopBits, Parity parity)
                                                                  throws SerialPortException;

  /**
   * Purge the received data of serial communication interface, discarding the contains of internal buffers
   */
  public abstract void purgeRxBuffer();

  /**
   * Close the serial port finishing any pending job.
   *
   * @throws SerialPortException An exception is thrown if the port is not found or no more available
   */
  public abstract void close() throws SerialPortException;

  /**
   * Reads a single byte from the port buffered by the interface if requested timeout unit is reached an
   * exception is thrown.
   *
   * @param timeOut -- the timeout before triggering an exception
   * @return A byte read from the port
   * @throws SerialPortException An exception is thrown if the port is not found or no more available
   */
  public abstract byte readByte(int timeOut) throws SerialPortException;

  /**
   * Read the requested number of bytes asked by the byteCount
   *
   * @param byteCount -- the number of byte to read
   * @param timeOut -- the timeout before triggering an exception
   *
   * @return The bytes read from the port
   * @throws SerialPortException An exception is thrown if the port is not found or no more available
   */
  public abstract byte[] readBytes(int byteCount, int timeOut) throws SerialPortException;


  /**
   * Writes a set of bytes to the serial port
   *
   *
   * @param buffer The bytes to be written to the port
   * @throws SerialPortException An exception is thrown if the port is not found or no more available
   */
  public abstract void writeBytes(byte[] buffer) throws SerialPortException;

  /**
   * Return the name of the port used for communication
   *
   * @return A String containing the name of the port used for communication
   */
  public abstract String getPortName();

  /**
   * Build a list of all available port names for this serial port
   *
   * @return A list of all available port names for this serial port
   */
  public abstract List<String> getPortNames();

  /**
   * Reset the given port
   *
   * @param portName The name of the port to be reset
   */
  public abstract void resetPort(String portName);

  /**
   * Return the serial port input stream
   *
   * @return The input stream of the port for direct reading
   */
  public abstract InputStream getInputStream();

  /**
   * Return the serial port output stream
   *
   * @return The output stream of the port for direct writing
   */
  public abstract OutputStream getOutputStream();
}
