package com.pelderen.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class Utils {


  /**
   *  Get the current value of the monotonic high-resolution time source.
   *  @return time in milliseconds.
   */
  public static long getRuntimeMs() {
    long now = System.nanoTime();
    // Integer division truncates, so 2,500,000 ns gives 2 ms; the origin is arbitrary, so only
    // differences between calls mean anything.
    now = now / 1000000;
    return now;
  }

  public static byte[] getFileMd5Hash(File file) {
    byte[] md5Hash = null;
    try {
      FileInputStream fis = new FileInputStream(file);
      md5Hash = getMd5Hash(fis);
      fis.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      // On any failure a new 32-byte array is returned instead of the 16-byte digest.
      md5Hash = new byte[32];
    }
    return md5Hash;
  }

  public static byte[] getMd5Hash(InputStream is) {
    byte[] md5Hash = null;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      int bytesRead = 0;
      byte[] buffer = new byte[1024];
      // Reads until end of stream, consuming it; closing stays with the caller, as getFileMd5Hash
      // does.
      while ((bytesRead = is.read(buffer)) != -1) { 
        md.update(buffer, 0, bytesRead);
      }
      md5Hash = md.digest();
    }
    catch (Exception e) {
      e.printStackTrace();
      md5Hash = new byte[32];
    }
    return md5Hash;
  }

  public static byte[] getMd5Hash(byte[] array) {
    // A null array throws here, outside the overload's try.
    return getMd5Hash(array,0,array.length);
  }

  public static byte[] getMd5Hash(byte[] array, int offset, int size) {
    byte[] md5Hash = null;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(array, offset, size);
      md5Hash = md.digest();
    }
    catch (Exception e) {
      e.printStackTrace();
      md5Hash = new byte[32];
    }
    return md5Hash;
  }

  public static long getStreamSize(InputStream is) {
    long length = 0;
    try {
      int bytesRead = 0;
      byte[] buffer = new byte[1024];
      // The stream is consumed, and if a read fails, the bytes counted so far are returned.
      while ((bytesRead = is.read(buffer)) != -1) { 
        length = length + bytesRead;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return length;
  }

  public static boolean fileCopy(File file1, File file2)
  {
    InputStream in = null;
    OutputStream out = null;
    boolean rval = true;
    try {
      in = new FileInputStream(file1);
      out = new FileOutputStream(file2);
      byte[] buffer = new byte[10240];
      int length;
      // file2 is overwritten, and the flag turns false on any open, read or write exception.
      while ((length = in.read(buffer)) > 0){
        out.write(buffer, 0, length);
      }
    }
    catch (Exception e) {
      rval = false;
    }
    finally
    {
      // Errors while closing are ignored and leave the returned flag unchanged.
      try {in.close(); out.close();} catch (Exception e) {}
    }
    return rval;
  }


}
