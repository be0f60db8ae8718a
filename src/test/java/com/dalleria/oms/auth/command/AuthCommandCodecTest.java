/*
 * Round-trip and refusal tests for the authenticator command codecs: the register and sign
 * commands, their two responses, and the user name and key handle entry. Each test fills the
 * fields, serializes, parses the bytes back and compares the fields. It then damages the encoding,
 * by cutting bytes off the end or changing one tag byte, and expects parse to throw TlvException.
 * Tags take two bytes with the low byte first, so a foreign tag is made by overwriting one byte at
 * a computed offset.
 */
package com.dalleria.oms.auth.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.tlv.AuthMessage;
import com.priretec.fido.v.u.DataBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AuthCommandCodecTest {

    /**
     * Uses the default charset. Every string here is ASCII, so the bytes are the plain characters.
     */
    private static byte[] b(String s) {
        return s.getBytes();
    }

    /**
     * Lets a throwing parse method, such as RegisterCmd::parse, be passed to assertRefused.
     */
    interface Parser {
        void parse(byte[] data) throws Exception;
    }

    /**
     * Only TlvException counts as a refusal. A parse that succeeds, or that fails with any other
     * exception such as an index error on cut input, fails the test.
     */
    private static void assertRefused(Parser parser, byte[] data) {
        try {
            parser.parse(data);
            fail("accepted " + Arrays.toString(data));
        } catch (TlvException expected) {
            // refused
        } catch (Exception other) {
            fail("refused with " + other);
        }
    }

    private static RegisterCmd registerCmd() {
        RegisterCmd cmd = new RegisterCmd();
        cmd.setType((byte) 2);
        cmd.setExtra(b("https://app.example/facets"));
        cmd.setPayload(new byte[32]);
        cmd.setHandle(b("alice"));
        // The codec accepts 15880 as an attestation type. The refusal test shows that 1 is
        // rejected when serializing.
        cmd.setKind((short) 15880);
        cmd.setNonce(b("kh-access-token"));
        cmd.setTrailer(b("uv-token"));
        return cmd;
    }

    @Test
    public void registerCmdRoundTrip() {
        byte[] encoded = registerCmd().serialize();
        RegisterCmd parsed = RegisterCmd.parse(encoded);
        assertEquals(Byte.valueOf((byte) 2), parsed.getType());
        assertArrayEquals(b("https://app.example/facets"), parsed.getExtra());
        assertArrayEquals(new byte[32], parsed.getPayload());
        assertArrayEquals(b("alice"), parsed.getHandle());
        assertEquals(Short.valueOf((short) 15880), parsed.getKind());
        assertArrayEquals(b("kh-access-token"), parsed.getNonce());
        assertArrayEquals(b("uv-token"), parsed.getTrailer());
        // Serializing the parsed command gives the same bytes, so no field was lost or reordered.
        assertArrayEquals(encoded, parsed.serialize());
    }

    @Test
    public void registerCmdRefusesTruncatedForeignTagAndBadKind() {
        byte[] encoded = registerCmd().serialize();
        // Cutting one byte leaves the last value shorter than its length field says.
        assertRefused(RegisterCmd::parse, Arrays.copyOf(encoded, encoded.length - 1));
        byte[] foreign = encoded.clone();
        foreign[0] = 0x03; // 0x3403: a sign command
        assertRefused(RegisterCmd::parse, foreign);
        RegisterCmd cmd = registerCmd();
        // The attestation type is checked on serialize as well, not only on parse.
        cmd.setKind((short) 1);
        try {
            cmd.serialize();
            fail("serialized an unknown attestation type");
        } catch (TlvException expected) {
            // refused
        }
    }

    private static SignCommand signCommand() {
        SignCommand cmd = new SignCommand();
        cmd.setFlags((byte) 1);
        cmd.setPrefix(b("app-id"));
        cmd.setAuthData(new byte[32]);
        cmd.setExtraInfo(b("pay 10 EUR"));
        cmd.setSignData(b("kh-access-token"));
        cmd.setExtraData(b("uv-token"));
        cmd.setSignatures(new byte[][]{b("key-handle-1"), b("key-handle-2")});
        return cmd;
    }

    @Test
    public void signCommandRoundTrip() {
        byte[] encoded = signCommand().serialize();
        SignCommand parsed = SignCommand.parse(encoded);
        assertEquals(Byte.valueOf((byte) 1), parsed.getFlags());
        assertArrayEquals(b("app-id"), parsed.getPrefix());
        assertArrayEquals(new byte[32], parsed.getAuthData());
        assertArrayEquals(b("pay 10 EUR"), parsed.getExtraInfo());
        assertArrayEquals(b("kh-access-token"), parsed.getSignData());
        assertArrayEquals(b("uv-token"), parsed.getExtraData());
        assertEquals(2, parsed.getSignatures().length);
        assertArrayEquals(b("key-handle-2"), parsed.getSignatures()[1]);
    }

    @Test
    public void signCommandRefusesTruncatedAndForeignTag() {
        byte[] encoded = signCommand().serialize();
        assertRefused(SignCommand::parse, Arrays.copyOf(encoded, encoded.length - 3));
        byte[] foreign = encoded.clone();
        // the last key handle's tag 0x2801 becomes 0x2809
        int lastTag = encoded.length - 4 - b("key-handle-2").length;
        foreign[lastTag] = 0x09;
        assertRefused(SignCommand::parse, foreign);
    }

    private static AuthMessage registration() {
        AuthMessage msg = new AuthMessage();
        msg.setAppId(b("ABCD#0001"));
        msg.setVersion((short) 1);
        msg.setStatusByte((byte) 1);
        msg.setFlags((short) 0x101);
        msg.setTypeCode((short) 2);
        msg.setPublicKey(new byte[32]);
        msg.setChallenge(b("key-id"));
        msg.setCounter(0);
        msg.setTimestamp(3);
        msg.setAppData(b("public-key"));
        msg.setHasChunks(false);
        msg.setPayload(b("signature"));
        return msg;
    }

    @Test
    public void registerCmdRespRoundTrip() {
        RegisterCmdResp resp = new RegisterCmdResp();
        resp.setStatus((short) 0);
        resp.setKey(registration());
        resp.setExtraData(b("sealed key handle"));
        // The response nests a whole registration message under its key. The registration's app
        // id, challenge, app data and payload must survive the round trip.
        byte[] encoded = resp.serialize();
        RegisterCmdResp parsed = RegisterCmdResp.parse(encoded);
        assertEquals(Short.valueOf((short) 0), parsed.getStatus());
        assertArrayEquals(b("sealed key handle"), parsed.getExtraData());
        assertArrayEquals(b("ABCD#0001"), parsed.getKey().getAppId());
        assertArrayEquals(b("key-id"), parsed.getKey().getChallenge());
        assertArrayEquals(b("public-key"), parsed.getKey().getAppData());
        assertArrayEquals(b("signature"), parsed.getKey().getPayload());

        // An error response that holds only a status still encodes and parses, here with status 7.
        RegisterCmdResp error = new RegisterCmdResp();
        error.setStatus((short) 7);
        assertEquals(Short.valueOf((short) 7), RegisterCmdResp.parse(error.serialize()).getStatus());
    }

    @Test
    public void registerCmdRespRefusesTruncatedAndForeignTag() {
        RegisterCmdResp resp = new RegisterCmdResp();
        resp.setStatus((short) 0);
        resp.setKey(registration());
        byte[] encoded = resp.serialize();
        assertRefused(RegisterCmdResp::parse, Arrays.copyOf(encoded, encoded.length - 1));
        byte[] foreign = encoded.clone();
        // Offset 10 is the low byte of the nested tag. The outer tag and length take 4 bytes, and
        // the status tag, length and 2-byte value take 6.
        foreign[10] = 0x10; // the 0x280F assertion tag becomes 0x2810
        assertRefused(RegisterCmdResp::parse, foreign);
    }

    private static DataBlock assertion() {
        DataBlock block = new DataBlock();
        block.setClientId(b("ABCD#0001"));
        block.setOpCode((short) 1);
        block.setVersion((byte) 2);
        block.setResultCode((short) 2);
        block.setKeyHandle(new byte[20]);
        block.setAppId(new byte[32]);
        block.setExtraData(new byte[32]);
        block.setDeviceInfo(b("key-id"));
        block.setCounter(4);
        block.setSignature(b("signature"));
        return block;
    }

    @Test
    public void signCmdResponseRoundTrip() {
        SignCmdResponse resp = new SignCmdResponse();
        resp.setStatus((short) 0);
        resp.setPayload(assertion());
        SignCmdResponse parsed = SignCmdResponse.parse(resp.toBytes());
        assertEquals(0, parsed.getStatus());
        assertArrayEquals(b("key-id"), parsed.getPayload().getDeviceInfo());
        assertArrayEquals(b("signature"), parsed.getPayload().getSignature());
        assertEquals(Integer.valueOf(4), parsed.getPayload().getCounter());

        // A response can carry user name and key handle entries instead of an assertion. After
        // parsing, the payload is null and the entries keep their order.
        SignCmdResponse choice = new SignCmdResponse();
        choice.setStatus((short) 0);
        choice.setEntries(new TlvEntry[]{new UserNameKeyHandle(b("alice"), b("kh-1")),
                new UserNameKeyHandle(b("bob"), b("kh-2"))});
        SignCmdResponse parsedChoice = SignCmdResponse.parse(choice.toBytes());
        assertNull(parsedChoice.getPayload());
        assertEquals(2, parsedChoice.getEntries().length);
        // getKeyHandle returns the first constructor argument and getAppData the second, as the
        // TlvEntry test also shows.
        assertArrayEquals(b("bob"), parsedChoice.getEntries()[1].getKeyHandle());
        assertArrayEquals(b("kh-2"), parsedChoice.getEntries()[1].getAppData());
    }

    @Test
    public void signCmdResponseDoesNotMatchAnAssertionWithoutVersion() {
        SignCmdResponse resp = new SignCmdResponse();
        resp.setStatus((short) 0);
        resp.setPayload(assertion());
        DataBlock unversioned = new DataBlock();
        unversioned.setClientId(b("ABCD#0001"));
        SignCmdResponse other = new SignCmdResponse();
        other.setStatus((short) 0);
        other.setPayload(unversioned);
        // An assertion that has a version does not match one built without it, even with the same
        // status and client id.
        assertFalse(resp.matches(other));
    }

    @Test
    public void signCmdResponseRefusesTruncatedAndForeignTag() {
        SignCmdResponse resp = new SignCmdResponse();
        resp.setStatus((short) 0);
        resp.setPayload(assertion());
        byte[] encoded = resp.toBytes();
        assertRefused(SignCmdResponse::parse, Arrays.copyOf(encoded, encoded.length - 1));
        byte[] foreign = encoded.clone();
        foreign[10] = 0x11; // neither an assertion (0x280F) nor a user name and key handle (0x3802)
        assertRefused(SignCmdResponse::parse, foreign);
    }

    @Test
    public void tlvEntryRoundTripAndRefusal() {
        byte[] encoded = new TlvEntry(b("alice"), b("kh-1")).serialize();
        TlvEntry parsed = TlvEntry.parse(encoded);
        assertArrayEquals(b("alice"), parsed.getKeyHandle());
        assertArrayEquals(b("kh-1"), parsed.getAppData());
        assertRefused(TlvEntry::parse, Arrays.copyOf(encoded, encoded.length - 1));
        byte[] foreign = encoded.clone();
        // Offset 4 skips the entry's own tag and length to reach the low byte of the user name
        // tag.
        foreign[4] = 0x07; // the user name tag 0x2806 becomes 0x2807
        assertRefused(TlvEntry::parse, foreign);
    }
}
