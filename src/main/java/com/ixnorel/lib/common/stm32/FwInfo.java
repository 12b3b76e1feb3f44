/*
 * Decodes a firmware information header from a byte image: two version bytes, two reserved bytes,
 * a 32-bit magic word compared with the caller's value, then two 32-bit pointers to date and time
 * strings stored elsewhere in the same buffer. The fields are read in order through one shared
 * Offset and kept for the getters and toString.
 */
package com.ixnorel.lib.common.stm32;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.ixnorel.lib.common.Version;

public class FwInfo {

  
  public static final  int SIZE_OF_BYTE_BUFFER = 8;
  private Version mVersion;
  private String mDate;
  private String mTime;
  private boolean mIsValid;
  
  public void initFromByteBuffer(byte[] inBuffer, Offset offset, long checkMagicNumber){
    
    setVersion(new Version(Converter.getU8(inBuffer,offset),Converter.getU8(inBuffer,offset)));
    offset.increment(1); // reserved
    offset.increment(1); // reserved
    
    // The flag only records the magic comparison; date and time are still decoded when it fails.
    setValid( Converter.getU32(inBuffer, offset) == checkMagicNumber);
    
    // The stored pointer is an absolute address, so subtracting the base gives an index into
    // inBuffer, for example 0x8000100 becomes 256; inBuffer must therefore hold the image starting
    // at that base.
    int dateOffset = (int) Converter.getU32(inBuffer, offset)  - 0x8000000;// set relative to file start
    setDate(Converter.getString(inBuffer, dateOffset, 16));
    
    int timeOffset = (int) Converter.getU32(inBuffer, offset) - 0x8000000; // set relative to file start
    setTime(Converter.getString(inBuffer, timeOffset, 16));
  }

  public void initFromByteBuffer(byte[] inBuffer, int offset,long checkMagicNumber){
    initFromByteBuffer(inBuffer, new Offset(offset), checkMagicNumber);
  }
  
  public Version getVersion() {
    return mVersion;
  }

  public void setVersion(Version version) {
    this.mVersion = version;
  }
  

  public String getDate() {
    return mDate;
  }
  

  public void setDate(String date) {
    this.mDate = date;
  }

  public String getTime() {
    return mTime;
  }


  public void setTime(String time) {
    this.mTime = time;
  }

  public boolean isValid() {
    return mIsValid;
  }

  public void setValid(boolean isValid) {
    this.mIsValid = isValid;
  }

  @Override
  public String toString() {
    return getVersion() + ", " + "built on " + getDate() + " at " + getTime();
  }


}
