/*
 * Converts a length-prefixed binary message of tagged items to and from a bean of typed fields.
 * parse walks the byte array with a running offset. It checks each fixed tag and length in order,
 * reads the optional extension and entry items, then a required signature and one or more id
 * items, and requires the walk to end exactly at the array's end. encode first calls
 * computeLength, which calls validate, so every required field must be set before anything is
 * written. It then writes the same items in the same order and checks that the write offset lands
 * on the computed size.
 */
package com.dalleria.oms.auth.command;

import com.priretec.fido.core.util.ByteReader;
import com.priretec.fido.core.util.Hex;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.tlv.TlvDecoder2;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.utility.crypto.SocketTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mutable holder whose boxed fields stay null until set, which lets validate tell an unset field
 * from a zero value.
 */
public class TlvMessage {
    private Byte version;
    /**
     * Must be exactly 9 bytes: parse rejects any other header length and validate does the same
     * before encoding.
     */
    private byte[] header;
    private Short sequence;
    private Byte kind;
    /**
     * Read and written with readInt/writeInt, while the 2-byte fields of the same block use the
     * little-endian readShortLe/writeShortLe variants.
     */
    private Integer timestamp;
    private Short revision;
    private Short flags;
    private Short counter;
    private Short mode;
    /**
     * Null when the optional 0x280C item is absent; parse, encode and computeLength all skip it
     * then.
     */
    private byte[] extension;
    /**
     * Null, not an empty array, when parse finds no 0x280B item; encode and computeLength skip it
     * when null.
     */
    private TlvEntry[] entries;
    private byte[] signature;
    /**
     * One value per 0x2807 item. parse always yields at least one, while encode writes no id items
     * for an empty array.
     */
    private Short[] ids;

  public TlvMessage() {
  }

  public Short[] getIds() {
    return ids;
  }

  public void setIds(Short[] ids) {
    this.ids = ids;
  }

  public Short getCounter() {
    return counter;
  }

  public void setCounter(Short counter) {
    this.counter = counter;
  }

  public Byte getVersion() {
    return version;
  }

  public void setVersion(Byte version) {
    this.version = version;
  }

  public byte[] getHeader() {
    return header;
  }

  public void setHeader(byte[] header) {
    this.header = header;
  }


  public Short getRevision() {
    return revision;
  }

  public void setRevision(Short revision) {
    this.revision = revision;
  }

  public Short getMode() {
    return mode;
  }

  public void setMode(Short mode) {
    this.mode = mode;
  }

  public TlvEntry[] getEntries() {
    return entries;
  }

  public void setEntries(TlvEntry[] entries) {
    this.entries = entries;
  }

  /**
   * Any failed check throws TlvException. Every position up to offset 41 is fixed because the
   * header length is pinned to 9; only the extension, entries, signature and ids vary in position.
   * Example: a 115-byte array must carry 111 in its LEN field at offset 2.
   */
  public static TlvMessage parse(byte[] bytes) throws TlvException {
    OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
    try {

      TlvMessage message = new TlvMessage();
      if (bytes == null) {
        OnePassLogger.w("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        throw new TlvException(TlvDecoder2.decode(""));
      }

      // VERSION
      if (ByteReader.readShort(bytes, 0) != (short) 0x3811) {
        OnePassLogger.w("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        throw new TlvException(SocketTransport.decode(""));
      }

      // LEN
      if (ByteReader.readUnsignedShort(bytes, 2) + 4 != bytes.length) {
        // Reached when the LEN field does not count every byte after the first four; a 115-byte
        // array needs LEN 111.
        OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        throw new TlvException(TlvDecoder2.decode(""));
      }

      // TLV Version
      if (ByteReader.readShort(bytes, 4) != (short) 0x280D) {
        OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        throw new TlvException(SocketTransport.decode(""));
      }

      // TLV Len
      if (ByteReader.readUnsignedShort(bytes, 6) != 1) {
        OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        throw new TlvException(TlvDecoder2.decode(""));
      }

      // protocol VERSION
      message.setVersion(bytes[8]);

      // HEADER
      if (ByteReader.readShort(bytes, 9) != (short) 0x2E0B) {
        OnePassLogger.w("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        throw new TlvException(SocketTransport.decode(""));
      }
      // Because the header length must be 9, every later fixed offset is 22 plus a constant: the
      // sequence tag sits at 22, its length at 24 and its fields at 26 to 40.
      int headerLen = ByteReader.readUnsignedShort(bytes, 11);
      if (headerLen != 9) {
        OnePassLogger.w("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        throw new TlvException(TlvDecoder2.decode(""));
      }
      // Header bytes occupy offsets 13 to 21.
      message.setHeader(ByteReader.readBytes(bytes, 13, headerLen));

      // SEQUENCE
      if (ByteReader.readShort(bytes, 9 + 4 + headerLen) != (short) 0x2809) {
        OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        throw new TlvException(SocketTransport.decode(""));
      }
      // The 15 covers the seven fields read below: sequence 2, kind 1, timestamp 4, then revision,
      // flags, counter and mode at 2 each, so 2 + 1 + 4 + 2 + 2 + 2 + 2 = 15.
      if (ByteReader.readUnsignedShort(bytes, 9 + 4 + headerLen + 2) != 15) {
        OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
        throw new TlvException(TlvDecoder2.decode(""));
      }
      // These fields use readShortLe, while tags and lengths use readShort/readUnsignedShort;
      // encode uses the matching writers for each field.
      message.setSequence(ByteReader.readShortLe(bytes, 9 + 4 + headerLen + 4));
      message.setKind(bytes[9 + 4 + headerLen + 6]);
      message.setTimestamp(ByteReader.readInt(bytes, 9 + 4 + headerLen + 7));
      message.setRevision(ByteReader.readShortLe(bytes, 9 + 4 + headerLen + 11));
      message.setFlags(ByteReader.readShortLe(bytes, 9 + 4 + headerLen + 13));
      message.setCounter(ByteReader.readShortLe(bytes, 9 + 4 + headerLen + 15));
      message.setMode(ByteReader.readShortLe(bytes, 9 + 4 + headerLen + 17));
      // With headerLen 9 this is 41, the first byte after the 15-byte sequence value, since 26 +
      // 15 = 41.
      int offset = 9 + 4 + headerLen + 19;

      // EXTENSION
      if (ByteReader.readShort(bytes, offset) == (short) 0x280C) {
        // Only when the optional extension tag matches is its body taken and the offset moved past
        // 4 tag and length bytes plus the body.
        int extLen = ByteReader.readUnsignedShort(bytes, offset + 2);
        message.setExtension(ByteReader.readBytes(bytes, offset + 4, extLen));
        offset += extLen + 4;
      }


      //ENTRIES
      if (ByteReader.readShort(bytes, offset) == 0x280B) {
        // Each consecutive 0x280B item is copied out whole, tag and length included, and handed to
        // TlvEntry.parse. The loop stops at the first other tag.
        List<TlvEntry> tlvEntries = new ArrayList<TlvEntry>();
        while (ByteReader.readShort(bytes, offset) == 0x280B) {
          // The 4 adds the tag and length bytes to the stated length, so a stated length of 10
          // advances the offset by 14.
          int len = ByteReader.readUnsignedShort(bytes, offset + 2) + 4;
          tlvEntries.add(TlvEntry.parse(Hex.copyRange(bytes, offset, len)));
          offset += len;
        }
        message.setEntries(tlvEntries.toArray(new TlvEntry[0]));
      }

      // SIGNATURE
      if (ByteReader.readShort(bytes, offset) != 0x280A) {
        OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        throw new TlvException(SocketTransport.decode(""));
      }

      // The signature item is required; after it the offset moves past 4 bytes plus sigLen.
      int sigLen = ByteReader.readUnsignedShort(bytes, offset + 2);
      message.setSignature(ByteReader.readBytes(bytes, offset + 4, sigLen));

      offset += 2 + 2 + sigLen;

      // At least one 0x2807 id item must follow the signature, or the check below fails.
      List<Short> ids = new ArrayList<Short>();

      if (ByteReader.readShort(bytes,offset) !=0x2807) {
        OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
          OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
          throw new TlvException(TlvDecoder2.decode(""));
      }

      while (true) {
          // Each id item's stated length is used only to skip ahead; just its first two bytes are
          // read as a little-endian short.
          int len = ByteReader.readUnsignedShort(bytes,offset+2);
          ids.add(ByteReader.readShortLe(bytes,offset+4));
          offset += 2 +2 +len;
          // Stopping at the exact end avoids reading a tag past the array; any other tag also ends
          // the loop.
          if (offset == bytes.length) {
              break;
          }

          if ( ByteReader.readShort(bytes,offset) != 0x2807) {
            break;
          }
      }
      message.setIds(ids.toArray(new Short[0]));


      // Bytes left after the id items, such as a trailing item with another tag, fail the parse
      // here.
      if (offset != bytes.length) {
        OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
        throw new TlvException(SocketTransport.decode(""));
      }
      OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      return message;
    } catch (IndexOutOfBoundsException e) {
      // A read past the end, for example an inner length that overruns the array, surfaces as
      // IndexOutOfBoundsException and is rethrown as TlvException.
      OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode("") + e.getMessage());
      OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      throw new TlvException(TlvDecoder2.decode(""));
    }
  }

  /**
   * Writes the items in the same order and layout that parse checks. It throws if a required field
   * is unset or if the bytes written do not fill the computed size exactly.
   */
  public byte[] encode() throws TlvException {
    OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
    // computeLength runs validate first, so the array is allocated only once every required field
    // is set.
    short totalLen = computeLength();

    // totalLen counts the whole message, while the LEN field written below holds totalLen - 4; for
    // 115 bytes that is 111.
    byte[] bytes = new byte[totalLen];
    int offset = 0;

    //Version
    ByteReader.writeShort((short) 0x3811, bytes, offset);
    offset += 2;

    //Len
    ByteReader.writeUnsignedShort((short) (totalLen - 4), bytes, offset);
    offset += 2;

    //TLV Version
    ByteReader.writeShort((short) 0x280D, bytes, offset);
    offset += 2;

    //TLV Len
    ByteReader.writeUnsignedShort((short) 1, bytes, offset);
    offset += 2;

    //Protocol Version
    bytes[offset++] = version;

    //Header
    ByteReader.writeShort((short) 0x2E0B, bytes, offset);
    offset += 2;
    // header.length is 9 here because validate has already enforced it.
    ByteReader.writeUnsignedShort((short) header.length, bytes, offset);
    offset += 2;
    ByteReader.writeBytes(header, bytes, offset);
    offset += header.length;

    //Sequence
    ByteReader.writeShort((short) 0x2809, bytes, offset);
    offset += 2;
    // The fixed 15 matches the seven sequence-block fields written next.
    ByteReader.writeUnsignedShort((short) 15, bytes, offset);
    offset += 2;

    //Sequence
    ByteReader.writeShortLe(sequence, bytes, offset);
    offset += 2;

    //kind
    bytes[offset++] = kind;

    //timestamp
    ByteReader.writeInt(timestamp, bytes, offset);
    offset += 4;

    //Revision
    ByteReader.writeShortLe(revision, bytes, offset);
    offset += 2;

    //Flags
    ByteReader.writeShortLe(flags, bytes, offset);
    offset += 2;

    //Counter
    ByteReader.writeShortLe(counter, bytes, offset);
    offset += 2;

    //Mode
    ByteReader.writeShortLe(mode, bytes, offset);
    offset += 2;

    // Extension
    if (extension != null) {
      // Written only when set, matching the optional branch in parse.
      ByteReader.writeShort((short) 0x280C, bytes, offset);
      offset += 2;
      ByteReader.writeUnsignedShort((short) extension.length, bytes, offset);
      offset += 2;
      ByteReader.writeBytes(extension, bytes, offset);
      offset += extension.length;
    }

    //Entries
    if (entries != null) {
      for (int i = 0; i < entries.length; i++) {
        // The serialize() output is copied as-is, while computeLength counts each entry as 4 +
        // encodedSize(). Encoding only succeeds when each serialized entry is exactly that long,
        // since the final offset check compares the bytes written with the computed total.
        byte[] entry = entries[i].serialize();
        ByteReader.writeBytes(entry, bytes, offset);
        offset += entry.length;
      }

    }

    //Signature
    ByteReader.writeShort((short) 0x280A, bytes, offset);
    offset += 2;
    ByteReader.writeUnsignedShort((short)signature.length, bytes, offset);
    offset += 2;
    ByteReader.writeBytes(signature, bytes, offset);
    offset += signature.length;

    // Each id becomes its own item with a fixed value length of 2.
    for (int i = 0; i < ids.length; i++) {
          ByteReader.writeShort((short) 0x2807, bytes, offset);
          offset += 2;
          ByteReader.writeUnsignedShort((short)2, bytes, offset);
          offset += 2;
          ByteReader.writeShortLe(ids[i], bytes, offset);
          offset += 2;
    }


        // Catches any mismatch between the sizes summed in computeLength and the bytes actually
        // written.
        if (offset != bytes.length) {
          OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
          OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
          throw new TlvException(SocketTransport.decode(""));
        }
    OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
    return bytes;
  }

  /**
   * Sums the same item sizes that encode writes, after validate has confirmed the required fields.
   * Example: a 64-byte signature, one id, and no extension or entries give 4 + 5 + 13 + 19 + 68 +
   * 6 = 115.
   */
  short computeLength() throws TlvException {
    OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
    try {
      validate();
    } catch (TlvException e){
      OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode("") + e.getMessage());
      OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      throw e;
    }
    short totalLen = (short) 4; // VERSION, LEN

    // Tag and length at 2 bytes each, plus the single protocol version byte.
    totalLen += 5; // TLV_VERSION
    totalLen += header.length + 4; // HEADER
    totalLen += 4 + 15; // SEQUENCE

    if (extension != null) {
      totalLen += 4 + extension.length;
    }

    if (this.entries != null) {
      for (int i = 0; i < entries.length; i++) {
        // The 4 is added on top of encodedSize() for each entry's tag and length.
        totalLen += 4 + entries[i].encodedSize();
      }
    }

    totalLen += 4 + signature.length;

    for (int i=0; i < ids.length; i++){
        // Each id item takes 4 bytes of tag and length plus a 2-byte value.
        totalLen += 4 + 2;
    }

    OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
    return totalLen;
  }

  /**
   * Returns true or throws at the first unset required field. Header length must be 9, and
   * extension and entries may stay null.
   */
  boolean validate() throws TlvException {
    OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
    if (version == null) {
      OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      throw new TlvException(SocketTransport.decode(""));
    }

    if (header == null || header.length != 9) {
      OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      throw new TlvException(TlvDecoder2.decode(""));
    }

    if (sequence == null) {
      OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      throw new TlvException(SocketTransport.decode(""));
    }

    if (kind == null) {
      OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      throw new TlvException(TlvDecoder2.decode(""));
    }

    if (timestamp == null) {
      OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      throw new TlvException(SocketTransport.decode(""));
    }

    if (revision == null) {
      OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      throw new TlvException(TlvDecoder2.decode(""));
    }

    if (flags == null) {
      OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      throw new TlvException(SocketTransport.decode(""));
    }

    if (counter == null) {
      OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      throw new TlvException(TlvDecoder2.decode(""));
    }

    if (mode == null) {
      OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      throw new TlvException(SocketTransport.decode(""));
    }

    if (signature == null) {
      OnePassLogger.e("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
      throw new TlvException(TlvDecoder2.decode(""));
    }

    if (ids == null) {
      OnePassLogger.e("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      OnePassLogger.d("", SocketTransport.decode(""), TlvDecoder2.decode(""));
      throw new TlvException(SocketTransport.decode(""));
    }
    OnePassLogger.d("", TlvDecoder2.decode(""), SocketTransport.decode(""));
    return true;
  }

    public byte[] getExtension() {
        return this.extension;
    }

  public byte[] getSignature() {
    return signature;
  }

  public void setSignature(byte[] sig) {
    this.signature = sig;
  }

  /**
   * Joins every field with separator strings between them; arrays go through Arrays.toString, so
   * an unset array prints as null.
   */
  @Override
  public String toString() {
    return SocketTransport.decode("") + version + TlvDecoder2.decode("") +
            Arrays.toString(header) + SocketTransport.decode("") +
            sequence + TlvDecoder2.decode("") +
            kind + SocketTransport.decode("") +
            timestamp + TlvDecoder2.decode("") +
              revision + SocketTransport.decode("") +
            flags + TlvDecoder2.decode("") +
            counter + SocketTransport.decode("") +
            mode + TlvDecoder2.decode("") +
            Arrays.toString(extension) + SocketTransport.decode("") +
            Arrays.toString(entries) + TlvDecoder2.decode("") +
            Arrays.toString(signature) + SocketTransport.decode("") +
            Arrays.toString(ids) + TlvDecoder2.decode("");
  }

  public Short getSequence() {
    return sequence;
  }

  public void setSequence(Short sequence) {
    this.sequence = sequence;
  }

  public void setExtension(byte[] extension) {
    this.extension = extension;
  }

  public Short getFlags() {
    return flags;
  }

  public void setFlags(Short flags) {
    this.flags = flags;
  }

  public Byte getKind() {
    return kind;
  }

  public void setKind(Byte kind) {
    this.kind = kind;
  }

  public Integer getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Integer timestamp) {
    this.timestamp = timestamp;
  }

}
