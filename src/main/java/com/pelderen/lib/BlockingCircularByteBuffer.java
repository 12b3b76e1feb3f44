/*
 * Passes bytes from writers to readers through a bounded blocking queue of boxed bytes, so write
 * blocks while it is full and read blocks while it is empty. close sets a flag and enqueues one
 * extra byte so a reader waiting in take wakes up and returns 0.
 */
package com.pelderen.lib;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public class BlockingCircularByteBuffer {

  ArrayBlockingQueue<Byte>  mQueue = new ArrayBlockingQueue<Byte>(1024000);
  
  int mIndexIn;
  int mIndexOut;
  
  
  Integer mCount = 0;
  
  boolean mIsClosed = false;
    
  public int write(byte[] buffer, int offset, int len) throws IOException {
        
    for (int i = 0; i < len; i++) {
      try {
        // put blocks while the queue holds 1024000 bytes; on interrupt, bytes already queued stay
        // queued.
        mQueue.put(buffer[offset + i]);
      } catch (InterruptedException e) {
        throw new IOException(e.getMessage());
      }
    }
    
    return len;
  }
  
  public int read(byte[] buffer, int offset, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      try {

        // The flag is checked only after storing the taken byte.
        buffer[offset + i] = mQueue.take().byteValue();
        
        // close() pushes a dummy byte to wake up a blocked reader
        if (mIsClosed == true) {
          // Returns 0 even when earlier bytes of this call were copied.
          return 0;
        }
        
      } catch (InterruptedException e) {
        throw new IOException(e.getMessage());
      }
    }

    return len;
  }
  
  public void close() {
    mIsClosed = true;
    
    try {
      mQueue.put((byte)0);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
