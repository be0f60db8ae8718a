package com.priretec.fido.uaf.auth.assertion;

import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.error.TagFlags;
import com.priretec.fido.uaf.metadata.CodeAccuracyDescriptor;
import com.priretec.fido.uaf.processor.AuthPubKey;
import com.priretec.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RegAssertionDecoder {
    /**
     *  tag table use for checking whether duplicated tag exist, or not.
     *           also use for post-check. stores the result of parsing sub-tags of a tag
     *  Key : Short, tag value
     *  Value : Boolean, true once the tag has been parsed.
     */
    private Hashtable<Short, Boolean> tagTable;

    /*
     *  public methods
     */

    /*
     *  initialize tagTable
     *  and does parse the registration assertion.
     */
    public RegAssertion decode(byte[] respData) throws AuthException{
        RegAssertion regAssertion;
        int parsedLength, processedBytes;
        short remainingLength;

        // object to return
        regAssertion = new RegAssertion();

        // tag, length, value
        // the whole element must lie within the data
        this.checkElementBounds(respData, 0);

        // checks the first tag
        if (TLVHelper.readTag(respData, 0) != 15873){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // initializes the tag table
        initTagTable();

        // reads the length of the value
        remainingLength = TLVHelper.readLength(respData, 2);

        parsedLength = 0;

        // moves the pointer past the tag and the length
        int processedByteLength = 4;

        while(true) {
            processedBytes = this.parseElement(regAssertion, respData, processedByteLength, (short) 15873);
            parsedLength += processedBytes;
            processedByteLength += processedBytes;
            if(parsedLength >= remainingLength) {
                if(parsedLength != remainingLength) {
                    throw new AuthException(AuthPubKey.decodeString(""));
                }

                this.validateTags();
                break;
            }
        }
        return regAssertion;
    }

    private void initTagTable(){
        // puts all table information
        this.tagTable = new Hashtable<Short, Boolean>();

        // adds entries, none parsed yet
        this.tagTable.put((short) 15875, false);
        this.tagTable.put((short) 11787, false);
        this.tagTable.put((short) 11790, false);
        this.tagTable.put((short) 11786, false);
        this.tagTable.put((short) 11785, false);
        this.tagTable.put((short) 11789, false);
        this.tagTable.put((short) 11788, false);
        this.tagTable.put((short) 15879, false);
        this.tagTable.put((short) 11782, false);
        this.tagTable.put((short) 11781, false);
        this.tagTable.put((short) 15880, false);
        this.tagTable.put((short) 15890, false);
        this.tagTable.put((short) 11796, false);
        this.tagTable.put((short) 4516, false);
        this.tagTable.put((short) 421, false);
    }

    private void validateTags() throws AuthException{
        // mandatory tags
        if(this.tagTable.get((short) 15875) == false){
            throw new AuthException(AuthPubKey.decodeString(""));
        }
        if(this.tagTable.get((short) 11787) == false){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }
        if(this.tagTable.get((short) 11790) == false){
            throw new AuthException(AuthPubKey.decodeString(""));
        }
        if(this.tagTable.get((short) 11786) == false){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }
        if(this.tagTable.get((short) 11785) == false){
            throw new AuthException(AuthPubKey.decodeString(""));
        }
        if(this.tagTable.get((short) 11789) == false){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }
        if(this.tagTable.get((short) 11788) == false){
            throw new AuthException(AuthPubKey.decodeString(""));
        }
        if(this.tagTable.get((short) 11782) == false){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }
        // one of the two entry groups must be present
        if((this.tagTable.get((short) 15879) == false) &&
                (this.tagTable.get((short) 15880) == false)){
            throw new AuthException(AuthPubKey.decodeString(""));
        }
        if(this.tagTable.get((short) 15879) == true){
            if(this.tagTable.get((short) 11781) == false){
                throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
            }
        }
        if(this.tagTable.get((short) 15880) == true){
            if(this.tagTable.get((short) 11781) == true){
                throw new AuthException(AuthPubKey.decodeString(""));
            }
        }
    }

    private int parseElement(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException {
        // the whole element must lie within the data
        this.checkElementBounds(assertionArray, currentLocation);

        // reads TLV information
        // Tag
        short tag = TLVHelper.readTag(assertionArray, currentLocation);

        // tags that hold a plain value
        if (!TagFlags.isBit12Set(tag)) {
            switch (tag) {
                // skipped tags
                case 420:
                case 11795:
                    return 4 + TLVHelper.readLength(assertionArray, currentLocation + 2);

                case 421:
                    return this.parseVendorData(regAssertion, assertionArray, currentLocation, parentTag);
                case 11781:
                    return this.parseAttestationCerts(regAssertion, assertionArray, currentLocation, parentTag);
                case 11782:
                    return this.parseSignature(regAssertion, assertionArray, currentLocation, parentTag);
                case 11796:
                    return this.parseRepeatedBlock(regAssertion, assertionArray, currentLocation, parentTag);
                case 11785:
                    return this.parseKeyId(regAssertion, assertionArray, currentLocation, parentTag);
                case 11786:
                    return this.parseFinalChallengeHash(regAssertion, assertionArray, currentLocation, parentTag);
                case 11787:
                    return this.parseAaid(regAssertion, assertionArray, currentLocation, parentTag);
                case 11788:
                    return this.parsePublicKey(regAssertion, assertionArray, currentLocation, parentTag);
                case 11789:
                    return this.parseCounters(regAssertion, assertionArray, currentLocation, parentTag);
                case 11790:
                    return this.parseAssertionInfo(regAssertion, assertionArray, currentLocation, parentTag);
                default:
                    // Tag not found.
                    return this.handleUnknownTag(tag, TLVHelper.readLength(assertionArray, currentLocation + 2));
            }
        }

        // tags that hold nested elements
        switch (tag) {
            case 4516:
                return this.parseNestedEntries(regAssertion, assertionArray, currentLocation, parentTag);
            case 15875:
                return this.parseKrd(regAssertion, assertionArray, currentLocation, parentTag);
            case 15879:
                return this.parseBasicFullAttestation(regAssertion, assertionArray, currentLocation, parentTag);
            case 15880:
                return this.parseSurrogateAttestation(regAssertion, assertionArray, currentLocation, parentTag);

            // unsupported tag
            case 15889:
                throw new AuthException(AuthPubKey.decodeString(""));
            case 15890:
                return this.parseGroupBlock(regAssertion, assertionArray, currentLocation, parentTag);
            default:
                // Tag not found.
                return this.handleUnknownTag(tag, TLVHelper.readLength(assertionArray, currentLocation + 2));
        }
    }

    private void checkElementBounds(byte[] array, int location) throws AuthException{
        if (location < 0 || location > array.length - 4) {
            throw new AuthException(AuthPubKey.decodeString(""));
        }
        short length = TLVHelper.readLength(array, location + 2);
        if (length < 0 || length > array.length - location - 4) {
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }
    }

    private int handleUnknownTag(short tag, short length) throws AuthException{
        // some unknown tags must not be skipped
        if(TagFlags.isBit13Set(tag)) {
            throw new AuthException(AuthPubKey.decodeString("") + tag + CodeAccuracyDescriptor.decodeString(""));
        }

        return (4 + length);
    }

    private int parseAttestationCerts(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int processedBytes;
        byte[] subArray;
        short tag;

        byte[][] byteArrayList;
        List<byte[]> certList;
        short remainingLength;

        // duplicate tag check
        if (this.tagTable.get((short) 11781) == true) {
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // tag order check
        if(parentTag != 15879){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // does parsing
        processedBytes = 0;
        certList = new ArrayList<byte[]>();

        while(true) {
            // the whole element must lie within the data
            this.checkElementBounds(assertionArray, currentLocation);

            // reads the length of the value
            remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

            // parses the value
            subArray = TLVHelper.readBytes(assertionArray, currentLocation + 4, remainingLength);

            // adds the value to the list
            certList.add(subArray);

            // parsedLength moves the pointer
            parsedLength = 4 + remainingLength;

            // Increases the pointer as the number of byte read
            processedBytes += parsedLength;
            currentLocation += parsedLength;
            if(currentLocation > assertionArray.length - 4) {
                break;
            }

            // continues while the same tag repeats
            tag = TLVHelper.readTag(assertionArray, currentLocation);
            if (tag != 11781) {
                break;
            }
        }
        byteArrayList = new byte[certList.size()][];
        certList.toArray(byteArrayList);
        regAssertion.setAttestationCerts(byteArrayList);

        // updates the tagTable for post-checking
        this.tagTable.put((short) 11781, true);

        // returns the parsed length
        return processedBytes;
    }

    private int parseKeyId(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        byte[] byteArray;
        short remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 11785) == true){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // tag order check
        if(parentTag != 15875){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        // parses the value
        byteArray = TLVHelper.readBytes(assertionArray, currentLocation + 4, remainingLength);

        // sets the value
        regAssertion.setKeyId(byteArray);

        // moves the pointer
        parsedLength = 4 + remainingLength;

        // updates the tagTable for post-checking
        this.tagTable.put((short) 11785, true);

        // returns the parsed length
        return parsedLength;
    }

    private int parseAaid(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        byte[] byteArray;
        int remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 11787) == true){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // tag order check
        if(parentTag != 15875){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        // the value has a fixed length of 9 bytes
        if (remainingLength != 9) {
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // parses the value
        byteArray = TLVHelper.readBytes(assertionArray, currentLocation + 4, remainingLength);

        // sets the value
        regAssertion.setAaid(byteArray);

        // updates the tagTable for post-checking
        this.tagTable.put((short) 11787, true);

        // moves the pointer
        parsedLength = 4 + remainingLength;

        // returns the parsed length
        return parsedLength;
    }

    private int parsePublicKey(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        byte[] byteArray;
        short remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 11788) == true){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // tag order check
        if(parentTag != 15875){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        // parses the value
        byteArray = TLVHelper.readBytes(assertionArray, currentLocation + 4, remainingLength);

        // sets the value
        regAssertion.setPublicKey(byteArray);

        // moves the pointer
        parsedLength = 4 + remainingLength;

        // updates the tagTable for post-checking
        this.tagTable.put((short) 11788, true);

        // returns the parsed length
        return parsedLength;
    }

    private int parseAssertionInfo(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 11790) == true){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // tag order check
        if(parentTag != 15875){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        // the value has a fixed length of 7 bytes
        if (remainingLength != 7) {
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // sets the first short value
        currentLocation += 4;
        regAssertion.setAuthenticatorVersion(TLVHelper.readShort(assertionArray, currentLocation));

        // sets the byte value
        currentLocation += 2;
        regAssertion.setAuthenticationMode(assertionArray[currentLocation]);

        currentLocation += 1;
        // sets the second short value
        regAssertion.setSignatureAlgAndEncoding(TLVHelper.readShort(assertionArray, currentLocation));

        currentLocation += 2;
        // sets the third short value
        regAssertion.setPublicKeyAlgAndEncoding(TLVHelper.readShort(assertionArray, currentLocation));

        // updates the tagTable for post-checking
        this.tagTable.put((short) 11790, true);

        // moves the pointer
        parsedLength = 4 + remainingLength;

        // returns the parsed length
        return parsedLength;
    }

    private int parseCounters(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 11789) == true){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // tag order check
        if(parentTag != 15875){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        // the value has a fixed length of 8 bytes
        if (remainingLength != 8) {
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // sets the first int value
        currentLocation += 4;
        regAssertion.setSignCounter(TLVHelper.readInt(assertionArray, currentLocation));

        // sets the second int value
        currentLocation += 4;
        regAssertion.setRegCounter(TLVHelper.readInt(assertionArray, currentLocation));

        // updates the tagTable for post-checking
        this.tagTable.put((short) 11789, true);

        // moves the pointer
        parsedLength = 4 + remainingLength;

        // returns the parsed length
        return parsedLength;
    }

    private int parseSignature(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        byte[] byteArray;
        short remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 11782) == true){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // tag order check
        if(parentTag != 15879 && parentTag != 15880){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        // parses the value
        byteArray = TLVHelper.readBytes(assertionArray, currentLocation + 4, remainingLength);

        // sets the value
        regAssertion.setSignature(byteArray);

        // moves the pointer
        parsedLength = 4 + remainingLength;

        // updates the tagTable for post-checking
        this.tagTable.put((short) 11782, true);

        // returns the parsed length
        return parsedLength;
    }

    private int parseFinalChallengeHash(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        byte[] byteArray;
        short remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 11786) == true){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // tag order check
        if(parentTag != 15875){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        // parses the value
        byteArray = TLVHelper.readBytes(assertionArray, currentLocation + 4, remainingLength);

        // sets the value
        regAssertion.setFinalChallengeHash(byteArray);

        // moves the pointer
        parsedLength = 4 + remainingLength;

        // updates the tagTable for post-checking
        this.tagTable.put((short) 11786, true);

        // returns the parsed length
        return parsedLength;
    }

    private int parseBasicFullAttestation(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int processedBytes;
        short remainingLength;

        // duplicate tag check, the two entry groups exclude each other
        if (this.tagTable.get((short) 15880) == true) {
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }
        if(this.tagTable.get((short) 15879) == true){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // tag order check
        if(parentTag != 15873){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        parsedLength = 0;

        // moves the pointer
        currentLocation += 4;
        while(true) {
            processedBytes = this.parseElement(regAssertion, assertionArray, currentLocation, (short) 15879);
            parsedLength += processedBytes;
            currentLocation += processedBytes;
            if(parsedLength >= remainingLength) {
                if (parsedLength != remainingLength) {
                    throw new AuthException(AuthPubKey.decodeString(""));
                }
                break;
            }
        }
        regAssertion.setFullAttestation(true);

        // updates the tagTable for post-checking
        this.tagTable.put((short) 15879, true);

        // parsedLength moves the pointer
        parsedLength += 4;

        // returns the parsed length
        return parsedLength;
    }

    private int parseSurrogateAttestation(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int processedBytes;
        short remainingLength;

        // duplicate tag check, the two entry groups exclude each other
        if (this.tagTable.get((short) 15879) == true) {
            throw new AuthException(AuthPubKey.decodeString(""));
        }
        if(this.tagTable.get((short) 15880) == true){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // tag order check
        if(parentTag != 15873){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        parsedLength = 0;

        // moves the pointer
        currentLocation += 4;
        while(true) {
            processedBytes = this.parseElement(regAssertion, assertionArray, currentLocation, (short) 15880);
            parsedLength += processedBytes;
            currentLocation += processedBytes;
            if(parsedLength >= remainingLength) {
                if (parsedLength != remainingLength) {
                    throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
                }
                break;
            }
        }
        regAssertion.setFullAttestation(false);

        // updates the tagTable for post-checking
        this.tagTable.put((short) 15880, true);

        // parsedLength moves the pointer
        parsedLength += 4;

        // returns the parsed length
        return parsedLength;
    }

    private int parseGroupBlock(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int processedBytes;
        short remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 15890) == true){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        parsedLength = 0;

        // moves the pointer
        currentLocation += 4;
        while(true) {
            processedBytes = this.parseElement(regAssertion, assertionArray, currentLocation, (short) 15890);
            parsedLength += processedBytes;
            currentLocation += processedBytes;
            if(parsedLength >= remainingLength) {
                if (parsedLength != remainingLength) {
                    throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
                }
                break;
            }
        }

        // updates the tagTable for post-checking
        this.tagTable.put((short) 15890, true);
        // parsedLength moves the pointer
        parsedLength += 4;

        // returns the parsed length
        return parsedLength;
    }

    private int parseVendorData(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int remainingLength;
        byte[] byteArray;

        // tag order check
        if(parentTag != 4516){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        // parses the value
        byteArray = TLVHelper.readBytes(assertionArray, currentLocation + 4, remainingLength);

        // only the first occurrence is kept
        if (this.tagTable.get((short) 421) == false) {
            regAssertion.setVendorData(byteArray);
            // updates the tagTable for post-checking
            this.tagTable.put((short) 421, true);
        }
        // moves the pointer
        parsedLength = 4 + remainingLength;

        // returns the parsed length
        return parsedLength;
    }

    private int parseRepeatedBlock(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int processedBytes;
        short remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 11796) == true){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        parsedLength = 0;

        // moves the pointer
        currentLocation += 4;
        while(true) {
            processedBytes = this.parseElement(regAssertion, assertionArray, currentLocation, (short) 11796);
            parsedLength += processedBytes;
            currentLocation += processedBytes;
            if(parsedLength >= remainingLength) {
                if (parsedLength != remainingLength) {
                    throw new AuthException(AuthPubKey.decodeString(""));
                }
                break;
            }
        }
        // updates the tagTable for post-checking
        this.tagTable.put((short) 11796, true);

        // parsedLength moves the pointer
        parsedLength += 4;

        // returns the parsed length
        return parsedLength;
    }

    private int parseKrd(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int processedBytes;
        short remainingLength;

        // duplicate tag check
        if(this.tagTable.get((short) 15875) == true){
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // tag order check
        if(parentTag != 15873){
            throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        parsedLength = 0;

        currentLocation += 4;
        while(true) {
            processedBytes = this.parseElement(regAssertion, assertionArray, currentLocation, (short) 15875);
            parsedLength += processedBytes;
            currentLocation += processedBytes;
            if(parsedLength >= remainingLength) {
                if (parsedLength != remainingLength) {
                    throw new AuthException(AuthPubKey.decodeString(""));
                }
                break;
            }

        }

        // updates the tagTable for post-checking
        this.tagTable.put((short) 15875, true);

        parsedLength += 4;

        // keeps the whole element, tag and length included
        byte[] krd = TLVHelper.readBytes(assertionArray, currentLocation-parsedLength, parsedLength);
        regAssertion.setKrd(krd);

        // returns the parsed length
        return parsedLength;
    }

    private int parseNestedEntries(RegAssertion regAssertion, byte[] assertionArray, int currentLocation, short parentTag) throws AuthException{
        int parsedLength;
        int processedBytes;
        short remainingLength;

        // duplicate tag check
        if (this.tagTable.get((short) 4516) == true) {
            throw new AuthException(AuthPubKey.decodeString(""));
        }

        // does parsing
        // reads the length of the value
        remainingLength = TLVHelper.readLength(assertionArray, currentLocation + 2);

        parsedLength = 0;

        // moves the pointer
        currentLocation += 4;
        while(true) {
            processedBytes = this.parseElement(regAssertion, assertionArray, currentLocation, (short) 4516);
            parsedLength += processedBytes;
            currentLocation += processedBytes;
            if(parsedLength >= remainingLength) {
                if (parsedLength != remainingLength) {
                    throw new AuthException(CodeAccuracyDescriptor.decodeString(""));
                }
                break;
            }

        }
        // updates the tagTable for post-checking
        this.tagTable.put((short) 4516, true);

        // parsedLength moves the pointer
        parsedLength += 4;

        // returns the parsed length
        return parsedLength;
    }
}
