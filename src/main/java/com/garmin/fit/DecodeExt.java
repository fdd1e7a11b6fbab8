package com.garmin.fit;

import java.io.InputStream;

/**
 * Decode that tells how far into the input it has decoded.
 */
public class DecodeExt extends Decode {

   private int bytesDecoded = 0;

   private int currentOffset = 0;

   /**
    * Offset just past the last message, definition or end of file decoded since the last
    * read(InputStream, ...) began; 0 until the first one. After a decode error it is where the
    * failing part starts, e.g. fileLength - 2 when only the file CRC fails.
    */
   public int getCurrentOffset() {
      return currentOffset;
   }

   @Override
   public boolean read(InputStream in, MesgListener mesgListener, MesgDefinitionListener mesgDefinitionListener) {
      bytesDecoded = 0;
      currentOffset = 0;
      return super.read(in, mesgListener, mesgDefinitionListener);
   }

   @Override
   public RETURN read(byte data) {
      final RETURN ret = super.read(data);
      bytesDecoded++;
      if (ret != RETURN.CONTINUE) {
         currentOffset = bytesDecoded;
      }
      return ret;
   }
}
