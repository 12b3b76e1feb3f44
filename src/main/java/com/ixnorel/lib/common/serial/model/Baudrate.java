package com.ixnorel.lib.common.serial.model;

public enum Baudrate {
  BAUDRATE_9600("9600", 9600), BAUDRATE_19200("19200", 19200), BAUDRATE_38400("38400", 38400), BAUDRATE_57600("57600", 57600), BAUDRATE_115200("115200", 115200);

  private Baudrate(String s, int v) {
    mString = s;
    mValue = v;
  }

  public int getValue() {
    return mValue;
  }


  private final String mString;
  private final int mValue;

  @Override
  public String toString() {
    return mString;
  }
}
