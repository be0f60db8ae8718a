/*
 * Base64 encoding and decoding over byte arrays, with bit flags handed to Base64Encoder and
 * Base64Decoder, which do the character work. Encoding computes the exact output length up front
 * from the input length and the encoder's padding and newline settings, then lets the encoder fill
 * a buffer of that size. Decoding allocates a three-quarters-size buffer and trims it to the bytes
 * actually written.
 */
package com.dalleria.oms.asm.utility;

import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.bioserver.context.RequestContext;

import java.io.UnsupportedEncodingException;

class Base64Util {

   public static final int URL_SAFE = 8;
   public static final int NO_PADDING = 1;
   public static final int NO_WRAP = 2;
   public static final int CRLF = 4;
   private static final boolean assertionsDisabled = true;
   public static final int DEFAULT = 0;
   public static final int NO_CLOSE = 16;

   private Base64Util() {}

   public static byte[] decode(String str, int flags) {
      return decode(str.getBytes(), flags);
   }

   public static byte[] decode(byte[] input, int flags) {
      return decode(input, 0, input.length, flags);
   }

   public static byte[] decode(byte[] input, int offset, int len, int flags) {
      // len input bytes can yield at most len*3/4 output bytes; for example, 8 input bytes get a
      // 6-byte buffer.
      Base64Decoder decoder = new Base64Decoder(flags, new byte[len * 3 / 4]);
      if(!decoder.process(input, offset, len, true)) {
         throw new IllegalArgumentException(RequestContext.decode(""));
      } else {
         byte[] result;
         // A full buffer is returned as is; otherwise, for example with outLen 4 of 6, a 4-byte
         // copy is made, so callers never get unused trailing zeros.
         if(decoder.outLen == decoder.output.length) {
            result = decoder.output;
         } else {
            result = new byte[decoder.outLen];
            System.arraycopy(decoder.output, 0, result, 0, decoder.outLen);
         }

         return result;
      }
   }

   public static String encodeToString(byte[] input, int offset, int len, int flags) {
      try {
         return new String(encode(input, offset, len, flags), RequestContext.decode(""));
      } catch (UnsupportedEncodingException e) {
         // The charset name here comes from RequestContext.decode, but from
         // LockStatusContext.decodeString in the other overload; an unsupported name surfaces as
         // an AssertionError.
         throw new AssertionError(e);
      }
   }

   public static byte[] encode(byte[] input, int flags) {
      return encode(input, 0, input.length, flags);
   }

   public static String encodeToString(byte[] input, int flags) {
      try {
         return new String(encode(input, flags), LockStatusContext.decodeString(""));
      } catch (UnsupportedEncodingException e) {
         throw new AssertionError(e);
      }
   }

   public static byte[] encode(byte[] input, int offset, int len, int flags) {
      Base64Encoder encoder = new Base64Encoder(flags, null);
      // exact output size for the chosen padding and line-wrapping flags
      int outputLen = len / 3 * 4;
      int remainder;
      // Example for len 10: three full groups give 12; the remainder of 1 adds 4 with padding (16)
      // or 2 without (14). Without padding, a remainder of 2 adds 3.
      if(encoder.padding) {
         if(len % 3 > 0) {
            outputLen += 4;
         }
      } else {
         remainder = len % 3;
         if(remainder != 1) {
            if(remainder == 2) {
               outputLen += 3;
            }
         } else {
            outputLen += 2;
         }
      }

      if(encoder.newline && len > 0) {
         // one line break per 57 input bytes, two bytes each with CRLF
         int lines = (len - 1) / 57 + 1;
         int lineBreakSize;
         if(!encoder.crlf) {
            lineBreakSize = 1;
         } else {
            lineBreakSize = 2;
         }

         // Example: 58 input bytes span 2 lines, adding 2 bytes with plain line breaks or 4 with
         // CRLF.
         outputLen += lines * lineBreakSize;
      }

      encoder.output = new byte[outputLen];
      encoder.process(input, offset, len, true);
      if(!assertionsDisabled) {
         if(encoder.outLen != outputLen) {
            throw new AssertionError();
         }
      }

      return encoder.output;
   }
}
