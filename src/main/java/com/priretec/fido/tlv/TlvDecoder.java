/*
 * Decodes a nested TLV byte message into an AuthMessage by recursive descent. decode checks the
 * outer element tagged 15873, resets the seenTags table, then walks its content with parseElement.
 * parseElement reads each 4-byte header (a 2-byte tag, then a 2-byte length at offset+2) and
 * dispatches on the tag. The container parsers for 15875, 15879 and 15880 call parseElement again
 * for their own children, passing their tag as currentTag so each leaf parser can check its
 * parent. Every parser returns the bytes it consumed so the caller can advance and match the
 * declared length, marks its tag to reject duplicates, and validate finally checks which tags are
 * required or excluded.
 */
package com.priretec.fido.tlv;

import com.priretec.fido.error.TagFlags;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.core.util.ByteReader;
import com.dalleria.oms.auth.command.RegisterCmdResp;
import com.dalleria.oms.auth.command.UserNameKeyHandle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Validates and parses TLV messages into AuthMessage objects.
 */
public class TlvDecoder {

  /**
   * Per-decode flags keyed by tag, set to true once that element has been parsed. The parsers call
   * booleanValue on get without a null check, so every tag they query must first be put by
   * resetState. Being an instance field, it is shared by all calls on this decoder, so decodes on
   * one instance must not overlap.
   */
  private Hashtable<Short, Boolean> seenTags;

  /**
   * Parses the nested sequence element and returns the total bytes consumed
   * (length value + 4-byte header).
   */
  private int parseSequence(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    // A second 15875 element anywhere in the message is rejected. The flag is set only after the
    // children parse, so a 15875 nested inside itself is caught by the parent check below instead.
    if (seenTags.get(Short.valueOf((short) 15875)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    // The sequence may only sit directly inside the outer 15873 element.
    if (currentTag != 15873) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    int length = ByteReader.readLength(data, offset + 2);
    int contentStart = offset + 4;
    int totalConsumed = 0;

    // The do-while parses at least one child even when length is 0, and passes currentTag 15875 so
    // the leaf parsers accept the children. Example: a header child (7+4=11 bytes) then an app id
    // child (9+4=13) under length 24 give totalConsumed 11, then 24, ending the loop.
    do {
      int consumed = parseElement(msg, data, contentStart, (short) 15875);
      totalConsumed += consumed;
      contentStart += consumed;
    } while (totalConsumed < length);

    // A child that runs past the declared length leaves totalConsumed above length, for example 26
    // against 24, and is rejected here.
    if (totalConsumed != length) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    // Marked only after every child has parsed successfully.
    seenTags.put(Short.valueOf((short) 15875), Boolean.valueOf(true));

    // The stored extra bytes are the whole element including its 4-byte header, so the example
    // above stores and returns 28 bytes.
    int totalWithHeader = length + 4;
    msg.setExtra(ByteReader.readBytes(data, offset, totalWithHeader));
    return totalWithHeader;
  }

  /**
   * Parses the application data element and returns total bytes consumed.
   */
  private int parseAppData(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    if (seenTags.get(Short.valueOf((short) 11788)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (currentTag != 15875) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    // The declared length is used as is, with no fixed size; it is bounded only by the
    // checkedLength call made in parseElement before dispatch.
    short length = ByteReader.readLength(data, offset + 2);
    msg.setAppData(ByteReader.readBytes(data, offset + 4, length));
    seenTags.put(Short.valueOf((short) 11788), Boolean.valueOf(true));
    return length + 4;
  }

  /**
   * Parses the header element and returns total bytes consumed.
   */
  private int parseHeader(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    if (seenTags.get(Short.valueOf((short) 11790)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (currentTag != 15875) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    // The header content is fixed at 7 bytes: a 2-byte version at +4, one status byte at +6, a
    // 2-byte type code at +7 and 2-byte flags at +9. The element therefore always consumes 11
    // bytes.
    int length = ByteReader.readLength(data, offset + 2);
    if (length != 7) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    msg.setVersion(Short.valueOf(ByteReader.readShort(data, offset + 4)));
    msg.setStatusByte(Byte.valueOf(data[offset + 6]));
    msg.setTypeCode(Short.valueOf(ByteReader.readShort(data, offset + 7)));
    msg.setFlags(Short.valueOf(ByteReader.readShort(data, offset + 9)));
    seenTags.put(Short.valueOf((short) 11790), Boolean.valueOf(true));

    length += 4;
    return length;
  }

  /**
   * Parses the app ID element and returns total bytes consumed.
   */
  private int parseAppId(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    if (seenTags.get(Short.valueOf((short) 11787)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    if (currentTag != 15875) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    int length = ByteReader.readLength(data, offset + 2);
    // App id content must be exactly 9 bytes, so this element consumes 13.
    if (length != 9) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    msg.setAppId(ByteReader.readBytes(data, offset + 4, length));
    seenTags.put(Short.valueOf((short) 11787), Boolean.valueOf(true));

    length += 4;
    return length;
  }

  /**
   * Parses the public key blob element and returns total bytes consumed.
   */
  private int parsePublicKey(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    if (seenTags.get(Short.valueOf((short) 11786)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    if (currentTag != 15875) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    // As with app data, the content length is unconstrained apart from the buffer bound checked
    // before dispatch.
    short length = ByteReader.readLength(data, offset + 2);
    msg.setPublicKey(ByteReader.readBytes(data, offset + 4, length));
    seenTags.put(Short.valueOf((short) 11786), Boolean.valueOf(true));
    return length + 4;
  }

  /**
   * Reads the next TLV element from the stream and delegates to the
   * appropriate parse method. Returns total bytes consumed for that element.
   */
  private int parseElement(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    // Ensures the 4-byte header and its declared content fit in the whole buffer before any read;
    // the returned length is discarded and read again by the chosen parser. It does not bound a
    // child by its parent's length, so an overshoot is caught by the caller's equality check.
    checkedLength(data, offset);
    short tag = ByteReader.readTag(data, offset);

    // Tags that TagFlags reports with bit 12 set go to this container switch, and all other tags
    // go to the leaf switch below. In both switches an unlisted tag falls through to skipUnknown.
    if (TagFlags.isBit12Set(tag)) {
      switch (tag) {
        case 15879:
          return parseItemGroup(msg, data, offset, currentTag);
        case 15875:
          return parseSequence(msg, data, offset, currentTag);
        case 15880:
          return parseOptionalGroup(msg, data, offset, currentTag);
        // Tag 15890 is skipped by its length plus header, without the bit-13 check, any parent
        // check or any change to seenTags.
        case 15890:
          return ByteReader.readLength(data, offset + 2) + 4;
        // Tag 15889 aborts the decode wherever it appears.
        case 15889:
          throw new TlvException(
              UserNameKeyHandle.decryptString(""));
        default:
          short len = ByteReader.readLength(data, offset + 2);
          return skipUnknown(tag, len);
      }
    }

    switch (tag) {
      case 11781:
        return parseRecords(msg, data, offset, currentTag);
      case 11782:
        return parsePayload(msg, data, offset, currentTag);
      case 11785:
        return parseChallenge(msg, data, offset, currentTag);
      case 11786:
        return parsePublicKey(msg, data, offset, currentTag);
      case 11787:
        return parseAppId(msg, data, offset, currentTag);
      case 11788:
        return parseAppData(msg, data, offset, currentTag);
      case 11789:
        return parseCounters(msg, data, offset, currentTag);
      case 11790:
        return parseHeader(msg, data, offset, currentTag);
      default:
        short len = ByteReader.readLength(data, offset + 2);
        return skipUnknown(tag, len);
    }
  }

  /**
   * Parses the counters element and returns total bytes consumed.
   */
  private int parseCounters(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    if (seenTags.get(Short.valueOf((short) 11789)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (currentTag != 15875) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    // Counters content is two 4-byte ints, the counter at +4 and the timestamp at +8. The length
    // must therefore be 8, and the element consumes 12 bytes.
    int length = ByteReader.readLength(data, offset + 2);
    if (length != 8) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    msg.setCounter(Integer.valueOf(ByteReader.readInt(data, offset + 4)));
    msg.setTimestamp(Integer.valueOf(ByteReader.readInt(data, offset + 8)));
    seenTags.put(Short.valueOf((short) 11789), Boolean.valueOf(true));

    length += 4;
    return length;
  }

  /**
   * Parses the payload entry element and returns total bytes consumed.
   */
  private int parsePayload(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    if (seenTags.get(Short.valueOf((short) 11782)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    // The payload is the one leaf accepted under either group, 15879 or 15880.
    if (currentTag != 15879 && currentTag != 15880) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    short length = ByteReader.readLength(data, offset + 2);
    msg.setPayload(ByteReader.readBytes(data, offset + 4, length));
    seenTags.put(Short.valueOf((short) 11782), Boolean.valueOf(true));
    return length + 4;
  }

  /**
   * Parses the challenge bytes element and returns total bytes consumed.
   */
  private int parseChallenge(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    if (seenTags.get(Short.valueOf((short) 11785)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (currentTag != 15875) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    short length = ByteReader.readLength(data, offset + 2);
    msg.setChallenge(ByteReader.readBytes(data, offset + 4, length));
    seenTags.put(Short.valueOf((short) 11785), Boolean.valueOf(true));
    return length + 4;
  }

  /**
   * Parses the item group containing repeated record elements and returns
   * total bytes consumed.
   */
  private int parseItemGroup(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    // The item group and the optional group exclude each other: whichever is parsed first sets its
    // flag, and the other then fails here or in parseOptionalGroup.
    if (seenTags.get(Short.valueOf((short) 15880)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    if (seenTags.get(Short.valueOf((short) 15879)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (currentTag != 15873) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    int length = ByteReader.readLength(data, offset + 2);
    int contentStart = offset + 4;
    int totalConsumed = 0;

    // Children are parsed with currentTag 15879, which is the parent that parseRecords and
    // parsePayload require.
    do {
      int consumed = parseElement(msg, data, contentStart, (short) 15879);
      totalConsumed += consumed;
      contentStart += consumed;
    } while (totalConsumed < length);

    if (totalConsumed != length) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    // Records the group kind on the message; parseOptionalGroup sets it to false instead.
    msg.setHasChunks(true);
    seenTags.put(Short.valueOf((short) 15879), Boolean.valueOf(true));

    length += 4;
    return length;
  }

  /**
   * Parses a series of consecutive record elements and returns total bytes
   * consumed.
   */
  private int parseRecords(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    // A whole run of adjacent 11781 elements is consumed in one call, so a second run separated by
    // another element fails this duplicate check.
    if (seenTags.get(Short.valueOf((short) 11781)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    if (currentTag != 15879) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    } else {
      ArrayList recordList = new ArrayList();
      int chunkCount = 0;
      int totalBytes = 0;

      // Each pass re-checks bounds because offset has moved past the element the dispatcher
      // checked. The loop ends when fewer than 4 bytes remain in the buffer or the next tag is not
      // 11781. Example: records with content lengths 3 and 5 consume 7 and 9 bytes, so the call
      // returns 16, which the group loop counts as a single child.
      do {
        checkedLength(data, offset);
        short chunkLength = ByteReader.readLength(data, offset + 2);
        byte[] chunkData = ByteReader.readBytes(data, offset + 4, chunkLength);
        ++chunkCount;
        recordList.add(chunkData);
        int bytesRead = chunkLength + 4;
        totalBytes += bytesRead;
        offset += bytesRead;
      } while (data.length - offset >= 4
          && ByteReader.readTag(data, offset) == 11781);

      // Sized from chunkCount so toArray fills this array in list order.
      byte[][] results = new byte[chunkCount][];
      recordList.toArray(results);

      msg.setChunks(results);
      seenTags.put(Short.valueOf((short) 11781), Boolean.valueOf(true));
      return totalBytes;
    }
  }

  /**
   * Decodes a full TLV message from the given byte array, validating
   * structure and required fields.
   *
   * @param data the raw TLV message bytes
   * @return the fully parsed AuthMessage
   * @throws TlvException on any structural or validation error
   */
  public AuthMessage decode(byte[] data) throws TlvException {
    AuthMessage msg = new AuthMessage();

    // Rejects input shorter than a 4-byte header, or whose outer declared length exceeds the
    // buffer, before the tag is read.
    checkedLength(data, 0);
    short outerTag = ByteReader.readTag(data, 0);
    if (outerTag != 15873) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    // State is reset only after the outer tag passes, and before any parser reads seenTags.
    resetState();

    short length = ByteReader.readLength(data, 2);
    int offset = 4;
    int bytesRead = 0;

    // As in the containers, at least one child is parsed and the sum must equal the outer length
    // exactly. Bytes after the outer element's content are not read.
    do {
      int consumed = parseElement(msg, data, offset, (short) 15873);
      bytesRead += consumed;
      offset += consumed;
    } while (bytesRead < length);

    if (bytesRead != length) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    // Presence rules are checked only once the whole structure has parsed, since children may come
    // in any order.
    validate();
    return msg;
  }

  /**
   * Parses the optional group and returns total bytes consumed.
   */
  private int parseOptionalGroup(AuthMessage msg, byte[] data, int offset, short currentTag) throws TlvException {
    // Mirrors the exclusion in parseItemGroup, so only one of the two groups can ever be parsed.
    if (seenTags.get(Short.valueOf((short) 15879)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    if (seenTags.get(Short.valueOf((short) 15880)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (currentTag != 15873) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    int length = ByteReader.readLength(data, offset + 2);
    int contentStart = offset + 4;
    int totalConsumed = 0;

    do {
      int consumed = parseElement(msg, data, contentStart, (short) 15880);
      totalConsumed += consumed;
      contentStart += consumed;
    } while (totalConsumed < length);

    if (totalConsumed != length) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    msg.setHasChunks(false);
    seenTags.put(Short.valueOf((short) 15880), Boolean.valueOf(true));

    length += 4;
    return length;
  }

  /**
   * Ensures the element header at the given offset and its declared content
   * lie within the buffer, and returns the declared content length.
   */
  private static int checkedLength(byte[] data, int offset) throws TlvException {
    // At least 4 bytes from offset are needed for the tag and the length. Example: in a 10-byte
    // buffer at offset 0, a declared length of 7 fails, since only 6 content bytes remain.
    if (offset < 0 || data.length - offset < 4) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }
    int length = ByteReader.readLength(data, offset + 2);
    // A negative declared length, as when readLength yields a negative short, is rejected along
    // with any overrun.
    if (length < 0 || length > data.length - offset - 4) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }
    return length;
  }

  /**
   * Resets the seen tags table before decoding, marking all known tags as
   * unseen.
   */
  private void resetState() {
    // A fresh table per decode, in which every tag queried by the parsers and by validate is
    // preset to false so that get never returns null.
    seenTags = new Hashtable<>();
    seenTags.put(Short.valueOf((short) 15875), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 11787), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 11790), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 11786), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 11785), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 11789), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 11788), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 15879), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 11782), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 11781), Boolean.valueOf(false));
    seenTags.put(Short.valueOf((short) 15880), Boolean.valueOf(false));
  }

  /**
   * Skips over an unknown segment and returns total bytes consumed. If BIT13
   * is set on the tag, throws an exception instead.
   */
  private int skipUnknown(short tag, short length) throws TlvException {
    // Unknown tags that TagFlags reports with bit 13 set abort the decode, with the tag in the
    // message. Other unknown tags are skipped by their declared length plus the header, and those
    // bytes still count toward the parent's length.
    if (TagFlags.isBit13Set(tag)) {
      throw new TlvException(RegisterCmdResp.decryptString("")
          + tag + UserNameKeyHandle.decryptString(""));
    }
    return length + 4;
  }

  /**
   * Validates that all required members of the outer group message are
   * present.
   */
  private void validate() throws TlvException {
    // These eight elements are required in every message.
    if (!seenTags.get(Short.valueOf((short) 15875)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    if (!seenTags.get(Short.valueOf((short) 11787)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (!seenTags.get(Short.valueOf((short) 11790)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    if (!seenTags.get(Short.valueOf((short) 11786)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (!seenTags.get(Short.valueOf((short) 11785)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    if (!seenTags.get(Short.valueOf((short) 11789)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (!seenTags.get(Short.valueOf((short) 11788)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    if (!seenTags.get(Short.valueOf((short) 11782)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    // At least one group must be present; the parsing step already stops a second one.
    if (!seenTags.get(Short.valueOf((short) 15879)).booleanValue()
        && !seenTags.get(Short.valueOf((short) 15880)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }

    // An item group must carry records, while an optional group must not.
    if (seenTags.get(Short.valueOf((short) 15879)).booleanValue()
        && !seenTags.get(Short.valueOf((short) 11781)).booleanValue()) {
      throw new TlvException(UserNameKeyHandle.decryptString(""));
    }

    if (seenTags.get(Short.valueOf((short) 15880)).booleanValue()
        && seenTags.get(Short.valueOf((short) 11781)).booleanValue()) {
      throw new TlvException(RegisterCmdResp.decryptString(""));
    }
  }
}
