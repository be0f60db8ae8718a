/*
 * Names the columns of an image header table and reads them from a Cursor row. Most columns are
 * single-byte fields taken as the first byte of a blob, while width, height and seq are read as
 * ints. The class also carries a decode routine that reverses a two-key character XOR, plus two
 * text getters that read no column.
 */
package com.dalleria.oms.auth.storage2;

import android.database.Cursor;

import com.dalleria.oms.auth.utility.crypto.TlvParser;
import com.dalleria.oms.bioserver.context.RequestContext;

public class ImageHeaderColumns {
    public static final String AAID = "aaid";
    public static final String BIT_DEPTH = "bitdepth";
    public static final String COLOR_TYPE = "colortype";
    public static final String COMPRESSION = "compression";
    public static final String EMPTY = "";
    public static final String FILTER = "filter";
    public static final String HEIGHT = "height";
    public static final String INTERLACE = "interlace";
    public static final String SEQ = "seq";
    public static final String WIDTH = "width";

    public static byte getFilter(Cursor cursor) {
        // Each byte-valued column returns the first byte of its blob, so the column must store at
        // least one byte or indexing throws.
        return cursor.getBlob(cursor.getColumnIndex(FILTER))[0];
    }

    public static byte getColorType(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(COLOR_TYPE))[0];
    }

    public static byte getCompression(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(COMPRESSION))[0];
    }

    public static byte getBitDepth(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(BIT_DEPTH))[0];
    }

    public static byte[] getAaid(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex("aaid"));
    }

    public static int getHeight(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(HEIGHT));
    }

    /**
     * Walks backward from the last character, XORing it with 7 and the character before it with
     * 'R', then steps back two places, so the keys alternate starting from the end. For a
     * three-character input, index 2 uses 7, index 1 uses 'R' and index 0 uses 7, while an even
     * length puts 'R' on index 0. XOR with the same keys reverses itself, so applying this routine
     * twice restores the input.
     */
    public static String decode(String encoded) {
        char[] chars = new char[encoded.length()];
        for (int length = encoded.length() - 1; length >= 0; length--) {
            chars[length] = (char) (encoded.charAt(length) ^ 7);
            // With odd lengths no character remains before index 0, and this stops the loop before
            // it reaches index -1.
            if (length - 1 < 0) {
                break;
            }
            chars[length - 1] = (char) (encoded.charAt(length - 1) ^ 'R');
            length--;
        }
        return new String(chars);
    }

    public static int getWidth(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(WIDTH));
    }

    public static byte getInterlace(Cursor cursor) {
        return cursor.getBlob(cursor.getColumnIndex(INTERLACE))[0];
    }

    public static String getSecondaryText() {
        return RequestContext.decode("");
    }

    public static String getPrimaryText() {
        return TlvParser.xorDecode("");
    }

    public static int getSeq(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("seq"));
    }
}
