/*
 * Runs a handshake and record protocol using SHA-1 HMAC, RSA and a CBC cipher. The client sends
 * buildHello's output and passes the reply to parseHandshake. A type-10 reply stores the server
 * certificate and returns -100, so the next buildHello encrypts a fresh 48-byte nonce under it. A
 * type-2 reply sets the session id, derives six keys from that nonce and verifies the server,
 * returning 1. Only then can encrypt and decrypt run, since they share those keys, the session id
 * and two sequence counters held in the instance.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.priretec.fido.tlv.AuthMessage;
import com.dalleria.oms.asm.store.MessageDecoder;

import lombok.SneakyThrows;

public class SecureChannel {
    /**
     * Assigned only by a type-2 handshake; encrypt and decrypt read it, so the handshake must come
     * first.
     */
    byte[] sessionId;
    byte[] certificate = null;
    byte[] certHash = null;
    byte[] clientNonce = null;
    /**
     * Body of the last hello without its 5-byte header, hashed later together with the server's
     * reply.
     */
    byte[] handshakeLog = null;

    public SecureChannel() {
    }

    private byte[] encryptNonce() throws CryptoException {
        DerReader pb = new DerReader(this.certificate);
        CipherKey2 publickey = pb.readPublicKey();
        RsaCipher rsaenc = new RsaCipher();

        return rsaenc.encrypt(publickey, this.clientNonce);
    }

    /**
     * Lombok's SneakyThrows lets CryptoException escape although the signature declares no checked
     * exception. Accepted records start with 3, 2 and a big-endian length at bytes 3 and 4.
     */
    @SneakyThrows
    public byte[] decrypt(byte[] recmsg) {
        if (recmsg == null || recmsg.length == 0) {
            throw new CryptoException(AuthMessage.decodeString(""));
        } else if (recmsg[0] != 3) {
            throw new CryptoException(MessageDecoder.decode(""));
        } else if (recmsg.length < 6 || recmsg[1] != 2) {
            throw new CryptoException(AuthMessage.decodeString(""));
        }

        int pos = 3;

        int reclen = (recmsg[pos++] & 0xff) << 8;
        reclen |= recmsg[pos++] & 0xff;

        // The length counts everything after the 5-byte header, so it must match exactly, and it
        // is at least 20 because the last 20 bytes are the MAC.
        if ((reclen + 5) != recmsg.length || reclen < 20)
            throw new CryptoException(MessageDecoder.decode(""));

        int seslen = recmsg[pos++];

        if (this.sessionId.length != seslen || pos + seslen > recmsg.length)
            throw new CryptoException(AuthMessage.decodeString(""));

        for (int i = 0; i < seslen; i++) {
            if (recmsg[pos + i] != this.sessionId[i])
                throw new CryptoException(MessageDecoder.decode(""));
        }

        pos += seslen;

        // mslen is the header-free length without the MAC. Example: a 10-byte id and 32 bytes of
        // ciphertext give reclen 1+10+2+32+20 = 65 and mslen 45, so the MAC starts at 5+45 = 50,
        // which is reclen-15.
        int mslen = reclen - 20;
        if (pos + 2 > 5 + mslen)
            throw new CryptoException(MessageDecoder.decode(""));
        byte[] record = new byte[mslen];

        System.arraycopy(recmsg, 5, record, 0, mslen);
        // The MAC covers the same span that encrypt signs and is checked before anything is
        // decrypted.
        byte[] mac = hmacSha1(this.recvMacKey, record);

        for (int i = 0; i < 20; i++) {
            if (mac[i] != recmsg[(reclen - 15) + i])
                throw new CryptoException(AuthMessage.decodeString(""));
        }

        int msglen = (recmsg[pos++] & 0xff) << 8;
        msglen |= recmsg[pos++] & 0xff;

        if (pos + msglen > 5 + mslen)
            throw new CryptoException(AuthMessage.decodeString(""));

        byte[] message = new byte[msglen];
        System.arraycopy(recmsg, pos, message, 0, msglen);

        CbcCipher aes = new CbcCipher();

        message = aes.decrypt(message, this.recvKey, this.recvIv);

        if (message == null || message.length < 6)
            throw new CryptoException(MessageDecoder.decode(""));

        // The last byte is encrypt's padding count, at most 16. The payload is cut out by its
        // embedded length rather than by stripping the padding.
        if (message[message.length - 1] > 16 || message[message.length - 1] < 0)
            throw new CryptoException(MessageDecoder.decode("") + message[message.length - 1]);

        int seq = 0;
        for (int i = 0; i < 4; i++) {
            seq = seq << 8;
            seq |= message[i] & 0xff;
        }

        // Sequence numbers must strictly increase, so a replayed or reordered record is rejected.
        if (seq <= this.recvSeq)
            throw new CryptoException(AuthMessage.decodeString(""));

        this.recvSeq = seq;
        pos = 4;

        reclen = (message[pos++] & 0xff) << 8;
        reclen |= message[pos++] & 0xff;

        if (reclen > message.length - 6)
            throw new CryptoException(AuthMessage.decodeString(""));

        byte[] recbuffer = new byte[reclen];
        System.arraycopy(message, 6, recbuffer, 0, reclen);

        return recbuffer;
    }

    /**
     * With a certificate, the method hashes it and encrypts a new 48-byte nonce under its key;
     * without one, it sends a zero-filled 20-byte hash and no nonce.
     */
    public byte[] buildHello() throws CryptoException {
        byte[] encnonce = null;
        RandomBytes ran = new RandomBytes();

        if (this.certificate != null) {
            this.certHash = sha1(this.certificate);
            this.clientNonce = ran.nextBytes(48);
            encnonce = encryptNonce();
        } else {
            if (this.certHash == null)
                this.certHash = new byte[20];

            for (int i = 0; i < 20; i++)
                this.certHash[i] = 0;
        }

        // 48 is the fixed body: 3 bytes, 20 random bytes, 4 bytes, the 20-byte hash and the
        // nonce-length byte.
        int handshakelength = 48;
        if (encnonce != null)
            handshakelength += encnonce.length;

        int reclen = handshakelength + 5;
        byte[] message = new byte[reclen];

        // These random bytes are kept only inside the message and handshakeLog.
        byte[] sessionkey = ran.nextBytes(20);

        int pos = 5;
        message[pos++] = 2;
        message[pos++] = 0;
        message[pos++] = 20;
        System.arraycopy(sessionkey, 0, message, pos, sessionkey.length);

        pos += 20;
        message[pos++] = 1;
        message[pos++] = 1;
        message[pos++] = 21 + 12;
        message[pos++] = 0;

        System.arraycopy(this.certHash, 0, message, pos, this.certHash.length);
        pos += 20;

        if (encnonce != null) {
            message[pos++] = (byte) encnonce.length;
            System.arraycopy(encnonce, 0, message, pos, encnonce.length);
        } else {
            message[pos++] = 0;
        }

        // The header (1, 2, 0, then the big-endian body length) is written after the body is
        // copied into handshakeLog, so the log excludes it.
        pos = 0;

        this.handshakeLog = new byte[handshakelength];
        System.arraycopy(message, 5, this.handshakeLog, 0, handshakelength);

        message[pos++] = 1;
        message[pos++] = 2;
        message[pos++] = 0;
        message[pos++] = (byte) ((handshakelength >>> 8) & 0xff);
        message[pos++] = (byte) (handshakelength & 0xff);

        return message;
    }

    private byte[] sha1(byte[] data) {
        Sha1Digest digest = new Sha1Digest();
        byte[] hash = new byte[20];

        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);

        return hash;
    }

    public byte[] hmacSha1(byte[] key, byte[] message) {
        HmacSha1 mac = new HmacSha1(key);
        mac.update(message);

        return mac.finish();
    }

    /**
     * Expands the secret in the TLS P_hash manner: each round emits HMAC(secret, A||seed) and then
     * sets A = HMAC(secret, A). For keylen 104 the padding is 16, the block is 120 bytes, and the
     * loop stops after six rounds when pos reaches 120.
     */
    private byte[] prf(int keylen, byte[] secret, byte[] seed) {
        boolean isBlock = false;

        byte[] newseed = hmacSha1(secret, seed);
        // Output is rounded up to whole 20-byte HMAC blocks
        int padding = 20 - keylen % 20;
        byte[] block = new byte[keylen + (padding == 20 ? 0 : padding)];
        byte[] keypool = new byte[seed.length + 20];
        int pos = 0;

        while (!isBlock) {
            System.arraycopy(newseed, 0, keypool, 0, 20);
            System.arraycopy(seed, 0, keypool, 20, seed.length);

            byte[] key = hmacSha1(secret, keypool);
            System.arraycopy(key, 0, block, pos, 20);
            pos += 20;

            if (keylen <= pos)
                isBlock = true;
            else {
                newseed = hmacSha1(secret, newseed);
            }
        }
        return block;
    }

    /**
     * All six are filled from one prf block. Encrypt uses the send set and decrypt the receive
     * set, so a record made by encrypt does not decrypt on the same instance.
     */
    byte[] sendMacKey = null;
    byte[] recvMacKey = null;
    byte[] sendIv = null;
    byte[] recvIv = null;
    byte[] sendKey = null;
    byte[] recvKey = null;
    int sendSeq = 0;
    int recvSeq = 0;

    /**
     * Copies the caller's array, so later changes to it do not reach this channel.
     */
    public SecureChannel(byte[] certificate) {
        this.certificate = new byte[certificate.length];
        System.arraycopy(certificate, 0, this.certificate, 0, certificate.length);
    }

    public int parseHandshake(byte[] message) throws CryptoException {
        int ret = 0;

        if (message == null || message.length < 6)
            throw new CryptoException(MessageDecoder.decode(""));

        int type = message[0];
        int reclen = 0;

        if (message[1] != 2)
            throw new CryptoException(MessageDecoder.decode(""));

        reclen |= (message[3] & 0xff) << 8;
        reclen |= message[4] & 0xff;

        if (reclen + 5 > message.length)
            throw new CryptoException(AuthMessage.decodeString(""));

        switch (type) {
            case 2:

                if (message[5] != 2)
                    throw new CryptoException(MessageDecoder.decode("") + message[5]);

                if (message.length < 8)
                    throw new CryptoException(AuthMessage.decodeString(""));

                // Skips a length-prefixed field at byte 7: pos becomes 7 + its length + 1, which
                // is the session-id length byte.
                int pos = 7;
                pos += (message[pos] & 0xff);
                pos++;

                if (pos >= message.length || pos + 1 + (message[pos] & 0xff) + 3 > message.length)
                    throw new CryptoException(AuthMessage.decodeString(""));

                this.sessionId = new byte[(message[pos] & 0xff)];
                System.arraycopy(message, pos + 1, this.sessionId, 0, message[pos] & 0xff);

                pos++;
                pos += this.sessionId.length;

                // Fixed bytes 1, 33, 0 follow, then 20 random bytes and a 20-byte verify value,
                // which is why 40 bytes are required.
                if (message[pos++] != 1 || message[pos++] != 33 || message[pos++] != 0)
                    throw new CryptoException(AuthMessage.decodeString(""));

                if (pos + 40 > message.length)
                    throw new CryptoException(MessageDecoder.decode(""));

                // The seed is bytes 7 up to the fixed triple (pos-10 bytes: the skipped field, the
                // id length and the id) followed by the server's 20 random bytes.
                reclen = pos - 10;
                byte[] seed = new byte[reclen + 20];

                System.arraycopy(message, 7, seed, 0, reclen);
                System.arraycopy(message, pos, seed, reclen, 20);

                pos += 20;

                // The copy length fits the array only when the verify value ends the message.
                byte[] logmsg = new byte[this.handshakeLog.length + pos - 5];
                System.arraycopy(this.handshakeLog, 0, logmsg, 0, this.handshakeLog.length);
                System.arraycopy(message, 5, logmsg, this.handshakeLog.length, message.length - 5 - 20);

                byte[] handshakehash = sha1(logmsg);
                byte[] verify = new byte[20];
                System.arraycopy(message, pos, verify, 0, 20);

                // The secret is HMAC(clientNonce, seed). prf stretches it to 104 bytes, split at
                // offsets 0, 20, 40, 56, 72 and 88 into two MAC keys, two IVs and two cipher keys.
                byte[] prfsecret = hmacSha1(this.clientNonce, seed);
                byte[] keyBlock = prf(104, prfsecret, seed);

                System.arraycopy(keyBlock, 0, (this.sendMacKey = new byte[20]), 0, 20);
                System.arraycopy(keyBlock, 20, (this.recvMacKey = new byte[20]), 0, 20);
                System.arraycopy(keyBlock, 40, (this.sendIv = new byte[16]), 0, 16);
                System.arraycopy(keyBlock, 56, (this.recvIv = new byte[16]), 0, 16);
                System.arraycopy(keyBlock, 72, (this.sendKey = new byte[16]), 0, 16);
                System.arraycopy(keyBlock, 88, (this.recvKey = new byte[16]), 0, 16);
                this.sendSeq = 0;
                this.recvSeq = 0;

                // The server's verify value must equal HMAC(recvMacKey, SHA-1 of the handshake
                // log).
                prfsecret = hmacSha1(this.recvMacKey, handshakehash);

                for (int i = 0; i < 20; i++) {
                    if (verify[i] != prfsecret[i])
                        throw new CryptoException(MessageDecoder.decode(""));
                }

                ret = 1;
                break;
            case 10:

                // message[5] is a signed byte, so a negative skip puts pos below 6 and is
                // rejected.
                pos = 6;
                pos += message[5];

                if (pos < 6 || pos + 3 > message.length)
                    throw new CryptoException(AuthMessage.decodeString(""));

                if (message[pos++] != 1)
                    throw new CryptoException(MessageDecoder.decode(""));

                int certlen = 0;
                certlen |= (message[pos++] & 0xff) << 8;
                certlen |= message[pos++] & 0xff;

                if (pos + certlen > message.length)
                    throw new CryptoException(AuthMessage.decodeString(""));

                this.certificate = new byte[certlen];
                System.arraycopy(message, pos, this.certificate, 0, certlen);
                this.certHash = sha1(this.certificate);

                // The certificate's validity is checked when it arrives, and -100 makes the
                // caller's next buildHello take the certificate branch.
                doGetOption gcopt = new doGetOption(this.certificate);
                gcopt.isWithinValidity();

                ret = -100;

                break;
            default:
                throw new CryptoException(AuthMessage.decodeString("") + type + MessageDecoder.decode(""));
        }

        return ret;
    }

    @SneakyThrows
    public byte[] encrypt(byte[] message) {
        if (message == null || message.length == 0) {
            throw new CryptoException(MessageDecoder.decode(""));
        } else if (message.length >= 32768) {
            throw new CryptoException(AuthMessage.decodeString(""));
        }

        // Padding is 1 to 16 bytes, each byte holding the count, so the 6-byte header, payload and
        // padding fill whole 16-byte blocks. A 10-byte payload gets 16 bytes of padding (32 in
        // total), and a 5-byte payload gets 5 (16 in total).
        int paddingLength = 16 - ((message.length + 6) % 16);
        byte[] sendmsg = new byte[message.length + 6 + paddingLength];

        // The counter is incremented before use, so the first record carries 1, which passes
        // decrypt's strictly-increasing check starting from 0.
        this.sendSeq++;

        int pos = 0;

        sendmsg[pos++] = (byte) ((this.sendSeq >> 24) & 0xff);
        sendmsg[pos++] = (byte) ((this.sendSeq >> 16) & 0xff);
        sendmsg[pos++] = (byte) ((this.sendSeq >> 8) & 0xff);
        sendmsg[pos++] = (byte) (this.sendSeq & 0xff);

        sendmsg[pos++] = (byte) ((message.length >> 8) & 0xff);
        sendmsg[pos++] = (byte) (message.length & 0xff);

        System.arraycopy(message, 0, sendmsg, pos, message.length);

        int i = 0;
        while (i < paddingLength) {
            sendmsg[pos + message.length + i] = (byte) paddingLength;
            i++;
        }

        CbcCipher enccbc = new CbcCipher();
        sendmsg = enccbc.encrypt(sendmsg, this.sendKey, this.sendIv);

        // 8 counts the 5-byte header, the id-length byte and the two ciphertext-length bytes, and
        // 20 is the trailing MAC.
        byte[] record = new byte[8 + this.sessionId.length + sendmsg.length + 20];
        pos = 5;

        record[pos++] = (byte) this.sessionId.length;
        System.arraycopy(this.sessionId, 0, record, pos, this.sessionId.length);

        pos += this.sessionId.length;
        record[pos++] = (byte) ((sendmsg.length >> 8) & 0xff);
        record[pos++] = (byte) (sendmsg.length & 0xff);

        System.arraycopy(sendmsg, 0, record, pos, sendmsg.length);
        pos += sendmsg.length;

        byte[] mac = new byte[3 + this.sessionId.length + sendmsg.length];
        System.arraycopy(record, 5, mac, 0, mac.length);
        mac = hmacSha1(this.sendMacKey, mac);

        System.arraycopy(mac, 0, record, pos, 20);
        pos = 0;

        record[pos++] = 3;
        record[pos++] = 2;
        record[pos++] = 0;

        pos += 2;
        // The header length excludes its own 5 bytes, which is what decrypt's reclen+5 check
        // expects.
        int reclen = record.length - 5;

        record[pos - 2] = (byte) ((reclen >> 8) & 0xff);
        record[pos - 1] = (byte) (reclen & 0xff);

        return record;
    }

    /**
     * The string variants only convert to and from Base64 and add no checks of their own.
     */
    public int parseHandshake(String msg) throws CryptoException {
        byte[] message = Base64Codec.decode(msg);

        return parseHandshake(message);
    }

    public String encryptToString(byte[] message) {
        byte[] sendmsg = encrypt(message);
        return new String(Base64Codec.encode(sendmsg));
    }

    public byte[] decryptFromString(String msg) {
        byte[] message = Base64Codec.decode(msg);
        return decrypt(message);
    }

    /**
     * RSA-encrypts pkeydata with the public key read from certdata and returns regtoken followed
     * by that ciphertext, without touching instance state.
     */
    public byte[] encryptAppend(byte[] regtoken, byte[] pkeydata, byte[] certdata) throws CryptoException {
        DerReader pb = new DerReader(certdata);
        CipherKey2 publickey = pb.readPublicKey();
        RsaCipher rsaenc = new RsaCipher();

        pkeydata = rsaenc.encrypt(publickey, pkeydata);
        byte[] retval = new byte[regtoken.length + pkeydata.length];

        System.arraycopy(regtoken, 0, retval, 0, regtoken.length);
        System.arraycopy(pkeydata, 0, retval, regtoken.length, pkeydata.length);

        return retval;
    }
}
