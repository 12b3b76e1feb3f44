/*
 * Serial parity modes, each pairing a display label returned by toString with a sequential integer
 * code from 0 to 4 given by getValue.
 */
package com.ixnorel.lib.common.serial.model;

public enum Parity {
  PARITY_NONE("None", 0), PARITY_ODD("Odd", 1), PARITY_EVEN("Even", 2), PARITY_MARK("Mark", 3), PARITY_SPACE("Space", 4);

  private Parity(String s, int v) {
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
