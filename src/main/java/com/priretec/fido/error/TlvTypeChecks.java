/*
 * Eight predicates that read the type byte of an encoded item through ByteBufferUtil.readType and
 * compare it with one fixed value from 0x00 to 0x07. They share one pattern, differ only in that
 * constant and keep no state.
 */
package com.priretec.fido.error;

import com.priretec.fido.v.e.ByteBufferUtil;

public class TlvTypeChecks {
    // 00: Type 0인지 확인
    public static boolean isType0(byte[] data) {
        try {
            // The literal is cast to byte so both sides are bytes; every value checked here is
            // below 0x80, so the cast leaves it unchanged.
            return ByteBufferUtil.readType(data) == (byte) 0x00;
        } catch (Exception e) {
            // Any exception from readType is caught and reported as false, so a false result does
            // not tell a different type apart from data readType could not handle.
            return false;
        }
    }

    // 01: Type 1인지 확인
    public static boolean isType1(byte[] data) {
        try {
            return ByteBufferUtil.readType(data) == (byte) 0x01;
        } catch (Exception e) {
            return false;
        }
    }

    // 02: Type 2인지 확인
    public static boolean isType2(byte[] data) {
        try {
            return ByteBufferUtil.readType(data) == (byte) 0x02;
        } catch (Exception e) {
            return false;
        }
    }

    // 03: Type 3인지 확인
    public static boolean isType3(byte[] data) {
        try {
            return ByteBufferUtil.readType(data) == (byte) 0x03;
        } catch (Exception e) {
            return false;
        }
    }

    // 04: Type 4인지 확인
    public static boolean isType4(byte[] data) {
        try {
            return ByteBufferUtil.readType(data) == (byte) 0x04;
        } catch (Exception e) {
            return false;
        }
    }

    // 05: Type 5인지 확인
    public static boolean isType5(byte[] data) {
        try {
            return ByteBufferUtil.readType(data) == (byte) 0x05;
        } catch (Exception e) {
            return false;
        }
    }

    // 06: Type 6인지 확인
    public static boolean isType6(byte[] data) {
        try {
            return ByteBufferUtil.readType(data) == (byte) 0x06;
        } catch (Exception e) {
            return false;
        }
    }

    // 07: Type 7인지 확인
    public static boolean isType7(byte[] data) {
        try {
            // 0x07 is the highest value checked, so a type byte outside 0x00 to 0x07 makes all
            // eight predicates return false.
            return ByteBufferUtil.readType(data) == (byte) 0x07;
        } catch (Exception e) {
            return false;
        }
    }
}
