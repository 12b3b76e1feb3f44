/*
 * Serial flow-control modes, each pairing a display label returned by toString with an integer
 * code from getValue.
 */
package com.ixnorel.lib.common.serial.model;

public enum FlowControl {
  /**
   * Each mode except none takes its own bit, so modes can be ORed into a mask: RTS/CTS in plus out
   * gives 1 | 2 = 3.
   */
  FLOWCONTROL_NONE("None", 0), FLOWCONTROL_RTSCTS_IN("RTS/CTS in",1 << 0), FLOWCONTROL_RTSCTS_OUT("RTS/CTS out",1 << 1),
  FLOWCONTROL_XONXOFF_IN("XON/XOFF in",1 << 2), FLOWCONTROL_XONXOFF_OUT("XON/XOFF out",1 << 3);

  private FlowControl(String s, int v) {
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
