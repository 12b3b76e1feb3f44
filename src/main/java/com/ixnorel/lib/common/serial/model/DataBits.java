package com.ixnorel.lib.common.serial.model;

public enum DataBits {
  DATABITS_5("5", 5), DATABITS_6("6", 6), DATABITS_7("7", 7), DATABITS_8("8", 8);

  private DataBits(String s, int v) {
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
