/*
 * Decodes a byte array of nested tag-length-value records into a DataBlock and checks the
 * structure as it goes. parse reads a 4-byte header whose tag must be 0x3E02, then calls
 * parseElement repeatedly; parseElement dispatches on the tag to a per-tag method. Each per-tag
 * method checks the parent tag and, for some tags, an exact length, stores a slice or number in
 * the DataBlock, and returns the bytes it consumed. Children of the 0x3E04 group go back through
 * parseElement with 0x3E04 as their parent. Each per-tag method records its tag in the shared
 * parsed table, which rejects repeats and lets checkRequired demand the mandatory tags once the
 * outer loop ends.
 */
package com.priretec.fido.core.tlv;

import com.priretec.fido.v.u.DataBlock;
import com.priretec.fido.error.TagFlags;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.core.util.ByteReader;
import com.dalleria.oms.auth.utility.crypto.CipherKey2;

import java.util.Hashtable;

/**
 * Run one parse call at a time per instance, because parsed is replaced and filled during each
 * call.
 */
public class TlvParser {

  // Tags seen so far in the current parse, used to reject duplicates and detect missing tags.
  private Hashtable<Short, Boolean> parsed;

  /**
   * A record is a 2-byte tag at offset, a 2-byte length at offset+2, then the value. The return is
   * the whole record size, 4 plus length, which callers add to their running offset, so
   * unrecognised tags still advance correctly once their length is checked.
   */
  private int parseElement(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    requireHeader(data, offset);
    final short tag = ByteReader.readTag(data, offset);
    // The shown tags on the two sides differ by 0x1000: group-level tags such as 0x3E04 sit in the
    // second switch and leaf tags such as 0x2E06 sit in the first.
    if (!TagFlags.isBit12Set(tag)) {
      switch (tag) {
        case 0x2E06: {
          return parseName(packet, data, offset, parent);
        }

        case 0x2E09: {
          return parseLabel(packet, data, offset, parent);
        }

        case 0x2E0A: {
          return parseText(packet, data, offset, parent);
        }

        case 0x2E0B: {
          return parseCode(packet, data, offset, parent);
        }

        case 0x2E0D: {
          return parseCount(packet, data, offset, parent);
        }

        case 0x2E0E: {
          return parseFlags(packet, data, offset, parent);
        }

        case 0x2E0F: {
          return parseValue(packet, data, offset, parent);
        }

        case 0x2E10: {
          return parseData(packet, data, offset, parent);
        }

        default: {
          final short length = readCheckedLength(data, offset);
          return skipUnknown(tag, length);
        }
      }
    } else {
      switch (tag) {
        case 0x3E04: {
          return parseGroup(packet, data, offset, parent);
        }

        case 0x3E12: {
          // 0x3E12 is passed over whole, without duplicate tracking and without the skipUnknown
          // flag check.
          return 0x04 + readCheckedLength(data, offset);
        }

        default: {
          // 0x3E11 is rejected before its length is even read.
          if (tag == 0x3E11) {
            throw new TlvException(unscramble(""));
          }

          final short length = readCheckedLength(data, offset);
          return skipUnknown(tag, length);
        }
      }
    }
  }

  private int parseName(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    // The duplicate check comes first and the placement check second: this tag is accepted only
    // directly under the outer 0x3E02 record, never inside the 0x3E04 group.
    if (Boolean.TRUE == this.parsed.get(Short.valueOf((short) 0x2E06))) {
      throw new TlvException(unscramble(""));
    }

    if (parent != 0x3E02) {
      throw new TlvException(CipherKey2.decode(""));
    }

    final short length = readCheckedLength(data, offset);
    packet.setSignature(ByteReader.slice(data, offset + 4, length));

    this.parsed.put(Short.valueOf((short) 0x2E06), Boolean.TRUE);
    return 0x04 + length;
  }

  /**
   * Returns a filled DataBlock or throws TlvException, with no partial result; resetSeen runs
   * first, so earlier calls leave no trace in the duplicate and required checks.
   */
  public DataBlock parse(final byte[] data) throws TlvException {
    final DataBlock packet = new DataBlock();
    int remaining = 0;
    requireHeader(data, 0);
    if (ByteReader.readTag(data, 0) != 0x3E02) {
      throw new TlvException(CipherKey2.decode(""));
    }

    resetSeen();
    final short length = readCheckedLength(data, 0);
    int offset = 0x04;
    // Example: an outer length of 12 holding one child with a 4-byte header and an 8-byte value
    // gives actual 12, so remaining equals 12 and the loop stops. A child declaring 10 value bytes
    // gives 14, which overshoots, and the check below throws.
    do {

      final int actual = parseElement(packet, data, offset, (short) 0x3E02);
      remaining += actual;
      offset += actual;

    } while (remaining < length);

    if (remaining != length) {
      throw new TlvException(unscramble(""));
    }

    // Required tags are checked only after the whole outer record is consumed. The version rules
    // use the version byte stored by parseFlags: version 1 forbids non-empty extra data, and
    // version 2 requires getExtraData to be non-null, which within this class only parseData sets.
    checkRequired();
    if ((packet.getVersion() == 1)
        && (packet.getExtraData() != null) && (packet.getExtraData().length > 0)) {
      throw new TlvException(CipherKey2.decode(""));
    }
    if ((packet.getVersion() == 2)
        && (packet.getExtraData() == null)) {
      throw new TlvException(unscramble(""));
    }
    return packet;
  }

  private int parseCount(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    if (Boolean.TRUE == this.parsed.get(Short.valueOf((short) 0x2E0D))) {
      throw new TlvException(CipherKey2.decode(""));
    }

    if (parent != 0x3E04) {
      throw new TlvException(unscramble(""));
    }

    // The count must be exactly 4 bytes, read as one int from the value start.
    final short length = readCheckedLength(data, offset);
    if (length != 0x04) {
      throw new TlvException(CipherKey2.decode(""));
    }

    packet.setCounter(Integer.valueOf(ByteReader.readInt(data, offset + 4)));

    this.parsed.put(Short.valueOf((short) 0x2E0D), Boolean.TRUE);
    return 0x04 + length;
  }

  private static void requireHeader(final byte[] data, final int offset) throws TlvException {
    // Example: with a 6-byte buffer, offset 2 passes because 4 bytes remain, and offset 3 throws;
    // a negative offset throws instead of failing later on an array index.
    if (offset < 0 || data.length - offset < 0x04) {
      throw new TlvException("TLV header exceeds buffer");
    }
  }

  private static short readCheckedLength(final byte[] data, final int offset) throws TlvException {
    requireHeader(data, offset);
    final short length = ByteReader.readLength(data, offset + 2);
    // The length is bounded by the bytes left after the header: a 10-byte buffer at offset 0
    // allows at most 6, so 7 throws. A negative short is rejected too, which keeps every later
    // slice and offset sum inside the buffer.
    if (length < 0 || length > data.length - offset - 0x04) {
      throw new TlvException("TLV length exceeds buffer");
    }
    return length;
  }

  private int skipUnknown(final short tag, final short length) throws TlvException {
    // When TagFlags.isBit13Set reports the tag, the parse fails with the tag number in the
    // message; any other unknown tag is skipped by its length.
    if (TagFlags.isBit13Set(tag)) {
      throw new TlvException(unscramble("") + tag + CipherKey2.decode(""));
    }
    return 0x04 + length;
  }

  private int parseCode(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    if (Boolean.TRUE == this.parsed.get(Short.valueOf((short) 0x2E0B))) {
      throw new TlvException(CipherKey2.decode(""));
    }

    if (parent != 0x3E04) {
      throw new TlvException(unscramble(""));
    }

    final short length = readCheckedLength(data, offset);
    // The value must be exactly 9 bytes and is kept whole as the client id.
    if (length != 0x09) {
      throw new TlvException(CipherKey2.decode(""));
    }

    packet.setClientId(ByteReader.slice(data, offset + 4, length));

    this.parsed.put(Short.valueOf((short) 0x2E0B), Boolean.TRUE);
    return 0x04 + length;
  }

  private int parseFlags(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    if (Boolean.TRUE == this.parsed.get(Short.valueOf((short) 0x2E0E))) {
      throw new TlvException(unscramble(""));
    }

    if (parent != 0x3E04) {
      throw new TlvException(CipherKey2.decode(""));
    }

    final short length = readCheckedLength(data, offset);
    // The five value bytes split as a short at offset+4, a single version byte at offset+6, and a
    // short at offset+7.
    if (length != 0x05) {
      throw new TlvException(unscramble(""));
    }

    packet.setOpCode(Short.valueOf(ByteReader.readShort(data, offset + 4)));
    packet.setVersion(Byte.valueOf(data[offset + 6]));
    packet.setResultCode(Short.valueOf(ByteReader.readShort(data, offset + 7)));

    this.parsed.put(Short.valueOf((short) 0x2E0E), Boolean.TRUE);
    return 0x04 + length;
  }

  // Decodes an obfuscated string by XOR-ing alternating characters, starting from the end.
  public static String unscramble(final String str) {
    // Walks from the last index down, XOR-ing with 0x6B and 0x6E in turn, so the last character
    // always uses 0x6B. For length 4, indices 3 and 1 use 0x6B and indices 2 and 0 use 0x6E; for
    // length 3, indices 2 and 0 use 0x6B.
    final int length = str.length();
    final char[] buff = new char[length];
    int i = length - 1;
    while (i >= 0) {
      buff[i] = (char) (str.charAt(i) ^ 0x6B);
      // For odd lengths, index 0 is the last one written, and this exit stops the second write
      // from reading index -1.
      if (--i < 0) {
        break;
      }
      buff[i] = (char) (str.charAt(i) ^ 0x6E);
      i--;
    }
    return new String(buff);
  }

  private int parseText(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    if (Boolean.TRUE == this.parsed.get(Short.valueOf((short) 0x2E0A))) {
      throw new TlvException(unscramble(""));
    }

    if (parent != 0x3E04) {
      throw new TlvException(CipherKey2.decode(""));
    }

    final short length = readCheckedLength(data, offset);
    // The app id has no fixed length; any length that fits in the buffer is accepted.
    packet.setAppId(ByteReader.slice(data, offset + 4, length));

    this.parsed.put(Short.valueOf((short) 0x2E0A), Boolean.TRUE);
    return 0x04 + length;
  }

  private int parseGroup(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    // A group may appear only once and only under 0x3E02, so a 0x3E04 inside a group fails the
    // parent check and groups cannot nest.
    if (Boolean.TRUE == this.parsed.get(Short.valueOf((short) 0x3E04))) {
      throw new TlvException(CipherKey2.decode(""));
    }

    if (parent != 0x3E02) {
      throw new TlvException(unscramble(""));
    }

    // The loop matches the one in parse but passes 0x3E04 as the parent, so only the leaf tags
    // that allow that parent are accepted inside.
    final int length = readCheckedLength(data, offset);
    int remaining = 0;
    int recordOffset = offset + 4;
    do {
      final int actual = parseElement(packet, data, recordOffset, (short) 0x3E04);
      remaining += actual;
      recordOffset += actual;

    } while (remaining < length);

    if (remaining != length) {
      throw new TlvException(CipherKey2.decode(""));
    }

    // The group is marked seen only after all its children parse and their sizes add up exactly.
    this.parsed.put(Short.valueOf((short) 0x3E04), Boolean.TRUE);
    final int total = 4 + length;
    // Keep the complete encoded group, header included.
    packet.setAuthData(ByteReader.slice(data, offset, total));
    return total;
  }

  private int parseLabel(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    if (Boolean.TRUE == this.parsed.get(Short.valueOf((short) 0x2E09))) {
      throw new TlvException(unscramble(""));
    }

    if (parent != 0x3E04) {
      throw new TlvException(CipherKey2.decode(""));
    }

    final short length = readCheckedLength(data, offset);
    packet.setDeviceInfo(ByteReader.slice(data, offset + 4, length));

    this.parsed.put(Short.valueOf((short) 0x2E09), Boolean.TRUE);
    return 0x04 + length;
  }

  private int parseValue(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    if (Boolean.TRUE == this.parsed.get(Short.valueOf((short) 0x2E0F))) {
      throw new TlvException(CipherKey2.decode(""));
    }

    if (parent != 0x3E04) {
      throw new TlvException(unscramble(""));
    }

    final short length = readCheckedLength(data, offset);
    // The key handle, like the label, accepts any length that fits.
    packet.setKeyHandle(ByteReader.slice(data, offset + 4, length));

    this.parsed.put(Short.valueOf((short) 0x2E0F), Boolean.TRUE);
    return 0x04 + length;
  }

  /**
   * Eight tags are demanded here, in a fixed order, and the first one missing decides which
   * exception is thrown. 0x2E10 is not among them and is enforced only through the version rule in
   * parse.
   */
  private void checkRequired() throws TlvException {
    if (Boolean.TRUE != this.parsed.get(Short.valueOf((short) 0x3E04))) {
      throw new TlvException(unscramble(""));
    }
    if (Boolean.TRUE != this.parsed.get(Short.valueOf((short) 0x2E0B))) {
      throw new TlvException(CipherKey2.decode(""));
    }
    if (Boolean.TRUE != this.parsed.get(Short.valueOf((short) 0x2E0E))) {
      throw new TlvException(unscramble(""));
    }
    if (Boolean.TRUE != this.parsed.get(Short.valueOf((short) 0x2E0F))) {
      throw new TlvException(CipherKey2.decode(""));
    }
    if (Boolean.TRUE != this.parsed.get(Short.valueOf((short) 0x2E0A))) {
      throw new TlvException(unscramble(""));
    }
    if (Boolean.TRUE != this.parsed.get(Short.valueOf((short) 0x2E09))) {
      throw new TlvException(CipherKey2.decode(""));
    }
    if (Boolean.TRUE != this.parsed.get(Short.valueOf((short) 0x2E0D))) {
      throw new TlvException(unscramble(""));
    }
    if (Boolean.TRUE != this.parsed.get(Short.valueOf((short) 0x2E06))) {
      throw new TlvException(CipherKey2.decode(""));
    }
  }

  private int parseData(final DataBlock packet, final byte[] data, final int offset,
      final short parent) throws TlvException {
    if (Boolean.TRUE == this.parsed.get(Short.valueOf((short) 0x2E10))) {
      throw new TlvException(unscramble(""));
    }

    if (parent != 0x3E04) {
      throw new TlvException(CipherKey2.decode(""));
    }

    final short length = readCheckedLength(data, offset);
    // The extra data may be empty; whether it has to be present depends on the version checked at
    // the end of parse.
    packet.setExtraData(ByteReader.slice(data, offset + 4, length));

    this.parsed.put(Short.valueOf((short) 0x2E10), Boolean.TRUE);
    return 0x04 + length;
  }

  /**
   * Seeds nine tags with FALSE. Every check compares against Boolean.TRUE, so a seeded FALSE and
   * an absent key behave the same; 0x3E12 and skipped tags are never recorded.
   */
  private void resetSeen() {
    this.parsed = new Hashtable<Short, Boolean>();
    this.parsed.put(Short.valueOf((short) 0x3E04),
        Boolean.FALSE);
    this.parsed.put(Short.valueOf((short) 0x2E0B),
        Boolean.FALSE);
    this.parsed.put(Short.valueOf((short) 0x2E0E),
        Boolean.FALSE);
    this.parsed.put(Short.valueOf((short) 0x2E0F), Boolean.FALSE);
    this.parsed.put(Short.valueOf((short) 0x2E0A),
        Boolean.FALSE);
    this.parsed.put(Short.valueOf((short) 0x2E09),
        Boolean.FALSE);
    this.parsed.put(Short.valueOf((short) 0x2E10),
        Boolean.FALSE);
    this.parsed.put(Short.valueOf((short) 0x2E0D),
        Boolean.FALSE);
    this.parsed.put(Short.valueOf((short) 0x2E06),
        Boolean.FALSE);
  }
}
