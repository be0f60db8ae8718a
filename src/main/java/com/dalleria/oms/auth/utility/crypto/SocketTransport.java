/*
 * Exchanges length-prefixed frames with a remote peer over a TCP socket. A constructor opens the
 * connection, and the four-argument form tries a second host when the first cannot be reached.
 * send writes a frame and receiveFrame reads one back, saving the frame's type byte in headerType,
 * while sendRaw, receive and receiveFully move unframed bytes over the same streams. close
 * releases the streams and the socket; the other methods rely on the streams a successful
 * constructor creates, because a failed connect throws instead.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.oms.auth.process.AuthKeyNames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketTransport {
    /**
     * Read timeout in milliseconds (300000 ms is five minutes), applied only by the four-argument
     * constructor.
     */
    public static final int TIMEOUT = 300000;
    /**
     * Type byte of the most recent frame read by receiveFrame, overwritten on every call.
     */
    protected byte headerType;
    protected Socket socket = null;
    protected DataOutputStream output = null;
    protected DataInputStream input = null;
    /**
     * True only when the first host in the four-argument constructor connected; it stays false
     * after a fallback connection and in the two-argument constructor.
     */
    private boolean connected = false;

    /**
     * Connects straight to one host and port, turning any lookup or connect failure into
     * AuthException2. No read timeout is set, so reads on this connection can block indefinitely.
     */
    public SocketTransport(String host, int port) throws AuthException2 {
        try {
            InetAddress address = InetAddress.getByName(host);
            this.socket = new Socket(address, port);
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());
        } catch (IOException unused) {
            throw new AuthException2(decode(""));
        }
    }

    public SocketTransport(String host, int port, String fallbackHost, int fallbackPort) throws AuthException2 {
        try {
            InetAddress address = InetAddress.getByName(host);
            this.socket = new Socket(address, port);
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());
            // Set last, so it becomes true only when the socket and both streams were all created.
            this.connected = true;
        } catch (IOException unused) {
            // the fallback host is tried below
        }
        Logger.log("", AuthKeyNames.decode("") + this.connected);
        if (!this.connected) {
            try {
                InetAddress fallbackAddress = InetAddress.getByName(fallbackHost);
                Logger.log("", decode(""));
                Logger.log("", AuthKeyNames.decode("") + fallbackAddress + decode("") + fallbackPort);
                this.socket = new Socket(fallbackAddress, fallbackPort);
                Logger.log("", AuthKeyNames.decode(""));
                this.output = new DataOutputStream(this.socket.getOutputStream());
                this.input = new DataInputStream(this.socket.getInputStream());
            } catch (IOException unused) {
                throw new AuthException2(decode(""));
            }
        }
        try {
            // Applies to whichever socket ended up open; a failure here is only printed, and
            // construction still completes.
            this.socket.setSoTimeout(TIMEOUT);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void send(byte[] data, byte frameType) throws AuthException2 {
        try {
            // Frame layout is one type byte, a two-byte big-endian length, then the data. For 300
            // bytes of data the header is frameType, 0x01, 0x2C and the frame is 303 bytes long;
            // the length field holds only 16 bits.
            byte[] frame = new byte[data.length + 3];
            frame[0] = frameType;
            frame[1] = (byte) ((data.length >> 8) & 255);
            frame[2] = (byte) (data.length & 255);
            System.arraycopy(data, 0, frame, 3, data.length);
            this.output.write(frame);
        } catch (IOException unused) {
            throw new AuthException2(AuthKeyNames.decode(""));
        }
    }

    /**
     * Writes the bytes exactly as given with no header, so they sit in the stream between any
     * framed messages.
     */
    public void sendRaw(byte[] data) throws IOException {
        this.output.write(data);
    }

    public byte[] receiveFrame() throws AuthException2 {
        try {
            byte[] header = new byte[3];
            // readFully blocks until all three header bytes arrive and throws EOFException, an
            // IOException, if the stream ends first.
            this.input.readFully(header);
            this.headerType = header[0];
            // Big-endian 16-bit length with each byte masked to 0..255; for example, header bytes
            // 0x01 and 0x2C give 1*256 + 44 = 300.
            int length = ((header[1] & 255) * 256) + (header[2] & 255);
            if (length >= 0 && length <= 65536) {
                if (length != 0) {
                    byte[] body = new byte[length];
                    this.input.readFully(body);
                    return body;
                }
                // A zero-length frame yields null rather than an empty array, so callers must
                // check for null; headerType has still been updated.
                return null;
            }
            throw new AuthException2(decode("") + length);
        } catch (IOException unused) {
            throw new AuthException2(AuthKeyNames.decode(""));
        }
    }

    public void receive(byte[] buffer) throws IOException {
        // Fills the whole buffer, or throws EOFException if the stream ends early.
        this.input.readFully(buffer);
    }

    public void receiveFully(byte[] buffer) {
        int read;
        try {
            int length = buffer.length;
            int offset = 0;
            // Loops because read may return fewer bytes than requested. At end of stream the loop
            // stops quietly, leaving the rest of the buffer untouched and giving the caller no
            // count of bytes read.
            while (length > 0 && (read = this.input.read(buffer, offset, length)) != -1) {
                length -= read;
                offset += read;
            }
        } catch (IOException e) {
            // passed on to the caller without being declared
            throw sneakyThrow(e);
        }
    }

    /**
     * Closes the input, then the output, then the socket. An IOException from an earlier close
     * skips the later ones and is wrapped in AuthException2 with the original message appended.
     */
    public void close() throws AuthException2 {
        try {
            DataInputStream dataInputStream = this.input;
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            DataOutputStream dataOutputStream = this.output;
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            Socket socket = this.socket;
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            throw new AuthException2(AuthKeyNames.decode("") + e.getMessage());
        }
    }

    /**
     * Uses the same backward alternating XOR as ImageHeaderColumns.decode, but with 'W' on the
     * last character and '_' on the one before it, repeating toward index 0; applying it twice
     * restores the input.
     */
    public static String decode(String encoded) {
        char[] charArray = encoded.toCharArray();
        for (int length = charArray.length - 1; length >= 0; length--) {
            charArray[length] = (char) (charArray[length] ^ 'W');
            if (length - 1 < 0) {
                break;
            }
            charArray[length - 1] = (char) (charArray[length - 1] ^ '_');
            length--;
        }
        return new String(charArray);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
