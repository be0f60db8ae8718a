/*
 * Acts as a client for a socket-based key device. It opens a SocketTransport to the configured
 * host and port. Every request is framed as a one-byte type plus a 16-bit big-endian length, and
 * replies are read back the same way. Several operations first call ensureConnected, which opens
 * the socket lazily and runs the init handshake until initialized is set. Each operation sends a
 * typed packet, parses the reply into state inherited from SecureSession (status, version,
 * cipherKeys, userInfo, clientCert, signature) and maps failures to negative int codes. Readers
 * such as readResultText and toText only read that stored state, so they depend on an earlier
 * exchange.
 */
package com.dalleria.oms.auth.utility.crypto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.FieldSeparators;
import com.dalleria.oms.asm.context.FailAuthContext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class KSHsmNet extends SecureSession implements Parcelable {
    private static final String defaultTag = "";
    private static final String blankText = "";
    /**
     * Each constructor assigns itself here, so this holds the most recently built instance,
     * whether or not it is connected.
     */
    static KSHsmNet currentInstance;
    /**
     * Parcelable factory that Android uses to rebuild instances from a Parcel.
     */
    public static final Creator<KSHsmNet> CREATOR = new KSHsmNetCreator();
    private String host;
    private int port;
    /**
     * Null until a method opens it; disconnect sets it back to null.
     */
    private SocketTransport stream;
    /**
     * Set only by ensureConnected after the handshake; cleared by disconnect so the next exchange
     * handshakes again.
     */
    private boolean initialized;
    private String currentName;
    private CertificateValidity handler;
    public boolean available;

    public KSHsmNet(String host, int port, Context context) {
        super(context);
        this.stream = null;
        this.host = host;
        this.port = port;
        this.initialized = false;
        KSHsmNet.currentInstance = this;
    }

    /**
     * Sends the init message as packet type 1 and returns the parsed reply code. Returns -101 when
     * no init message could be built, the same code the public methods use for IO failures.
     */
    private int initHandshake() throws CryptoException, IOException {
        byte[] init = buildInitMessage();
        if (init == null) {
            return -101;
        }

        sendPacket(init, 1);
        return parseResponse(readPacket());
    }

    /**
     * Opens the transport if needed but, unlike ensureConnected, never runs the handshake. Sends
     * the header as packet type 2 and returns byte index 2 of the reply payload; a payload shorter
     * than three bytes throws ArrayIndexOutOfBoundsException.
     */
    public byte probeStatusByte() throws AuthException2, IOException {
        if (this.stream == null) {
            this.stream = new SocketTransport(this.host, this.port);
        } else {
            Logger.log(FieldSeparators.decodeString(""));
        }

        byte[] header = buildHeader();
        Logger.dump(FailAuthContext.decodeString(""), header);
        sendPacket(header, 2);
        header = readPacket();
        Logger.dump(FieldSeparators.decodeString(""), header);
        return header[2];
    }

    public int padDeviceId() {
        Logger.log(FailAuthContext.decodeString("") + super.status);
        return super.status;
    }

    public String getCurrentName() {
        return this.currentName;
    }

    /**
     * Refreshes stored state via fetchAndStore, then counts the certificates from
     * NpkiCertStore.filterCertsByHsm whose checkValidity is false; for example, three certificates
     * with one invalid give 1. Results of 0 or more are counts. Negatives are codes: -1 for crypto
     * or other failures, -101 for IO, -200 for an empty reply.
     */
    public int countUnverifiedItems() {
        try {
            int fetch = this.fetchAndStore();
            if (fetch != 0) {
                return fetch;
            }

            Vector<CertificateValidity> certList = NpkiCertStore.filterCertsByHsm(this);
            int errCount = 0;
            for (int idx = 0; idx < certList.size(); ++idx) {
                if (!certList.elementAt(idx).checkValidity()) {
                    ++errCount;
                }
            }
            return errCount;
        } catch (CryptoException ex) {
            Logger.log(ex.toString());
            return -1;
        } catch (IOException ex) {
            Logger.log(ex.toString());
            return -101;
        } catch (Exception ex) {
            Logger.log(ex.toString());
            return -1;
        }
    }

    /**
     * Sends the built payload as type 102, parses the result code, then persists the received
     * certificate and signature. A storage failure replaces any parsed code with -100. Crypto and
     * IO errors propagate instead of being mapped to codes.
     */
    public int fetchResultCode() throws CryptoException, IOException {
        byte[] payload = this.ensureConnectedAndBuild();
        this.sendPacket(payload, 102);

        byte[] responseBuf = this.readPacket();
        Logger.dump(FieldSeparators.decodeString(""), responseBuf);

        int resultCode = this.parseResultCode(responseBuf);
        if (!this.prepareStorage()) {
            return -100;
        }
        return resultCode;
    }

    /**
     * Closes before clearing, so if close throws, stream and initialized keep their values. With
     * no stream open, the null dereference also lands in the catch and is only logged.
     */
    public void disconnect() {
        try {
            this.stream.close();
            this.stream = null;
            this.initialized = false;
        } catch (Exception ex) {
            Logger.log(FieldSeparators.decodeString(""));
        }

    }

    /**
     * Sends the handler bytes as type 102 over the current stream without calling ensureConnected,
     * so a stream must already be open; without one, the resulting exception maps to -1.
     */
    public int queryStatus() {
        try {
            this.sendPacket(this.getHandlerBytes(), 102);
            return this.parseHeader(this.readPacket());
        } catch (CryptoException ex) {
            Logger.log(ex.toString());
            return -1;
        } catch (IOException ex) {
            Logger.log(ex.toString());
            return -101;
        } catch (Exception ex) {
            Logger.log(ex.toString());
            return -1;
        }
    }

    public int getLastResult() {
        return lastResult;
    }

    /**
     * Counts the same way as countUnverifiedItems, but the preceding exchange is
     * requestVerifyResult on str; any nonzero code from it is returned before counting.
     */
    public int verifyAndCount(String str) {
        try {
            int resultCode = this.requestVerifyResult(str);
            Logger.log(FieldSeparators.decodeString("") + resultCode + FailAuthContext.decodeString(""));
            if (resultCode != 0) {
                Logger.log(FieldSeparators.decodeString("") + resultCode + FailAuthContext.decodeString(""));
                return resultCode;
            }

            Vector<CertificateValidity> certList = NpkiCertStore.filterCertsByHsm(this);
            int errCount = 0;
            for (int idx = 0; idx < certList.size(); ++idx) {
                if (!certList.elementAt(idx).checkValidity()) {
                    ++errCount;
                }
            }
            return errCount;
        } catch (CryptoException ex) {
            Logger.log(ex.toString());
            return -1;
        } catch (IOException ex) {
            Logger.log(ex.toString());
            return -101;
        } catch (Exception ex) {
            Logger.log(ex.toString());
            return -1;
        }
    }

    /**
     * Same setup as the other constructor, but passes name through to SecureSession.
     */
    public KSHsmNet(String host, int port, String name, Context context) {
        super(name, context);
        this.stream = null;
        this.host = host;
        this.port = port;
        this.initialized = false;
        KSHsmNet.currentInstance = this;
    }

    /**
     * Reads only stored state, with no I/O. For version 1 the status picks the source: -1 and 2
     * give the first cipher key; 3, 4, 19 and 20 give userInfo; 18 joins the first entryCount
     * cipher keys; 1 and 17 give null; any other status gives an empty string. Version 2 returns
     * the server nonce, and other versions return null.
     */
    public String readResultText() {
        StringBuffer sbStr = new StringBuffer();
        Logger.debug("", FailAuthContext.decodeString("") + super.status);

        String text;
        switch (super.version) {
            case 1:
                switch (super.status) {
                    case -1:
                    case 2:
                        // A failing charset is only logged, so the text returned can be empty.
                        try {
                            sbStr.append(new String(super.cipherKeys[0], FieldSeparators.decodeString("")));
                        } catch (UnsupportedEncodingException ex) {
                            OnePassLogger.e("", FailAuthContext.decodeString(""), ex.getMessage());
                        }

                        Logger.debug("", FieldSeparators.decodeString("") + sbStr);
                        break;
                    case 3:
                    case 4:
                    case 19:
                    case 20:
                        try {
                            sbStr.append(new String(super.userInfo, FailAuthContext.decodeString("")));
                            Logger.debug("", FieldSeparators.decodeString("") + sbStr);
                        } catch (UnsupportedEncodingException ex) {
                            OnePassLogger.e("", FailAuthContext.decodeString(""), ex.getMessage());
                        }
                        break;
                    case 18:
                        for (int idx = 0; idx < super.entryCount; ++idx) {
                            try {
                                text = new String(super.cipherKeys[idx], FieldSeparators.decodeString(""));
                                // Each key ends with a newline, e.g. entryCount 2 gives "k0\nk1\n"
                                // including the trailing one.
                                sbStr.append(text + '\n');
                            } catch (UnsupportedEncodingException ex) {
                                OnePassLogger.e("", FailAuthContext.decodeString(""), ex.getMessage());
                            }
                        }
                        break;
                    case 1:
                    case 17:
                        return null;
                    default:
                        break;
                }

                Logger.debug("", FieldSeparators.decodeString("") + sbStr.toString());
                return sbStr.toString();

            case 2:
                return new String(super.serverNonce);
        }

        return null;
    }

    public CertificateValidity getHandler() {
        return this.handler;
    }

    /**
     * Connects and handshakes if needed, sends the built signed request as type 230, and returns
     * whatever parseKeyHeader extracts from the reply.
     */
    public byte[] signData(byte[] signatureData) throws CryptoException, AuthException2, IOException {
        this.ensureConnected();
        Logger.log(FailAuthContext.decodeString(""));
        byte[] requestData = this.buildSignedRequest(signatureData);

        this.sendPacket(requestData, 230);
        Logger.log(FieldSeparators.decodeString(""));
        byte[] signature = this.parseKeyHeader(this.readPacket());
        Logger.log(FailAuthContext.decodeString(""));
        return signature;
    }

    public String toText() {
        return new String(super.userInfo);
    }

    /**
     * Reads one framed packet: a 3-byte header, then exactly the body length it announces. Only
     * the body is returned; the type byte is not checked.
     */
    private byte[] readPacket() {
        try {
            byte[] header = new byte[3];
            this.stream.receiveFully(header);

            // With carrier code 76, any header whose type byte is 15 is discarded. The next 3
            // bytes are read as a new header, and no body is consumed for the skipped one.
            if (CarrierInfo.carrierCode == 76) {
                while (header[0] == 15) {
                    this.stream.receiveFully(header);
                }
            }
            Logger.dump(FieldSeparators.decodeString(""), header);

            // Unsigned big-endian 16-bit length: bytes 0x01 0x2C give 1*256+44 = 300. Masking with
            // 255 keeps the value in 0..65535, so only the 8192 upper bound can reject it.
            int length = (header[1] & 255) * 256 + (header[2] & 255);

            if (length < 0 || length > 8192) {
                throw new Exception(FailAuthContext.decodeString("") + length);
            } else {
                byte[] buffer = new byte[length];
                this.stream.receiveFully(buffer);

                Logger.dump(FieldSeparators.decodeString(""), buffer);
                Logger.debug("", FailAuthContext.decodeString("") + buffer);
                return buffer;
            }
        } catch (Throwable thrown) {
            // Any failure, including a checked IOException from the transport, leaves the method
            // unchanged and unwrapped. The returned type lets the call be written with throw, so
            // the compiler sees no fall-through.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unlike readResultText, this performs an exchange first. Version 1 sends the encoded header
     * as type 103 and lets deriveKeys refresh status and keys before the text is chosen. Version 2
     * requests a nonce with type 10 and returns it. Other versions return null without I/O.
     */
    public String readTextResponse() throws IOException {
        StringBuffer sbStr;
        byte[] buffer;
        int idx;

        switch (super.version) {
            case 1:
                sbStr = new StringBuffer();
                buffer = this.buildEncodedHeader();

                Logger.debug("", FailAuthContext.decodeString("") + buffer);
                this.sendPacket(buffer, 103);
                buffer = this.readPacket();

                Logger.debug("", FieldSeparators.decodeString("") + buffer);
                this.deriveKeys(buffer);

                Logger.debug("", FailAuthContext.decodeString("") + super.status);
                // The mapping differs from readResultText: status 1 yields the first cipher key
                // and 17 joins entries. Statuses outside these cases return an empty string.
                switch (super.status) {
                    case -1:
                    case 1:
                    case 2:
                        // No charset is given, so the platform default decodes these bytes.
                        sbStr.append(new String(super.cipherKeys[0]));

                        Logger.debug("", FieldSeparators.decodeString("") + super.cipherKeys);
                        Logger.debug("", FailAuthContext.decodeString("") + sbStr);
                        break;
                    case 3:
                    case 4:
                    case 19:
                    case 20:
                        sbStr.append(new String(super.userInfo, FieldSeparators.decodeString("")));
                        Logger.debug("", FailAuthContext.decodeString("") + super.userInfo);
                        Logger.debug("", FieldSeparators.decodeString("") + sbStr);
                        break;
                    case 17:
                    case 18:
                        for (idx = 0; idx < super.entryCount; ++idx) {
                            sbStr.append(new String(super.cipherKeys[idx], FailAuthContext.decodeString("")) + '\n');
                        }

                        Logger.debug("", FieldSeparators.decodeString("") + super.cipherKeys);
                        Logger.debug("", FailAuthContext.decodeString("") + sbStr);
                }

                return sbStr.toString();

            case 2:
                this.sendPacket(this.buildNonceRequest(), 10);
                byte[] response = this.readPacket();
                this.parseKeyMaterial(response);
                return new String(super.serverNonce);
            default:
                return null;
        }
    }

    /**
     * Returns 0 once the reply is parsed into stored state, -1 when no request could be built, and
     * -200 for an empty reply payload.
     */
    private int fetchAndStore() throws CryptoException, AuthException2, IOException {
        this.ensureConnected();
        byte[] payload = this.buildStoreRequest();
        Logger.dump(FieldSeparators.decodeString(""), payload);

        if (payload == null) {
            return -1;
        }

        this.sendPacket(payload, 101);
        byte[] responseBuf = this.readPacket();
        Logger.dump(FailAuthContext.decodeString(""), responseBuf);

        if (responseBuf.length == 0) {
            return -200;
        } else {
            this.parseStoreResponse(responseBuf);
            return 0;
        }
    }

    /**
     * Writes the received certificate and signature under a directory derived from the
     * certificate, then wipes both fields. Any exception along the way ends in false.
     */
    private boolean prepareStorage() {
        try {
            DerReader certView = new DerReader(super.clientCert);
            String baseStr = new String(certView.fieldReader.getBytes());
            String baseDirPath;
            // A few recognized values of the extracted field map to fixed base paths. Any other
            // value gets its own directory, created together with its parent when absent.
            if (baseStr.equals("")) {
                baseDirPath = "";
            } else if (baseStr.equals("")) {
                baseDirPath = "";
            } else if (baseStr.equals("")) {
                baseDirPath = "";
            } else if (baseStr.equals("")) {
                baseDirPath = "";
            } else if (baseStr.equals("")) {
                baseDirPath = "";
            } else if (baseStr.equals("")) {
                baseDirPath = "";
            } else {
                baseDirPath = FailAuthContext.decodeString("") + baseStr + FieldSeparators.decodeString("") + "";
                File bankDir = new File(FailAuthContext.decodeString("") + baseStr);
                if (!bankDir.exists()) {
                    bankDir.mkdir();
                }

                File baseDir = new File(baseDirPath);
                if (!baseDir.exists()) {
                    baseDir.mkdir();
                }
            }
            NpkiCertStore.ensureStoreDirectories();
            String basePathPre = baseDirPath + FieldSeparators.decodeString("") + certView.getSubjectName();
            // mkdir creates only the last path component, which is why the parent directories are
            // ensured first. Its result is ignored, so an existing directory is fine.
            new File(basePathPre).mkdir();

            Logger.dump("", super.clientCert);
            Logger.log(FailAuthContext.decodeString(""));

            ByteUtil.writeFile(basePathPre + FieldSeparators.decodeString(""), super.clientCert, false);
            ByteUtil.writeFile(basePathPre + FailAuthContext.decodeString(""), super.signature, false);

            // The buffers are zeroed before the references are dropped, so these arrays hold no
            // material once nulled. A later call needs freshly received fields.
            int certLength = super.clientCert.length;
            for (int idx = 0; idx < certLength; idx++) {
                super.clientCert[idx] = 0;
            }
            Logger.dump("", super.clientCert);
            super.clientCert = null;

            int signatureLength = super.signature.length;
            for (int idx = 0; idx < signatureLength; idx++) {
                super.signature[idx] = 0;
            }
            Logger.dump(FieldSeparators.decodeString(""), super.signature);
            super.signature = null;
            return true;
        } catch (Exception ex) {
            OnePassLogger.e("", FailAuthContext.decodeString(""), ex.getMessage());
            return false;
        }
    }

    /**
     * Checks pin and keyContent with PasswordPolicyChecker and returns its code when nonzero.
     * Version 1 records the pin as currentName and sends the key payload directly; other versions
     * first exchange a type 12 key-exchange packet. Both paths send the payload as type 105 and
     * return parseStatusCode's result, which is 0 on success.
     */
    public int importKey(String pin, byte[] keyContent) {
        PasswordPolicyChecker pwCheck = new PasswordPolicyChecker();
        int result;
        switch (super.version) {
            case 1:
                try {
                    int checkResult = pwCheck.check(pin, keyContent);
                    Logger.debug(FieldSeparators.decodeString(""), FailAuthContext.decodeString("") + checkResult);
                    if (checkResult != 0) {
                        return checkResult;
                    }

                    currentName = pin;
                    byte[] payload = sendPacketKey(pin, keyContent);
                    int wipeIdx = 0;
                    // The loop body is empty; the update clause zeroes each byte in the caller's
                    // array, e.g. length 3 writes indices 0, 1 and 2. A failed policy check
                    // returns before this point, so in that case the array is left intact.
                    for (int length = keyContent.length; wipeIdx < length; keyContent[wipeIdx++] = 0) {
                    }

                    // A null payload returns the inherited lastError instead of sending anything.
                    if (payload == null) {
                        checkResult = lastError;
                        Logger.debug(FieldSeparators.decodeString(""), FailAuthContext.decodeString("") + checkResult);
                        return checkResult;
                    }

                    sendPacket(payload, 105);
                    result = parseStatusCode(readPacket());
                    Logger.debug(FieldSeparators.decodeString(""), FailAuthContext.decodeString("") + result);
                } catch (CryptoException ex) {
                    Logger.log(ex.toString());
                    return -1;
                } catch (IOException ex) {
                    Logger.log(ex.toString());
                    return -101;
                } catch (Exception ex) {
                    Logger.log(ex.toString());
                    return -1;
                }
                break;
            default:
                try {
                    result = pwCheck.check(pin, keyContent);
                    Logger.debug(FieldSeparators.decodeString(""), FailAuthContext.decodeString("") + result);
                    if (result != 0) {
                        return result;
                    }

                    // The key-exchange reply must be decoded before sendPacketKey builds the
                    // payload for this version.
                    sendPacket(buildKeyExchange(pin), 12);
                    decodeBlock(readPacket());
                    byte[] responseBuf = sendPacketKey(pin, keyContent);
                    int wipeIdx = 0;
                    for (int length = keyContent.length; wipeIdx < length; keyContent[wipeIdx++] = 0) {
                    }

                    sendPacket(responseBuf, 105);
                    result = parseStatusCode(readPacket());
                } catch (CryptoException ex) {
                    Logger.log(ex.toString());
                    return -1;
                } catch (IOException ex) {
                    Logger.log(ex.toString());
                    return -101;
                } catch (Exception ex) {
                    Logger.log(ex.toString());
                    return -1;
                }
                break;
        }

        // Both branches return result; a nonzero value is only logged as well.
        if (result != 0) {
            Logger.debug(FieldSeparators.decodeString(""), FailAuthContext.decodeString("") + result);
            return result;
        } else {
            return 0;
        }
    }

    public boolean getAvailable() {
        return this.available;
    }

    /**
     * Returns the inherited array object itself, so changes by callers affect this session's
     * state.
     */
    public byte[][] getChunks() {
        return super.fieldList;
    }

    /**
     * Opens the socket lazily. When not yet initialized, it runs initHandshake twice and only the
     * second result decides: initialized becomes true only if that returns 0, otherwise the next
     * call repeats both handshakes. A nonzero handshake result throws nothing.
     */
    private void ensureConnected() throws CryptoException, AuthException2, IOException {
        if (this.stream == null) {
            this.stream = new SocketTransport(this.host, this.port);
        } else {
            Logger.log(FieldSeparators.decodeString(""));
        }

        if (!this.initialized) {
            Logger.log(FailAuthContext.decodeString(""));
            int firstResult = this.initHandshake();
            Logger.log(FieldSeparators.decodeString("") + firstResult);
            Logger.log(FailAuthContext.decodeString(""));
            int secondResult = this.initHandshake();
            Logger.log(FieldSeparators.decodeString("") + secondResult);
            this.initialized = secondResult == 0;
        } else {
            Logger.log(FieldSeparators.decodeString(""));
        }
    }

    /**
     * Adds a 3-byte header of type byte and big-endian length; 300 bytes of content give 0x01,
     * 0x2C. Lengths above 65535 keep only their low 16 bits. Types above 127 wrap in the cast,
     * e.g. 230 is stored as -26, which is the same bit pattern on the wire.
     */
    private void sendPacket(byte[] content, int orderType) throws IOException {
        byte[] buffer = new byte[content.length + 3];
        buffer[0] = (byte) orderType;

        int length = content.length;
        buffer[1] = (byte) (length >>> 8 & 255);
        buffer[2] = (byte) (length & 255);
        System.arraycopy(content, 0, buffer, 3, content.length);

        this.stream.sendRaw(buffer);
    }

    /**
     * Sends the text request as type 111. Returns -1 when no request could be built and -200 for
     * an empty reply. Returns the parsed code when it is -501, -502 or -504 through -507, and 0
     * for every other parse result, positive ones included.
     */
    private int requestVerifyResult(String sigData) throws CryptoException, AuthException2, IOException {
        this.ensureConnected();
        byte[] payload = this.buildTextRequest(sigData);
        Logger.dump(FailAuthContext.decodeString(""), payload);

        if (payload == null) {
            return -1;
        } else {
            this.sendPacket(payload, 111);
            byte[] responseBuf = this.readPacket();
            Logger.dump(FieldSeparators.decodeString(""), responseBuf);

            if (responseBuf.length == 0) {
                return -200;
            } else {
                switch (parseVerifyResponse(responseBuf)) {
                    case -507:
                        return -507;
                    case -506:
                        return -506;
                    case -505:
                        return -505;
                    case -504:
                        return -504;
                    case -502:
                        return -502;
                    case -501:
                        return -501;
                }

                return 0;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    // Rethrows any throwable unchecked so readPacket need not declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
