/*
 * Parses one encoded structure held in a byte array with the BerCodec parser. It fills public
 * fields with a sequence number, raw content, copied sub-blocks, two dates, a signature and
 * optional hash, key data or nested block, and it can check whether today lies within the parsed
 * dates. parse reads an outer header and then calls parseStructure, which runs the readers in a
 * fixed order. Each reader takes the array and an offset and returns how many bytes it consumed,
 * so the caller moves its own offset forward. Every array copy is checked first by checkRange, and
 * isWithinValidity needs readDates to have run.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.priretec.fido.util.StringCodec;

import java.util.Calendar;

public class MessageTextCodec {
  /**
   * Reset by the no-argument constructor and by each branch of skipEndMarker.
   */
  public String markerName;

  /**
   * Created once in the no-argument constructor and shared by every reader method, so none of them
   * may run before construction.
   */
  public BerCodec parser;

  public byte[] payload;

  public byte[] rawData;

  /**
   * Exact copy of the bytes covered by innerBlockParser, taken by readInnerBlock.
   */
  byte[] innerBlock;

  public int valueType;

  byte[] trailer;

  /**
   * Kept after readInnerBlock so its getVersion result, used as the block size, stays available.
   */
  TlvParser3 innerBlockParser;

  TlvParser3 infoBlockParser;

  public byte[] signature;

  public byte[] hashValue;

  public byte[] keyData;

  /**
   * Set only when readValueBlock meets tag position 3; otherwise it stays null.
   */
  TlvParser nestedBlock;

  byte[] infoBlock;

  /**
   * Holds the output of normalizeDate, not the raw bytes, and isWithinValidity reads its first six
   * bytes as two-digit year, month and day.
   */
  public byte[] issueDate;

  public byte[] expiryDate;

  public static final String EMPTY_NAME = "";

  public static final String EMPTY_TYPE = "";

  public static final String EMPTY_VALUE = "";

  // XOR-decodes from the end, alternating the keys 0x3c and 0x5b.
  public static String decodeString(String encoded) {
    // The loop runs from the last index down in steps of two, so an odd-length input ends with
    // index 0 handled by the first key alone, and the break stops the second key from indexing -1.
    final int lengthRemaining_ = encoded.length();
    final char decoded[] = new char[lengthRemaining_];
    for (int lengthRemaining = encoded.length() - 1; lengthRemaining >= 0; lengthRemaining -= 2) {
      decoded[lengthRemaining] = (char) (encoded.charAt(lengthRemaining) ^ 0x3c);
      if (lengthRemaining - 1 < 0) {
        break;
      }
      decoded[lengthRemaining - 1] = (char) (encoded.charAt(lengthRemaining - 1) ^ 0x5b);
    }

    return new String(decoded);
  }

  public int readKeyData(byte bytes[], int offset) throws CryptoException {
    // The result holds the value bytes, their size and the header size; only the header size is
    // returned, and callers add it to their offset.
    ParseResult lparser = this.parser.readValue(bytes, offset);
    // Checked before allocation so a bad valueSize raises CryptoException instead of an array
    // error.
    checkRange(lparser.bytes, 0, lparser.valueSize);
    this.keyData = new byte[lparser.valueSize];
    System.arraycopy(lparser.bytes, 0, this.keyData, 0, lparser.valueSize);
    return lparser.headerSize;
  }

  public int readHash(byte bytes[], int offset) throws CryptoException {
    ParseResult vparser = this.parser.readValue(bytes, offset);
    checkRange(vparser.bytes, 0, vparser.valueSize);
    this.hashValue = new byte[vparser.valueSize];
    System.arraycopy(vparser.bytes, 0, this.hashValue, 0, vparser.valueSize);
    return vparser.headerSize;
  }

  public int readRawData(byte bytes[], int offset) throws CryptoException {
    // Unlike the other readers, this copies the whole encoded span from the source array,
    // headerSize bytes starting at offset, not only the decoded value, and keeps the parser's
    // tagSize as valueType.
    ParseResult gparser = this.parser.readContent(bytes, offset);
    this.payload = gparser.bytes;
    this.valueType = gparser.tagSize;
    int size = gparser.headerSize;
    checkRange(bytes, offset, size);
    this.rawData = new byte[size];
    System.arraycopy(bytes, offset, this.rawData, 0, size);
    return size;
  }

  public int skipEndMarker(byte bytes[], int offset) throws CryptoException {
    // A zero result from matchAt is treated as a match; the three fixed markers are tried in
    // order, and a match consumes just the marker length.
    if (this.parser.matchAt(CryptoConstants.MARKER_A, 0, bytes, offset,
        CryptoConstants.MARKER_A.length) == 0) {
      this.markerName = "";
      return CryptoConstants.MARKER_A.length;
    }

    if (this.parser.matchAt(CryptoConstants.MARKER_B, 0, bytes, offset,
        CryptoConstants.MARKER_B.length) == 0) {
      this.markerName = "";
      return CryptoConstants.MARKER_B.length;
    }

    if (this.parser.matchAt(CryptoConstants.MARKER_C, 0, bytes, offset,
        CryptoConstants.MARKER_C.length) == 0) {
      this.markerName = "";
      return CryptoConstants.MARKER_C.length;
    }

    this.markerName = "";
    // When no marker matches, the element is skipped whole by adding its header and value sizes.
    ParseResult vparser = this.parser.readHeader(bytes, offset);
    return vparser.headerSize + vparser.valueSize;
  }

  public int skipPrefix(byte bytes[], int offset) throws CryptoException {
    // Same as skipEndMarker but tests only MARKER_A and leaves markerName alone.
    if (this.parser.matchAt(CryptoConstants.MARKER_A, 0, bytes, offset,
        CryptoConstants.MARKER_A.length) == 0) {
      return CryptoConstants.MARKER_A.length;
    }

    ParseResult vparser = this.parser.readHeader(bytes, offset);
    return vparser.headerSize + vparser.valueSize;
  }

  public int readTrailer(byte bytes[], int offset) throws CryptoException {
    ParseResult eparser = this.parser.readValue(bytes, offset);
    checkRange(eparser.bytes, 0, eparser.valueSize);
    this.trailer = new byte[eparser.valueSize];
    System.arraycopy(eparser.bytes, 0, this.trailer, 0, eparser.valueSize);
    return eparser.headerSize;
  }

  public MessageTextCodec() {
    this.signature = null;
    this.keyData = null;
    this.nestedBlock = null;
    this.infoBlock = null;
    this.payload = null;
    this.rawData = null;
    this.markerName = "";
    this.parser = new BerCodec();
  }

  public int readInnerBlock(byte bytes[], int offset) throws CryptoException {
    // getVersion on the new TlvParser3 is used as the total block size, both for the bounds check
    // and as the byte count consumed.
    this.innerBlockParser = new TlvParser3(bytes, offset);
    int totalSize_ = this.innerBlockParser.getVersion();
    checkRange(bytes, offset, totalSize_);
    this.innerBlock = new byte[totalSize_];
    System.arraycopy(bytes, offset, this.innerBlock, 0, totalSize_);

    return this.innerBlockParser.getVersion();
  }

  public int readInfoBlock(byte bytes[], int offset) throws CryptoException {
    this.infoBlockParser = new TlvParser3(bytes, offset);
    int totalSize_ = this.infoBlockParser.getVersion();
    checkRange(bytes, offset, totalSize_);
    this.infoBlock = new byte[totalSize_];
    System.arraycopy(bytes, offset, this.infoBlock, 0, totalSize_);

    return this.infoBlockParser.getVersion();
  }

  public int sequenceNumber;

  public int readSequenceNumber(byte bytes[], int offset) throws CryptoException {
    ParseResult lffParser = this.parser.readTag(bytes, offset);
    int seqStart_;

    // Only a tag position of 0 is accepted; any other position throws before any content is read.
    if (lffParser.position == 0) {
      seqStart_ = lffParser.headerSize + offset;
      ParseResult ocParser = this.parser.readContent(bytes, seqStart_);
      // Stored one higher than the parsed tagSize, so a parsed 0 yields 1.
      this.sequenceNumber = ocParser.tagSize + 1;
      seqStart_ += ocParser.headerSize;
    } else {
      throw new CryptoException(StringCodec.decode(""));
    }

    // Bytes consumed are the tag header plus the content header, measured from the caller's
    // offset.
    return seqStart_ - offset;
  }

  public int readDates(byte bytes[], int offset) throws CryptoException {
    int start = offset;
    ParseResult bsParser = this.parser.readHeader(bytes, offset);
    offset += bsParser.headerSize;
    // Each date is read as a tagged element and then normalized, so the stored bytes may differ
    // from those in the input.
    this.issueDate = normalizeDate(readTaggedBytes(bytes, offset));
    // Advances by the stored date's length plus two, the two covering the tag byte and the
    // one-byte length that readTaggedBytes reads.
    offset += this.issueDate.length + 2;
    this.expiryDate = normalizeDate(readTaggedBytes(bytes, offset));
    offset += this.expiryDate.length + 2;

    return offset - start;
  }

  public int readSignature(byte bytes[], int offset) throws CryptoException {
    int start = offset;
    ParseResult lpParser = this.parser.readHeader(bytes, offset);
    offset += lpParser.headerSize;
    // A nonzero matchAt result means MARKER_D is missing right after the header, which aborts the
    // parse.
    if (this.parser.matchAt(CryptoConstants.MARKER_D, 0, bytes, offset,
        CryptoConstants.MARKER_D.length) != 0) {
      throw new CryptoException(decodeString(""));
    }

    offset += CryptoConstants.MARKER_D.length;
    ParseResult vparser = this.parser.readValue(bytes, offset);
    checkRange(vparser.bytes, 0, vparser.valueSize);
    this.signature = new byte[vparser.valueSize];
    System.arraycopy(vparser.bytes, 0, this.signature, 0, vparser.valueSize);
    offset += vparser.headerSize;

    return offset - start;
  }

  public int readValueBlock(byte bytes[], int offset) throws CryptoException {
    int start = offset;
    // The tag position picks which optional field is filled; each call fills at most one of
    // hashValue, keyData or nestedBlock.
    ParseResult gparser = this.parser.readTag(bytes, offset);
    offset += gparser.headerSize;

    int x = gparser.position;
    switch (x) {
      case 1:
        offset += readHash(bytes, offset);

        break;

      case 2:
        offset += readKeyData(bytes, offset);

        break;

      case 3:
        this.nestedBlock = new TlvParser(bytes, offset);
        // A nested block is not copied; the offset moves past it by its reported length.
        offset += this.nestedBlock.length;

        break;

      default:
        throw new CryptoException(decodeString(""));
    }

    return offset - start;
  }

  public int parseStructure(byte data_[], int offset) throws CryptoException {
    int start = offset;
    // Only valueSize is used here, as the limit for the optional blocks; its headerSize is skipped
    // before the first reader.
    ParseResult hdrParser = this.parser.readHeader(data_, offset);
    offset += hdrParser.headerSize;
    // The call order is required: each reader starts where the previous one stopped, so reordering
    // or dropping one shifts every later offset.
    offset += readSequenceNumber(data_, offset);
    offset += readRawData(data_, offset);
    offset += skipEndMarker(data_, offset);
    offset += readInnerBlock(data_, offset);
    offset += readDates(data_, offset);
    offset += readInfoBlock(data_, offset);
    offset += readSignature(data_, offset);

    // Up to three optional value blocks follow while the declared size is not used up.
    if (offset - start < hdrParser.valueSize) {
      offset += readValueBlock(data_, offset);
    }

    if (offset - start < hdrParser.valueSize) {
      offset += readValueBlock(data_, offset);
    }

    if (offset - start < hdrParser.valueSize) {
      offset += readValueBlock(data_, offset);
    }

    return offset - start;
  }

  public void parse(byte data[]) throws CryptoException {
    // The outer header only gives the start offset; its size is never compared with the data
    // length.
    ParseResult tsizeParser = this.parser.readHeader(data, 0);
    int offset = 0;
    offset += tsizeParser.headerSize;
    offset += parseStructure(data, offset);
    offset += skipPrefix(data, offset);
    // The trailer's consumed size is discarded because nothing follows it.
    readTrailer(data, offset);
  }

  public byte[] readTaggedBytes(byte bytes[], int offset) throws CryptoException {
    checkRange(bytes, offset, 2);
    // The first byte must be the tag 23, and checkRange has already ensured that both it and the
    // length byte exist.
    if (bytes[offset++] != 23) {
      throw new CryptoException(StringCodec.decode(""));
    }

    // The length byte is a signed Java byte, so values above 127 become negative and checkRange
    // then rejects them.
    int dateLength = bytes[offset++];
    checkRange(bytes, offset, dateLength);
    byte dateBytes[] = new byte[dateLength];
    System.arraycopy(bytes, offset, dateBytes, 0, dateBytes.length);

    return dateBytes;
  }

  private static void checkRange(byte bytes[], int offset, int length) throws CryptoException {
    // Writing the test as offset > bytes.length - length avoids the int overflow that offset +
    // length could cause.
    if (bytes == null || offset < 0 || length < 0 || offset > bytes.length - length) {
      throw new CryptoException(StringCodec.decode(""));
    }
  }

  // Shifts the parsed time by nine hours, carrying over into day, month and year.
  private byte[] normalizeDate(byte rawDate[]) {
    String str = new String(rawDate);
    String century = StringCodec.decode("");
    // Only the first twelve characters are parsed, as six two-digit fields; shorter or non-digit
    // input throws an unchecked exception.
    int year = Integer.parseInt(century + str.substring(0, 2));
    int month = Integer.parseInt(str.substring(2, 4));
    int day = Integer.parseInt(str.substring(4, 6));
    int hour = Integer.parseInt(str.substring(6, 8));
    int minute = Integer.parseInt(str.substring(8, 10));
    int second = Integer.parseInt(str.substring(10, 12));
    int dateShift = 0;
    hour += 9;

    if (hour >= 24) {
      hour -= 24;
      dateShift = 1;
    }

    int maxDayTmp;
    if (month == 1 || month == 3 || month == 5
        || month == 7 || month == 8
        || month == 10 || month == 12) {
      maxDayTmp = 31;
    } else {
      if (month == 2) {
        // February has 29 days when the year divides by 400, or by 4 but not by 100.
        if (year % 4 == 0 && year % 100 == 0
            && year % 400 == 0
            || year % 4 == 0
            && year % 100 != 0) {
          maxDayTmp = 29;
        } else {
          maxDayTmp = 28;
        }
      } else {
        maxDayTmp = 30;
      }
    }

    // Example: 31 January with hour 20 becomes hour 5 with a shift of 1, so the day is 31 + 1 - 31
    // = 1, which is positive, and the month moves on to 2.
    day = day + dateShift - maxDayTmp;
    if (day > 0) {
      dateShift = 1;
    } else {
      dateShift = 0;
      // With no overflow this restores day plus shift, for example 10 + 1 - 31 = -20 plus 31 gives
      // 11.
      day += maxDayTmp;
    }

    month += dateShift;
    // A month of 13 wraps to 1 and carries one into the year, so 31 December with hour 15 ends as
    // 1 January of the next year.
    if (month - 12 > 0) {
      dateShift = 1;
      month = 1;
    } else {
      dateShift = 0;
    }

    year += dateShift;
    str = Integer.toString(year % 100);
    String year2Digit = "";

    if (str.length() == 1) {
      year2Digit = year2Digit + str;
    } else {
      year2Digit = str;
    }

    str = Integer.toString(month);
    String month2Digit = "";

    if (str.length() == 1) {
      month2Digit = month2Digit + str;
    } else {
      month2Digit = str;
    }

    str = Integer.toString(day);
    String day2Digit = "";

    if (str.length() == 1) {
      day2Digit = day2Digit + str;
    } else {
      day2Digit = str;
    }

    str = Integer.toString(hour);
    String hour2Digit = "";

    if (str.length() == 1) {
      hour2Digit = hour2Digit + str;
    } else {
      hour2Digit = str;
    }

    str = Integer.toString(minute);
    String minute2Digit = "";

    if (str.length() == 1) {
      minute2Digit = minute2Digit + str;
    } else {
      minute2Digit = str;
    }

    str = Integer.toString(second);
    String second2Digit = "";

    if (str.length() == 1) {
      second2Digit = second2Digit + str;
    } else {
      second2Digit = str;
    }

    // The six fields are joined in year, month, day, hour, minute, second order, and a literal Z
    // is added at the end.
    str = year2Digit + month2Digit + day2Digit + hour2Digit
        + minute2Digit + second2Digit + 'Z';

    return str.getBytes();
  }

  // Returns 1 when today lies between the issue and expiry dates, otherwise 0.
  public int isWithinValidity() {
    // The second digit is added as a raw character code, so the 1952 offset absorbs its 48; for
    // example, '2','5' gives 20 + 53 + 1952 = 2025.
    int issueYear = (this.issueDate[0] - 48) * 10
        + this.issueDate[1] + 1952;

    int issueMonth = (this.issueDate[2] - 48) * 10
        + this.issueDate[3] - 48;

    int issueDay = (this.issueDate[4] - 48) * 10
        + this.issueDate[5] - 48;

    int expiryYear = (this.expiryDate[0] - 48) * 10
        + this.expiryDate[1] + 1952;

    int expiryMonth = (this.expiryDate[2] - 48) * 10
        + this.expiryDate[3] - 48;

    int expiryDay = (this.expiryDate[4] - 48) * 10
        + this.expiryDate[5] - 48;
    // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, hence the +1 on the
    // month.
    Calendar cal = Calendar.getInstance();
    int cur_year = cal.get(1);
    int cur_month = cal.get(2) + 1;
    int cur_day = cal.get(5);

    // Returns 0 only when today is strictly before the issue date or strictly after the expiry
    // date, so both end days count as valid.
    if (cur_year <= issueYear
        && (cur_year != issueYear
          || cur_month <= issueMonth
          && (cur_month != issueMonth || cur_day < issueDay))
        || cur_year >= expiryYear
        && (cur_year != expiryYear
          || cur_month >= expiryMonth
          && (cur_month != expiryMonth || cur_day > expiryDay))) {
      return 0;
    }

    return 1;
  }

  /**
   * Parses at once, so a malformed array makes construction throw CryptoException.
   */
  public MessageTextCodec(byte bytes[]) throws CryptoException {
    this();
    parse(bytes);
  }

  public static String decode(String s) {
      return decodeString(s);
  }
}
