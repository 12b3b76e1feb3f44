/*
 * Serial stop-bit settings with display labels and integer codes.
 */
package com.ixnorel.lib.common.serial.model;

public enum StopBits {
  /**
   * The label "1.5" carries code 3, not a fractional value, so getValue never equals the stop-bit
   * count here.
   */
  STOPBITS_1("1", 1), STOPBITS_2("2", 2), STOPBITS_1_5("1.5", 3);


  private StopBits(String s, int v) {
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
