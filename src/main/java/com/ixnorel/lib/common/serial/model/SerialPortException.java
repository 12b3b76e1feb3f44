package com.ixnorel.lib.common.serial.model;

public class SerialPortException extends Exception {
  private static final long serialVersionUID = 1L;

  public SerialPortException(String portName, String methodName, String exceptionType) {
    super("Port name - " + portName + "; Method name - " + methodName + "; Exception type - " + exceptionType + ".");
  }
}
