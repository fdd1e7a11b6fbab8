/*
 * Wraps the FIT SDK decoder to record where the last finished part of the input ended, and
 * switches on the SDK's static invalidDataSize flag by reflection before decoding when
 * setInvalidFileDataSize(true) was asked. read(InputStream, ...) resets both counters, sets the
 * flag, then hands over to Decode; read(byte) counts each byte and moves currentOffset whenever
 * the decoder reports anything but CONTINUE.
 */
package com.garmin.fit;

import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Decode that tells how far into the input it has decoded, and that reads a file whose header gives a data size of
 * 0 (one still being written, or left so by a crash) to its end when setInvalidFileDataSize(true) asks for it: the
 * served SDK accepts that only once its own static flag is set, which it sets on the first such file it refuses.
 */
public class DecodeExt extends Decode {

   /**
    * Bytes passed through read(byte) since the last read(InputStream, ...) began.
    */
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
      // Both counters are per stream, so a reused decoder reports offsets from this stream's first
      // byte.
      bytesDecoded = 0;
      currentOffset = 0;
      if (getInvalidFileDataSize()) {
         try {
            // The field is static on Decode, hence the null target in setBoolean below.
            Field invalidDataSizeField = Decode.class.getDeclaredField("invalidDataSize");
            invalidDataSizeField.setAccessible(true);
            invalidDataSizeField.setBoolean(null, true);
         } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field ends the read with a FitRuntimeException rather than
            // decoding without the flag.
            throw new FitRuntimeException(e.toString());
         }
      }
      return super.read(in, mesgListener, mesgDefinitionListener);
   }

   @Override
   public RETURN read(byte data) {
      final RETURN ret = super.read(data);
      // Counted after super.read, so the count includes the byte just decoded: if the 14th byte
      // finishes a definition, currentOffset becomes 14, the offset of the next byte.
      bytesDecoded++;
      if (ret != RETURN.CONTINUE) {
         currentOffset = bytesDecoded;
      }
      return ret;
   }
}
