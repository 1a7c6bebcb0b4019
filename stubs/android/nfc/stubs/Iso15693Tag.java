// Stand-in for an ISO 15693 (NfcV) tag, a device that can't be had here. It is the INfcTag service
// behind a real android.nfc.Tag, so Android's own NfcV code reaches it, and it does the tag's work
// on its own memory: 64 blocks of 4 bytes, config registers, passwords 0 to 3 and an
// authentication password.
package nfc.stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcV;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

public class Iso15693Tag implements InvocationHandler {
    /** Technology names, each at its code in android.nfc.tech.TagTechnology. */
    private static final List<String> TECHNOLOGIES = Arrays.asList(null, "NfcA", "NfcB", "IsoDep",
            "NfcF", "NfcV", "Ndef", "NdefFormatable", "MifareClassic", "MifareUltralight", "NfcBarcode");
    private static final byte DSF_ID = 0x01;
    private static final byte RESPONSE_FLAGS = 0x00;
    private static final int MAX_TRANSCEIVE_LENGTH = 253;
    private static final int BLOCKS = 64;
    private static final int BLOCK_SIZE = 4;
    // ISO 15693 error codes
    private static final byte NOT_SUPPORTED = 0x01;
    private static final byte NOT_RECOGNIZED = 0x02;
    private static final byte WRONG_PASSWORD = 0x0F;
    private static final byte NOT_AVAILABLE = 0x10;

    /** The UID least significant byte first, as Tag.getId() gives it and the frames carry it. */
    private final byte[] uid;
    private final byte[] memory = new byte[BLOCKS * BLOCK_SIZE];
    private final byte[] config = new byte[256];
    private final byte[][] passwords = new byte[4][8];
    private final byte[] authPassword = new byte[4];

    private Iso15693Tag(byte[] uid) {
        this.uid = uid;
    }

    /**
     * A tag with the UID as a label prints it (16 hex digits, most significant byte first) and the
     * technologies named, NfcV when none is.
     */
    public static Tag create(String uidHex, String... technologies) {
        byte[] uid = new byte[8];
        for (int i = 0; i < 8; i++) {
            uid[7 - i] = (byte) Integer.parseInt(uidHex.substring(2 * i, 2 * i + 2), 16);
        }
        if (technologies.length == 0) {
            technologies = new String[]{"NfcV"};
        }
        int[] codes = new int[technologies.length];
        Bundle[] extras = new Bundle[technologies.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = TECHNOLOGIES.indexOf(technologies[i]);
            if (codes[i] <= 0) {
                throw new IllegalArgumentException("unknown technology " + technologies[i]);
            }
            // Every technology, NfcA too, gets only NfcV's DSFID and response flags, while a real
            // tag's extras hold each technology's own values.
            extras[i] = new Bundle();
            extras[i].putByte(NfcV.EXTRA_DSFID, DSF_ID);
            extras[i].putByte(NfcV.EXTRA_RESP_FLAGS, RESPONSE_FLAGS);
        }
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, new Iso15693Tag(uid));
        return new Tag(uid, codes, extras, 1, 1, service);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "isTagUpToDate":
                return true;
            case "connect":
                return 0; // ErrorCodes.SUCCESS
            case "getMaxTransceiveLength":
                return MAX_TRANSCEIVE_LENGTH;
            case "transceive":
                byte[] reply = answer((byte[]) args[1]);
                return reply == null
                        ? new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
                        : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply);
            default:
                // Any other INfcTag method throws here, where Android's NFC service answers it.
                throw new UnsupportedOperationException(method.getName());
        }
    }

    /** The reply to a request frame; null, as from a lost tag, when the frame isn't addressed to this tag. */
    private byte[] answer(byte[] frame) {
        if (frame.length < 2) {
            return null;
        }
        // The flags byte, frame[0], is never read. Every request must carry this tag's UID, while
        // a real ISO 15693 tag also answers requests sent without one.
        int command = frame[1] & 0xFF;
        // Custom commands (0xA0 and above) carry a manufacturer byte before the UID.
        int at = command >= 0xA0 ? 3 : 2;
        if (frame.length < at + 8 || !Arrays.equals(Arrays.copyOfRange(frame, at, at + 8), uid)) {
            return null;
        }
        int manufacturer = command >= 0xA0 ? frame[2] & 0xFF : 0;
        byte[] p = Arrays.copyOfRange(frame, at + 8, frame.length);
        switch (command << 8 | manufacturer) {
            case 0x2000:
            case 0xB01D:
                return p.length == 1 ? readBlocks(p[0] & 0xFF, 1) : error(NOT_RECOGNIZED);
            case 0x2100:
            case 0xB11D:
                return p.length == 1 + BLOCK_SIZE ? writeBlocks(p[0] & 0xFF, 1, p, 1) : error(NOT_RECOGNIZED);
            case 0x2300:
                return p.length == 2 ? readBlocks(p[0] & 0xFF, (p[1] & 0xFF) + 1) : error(NOT_RECOGNIZED);
            case 0x2400:
                int count = p.length < 2 ? 0 : (p[1] & 0xFF) + 1;
                return p.length == 2 + count * BLOCK_SIZE
                        ? writeBlocks(p[0] & 0xFF, count, p, 2) : error(NOT_RECOGNIZED);
            case 0xA002:
                return p.length == 1 ? new byte[]{0x00, config[p[0] & 0xFF]} : error(NOT_RECOGNIZED);
            case 0xA102:
                if (p.length != 2) {
                    return error(NOT_RECOGNIZED);
                }
                config[p[0] & 0xFF] = p[1];
                return new byte[]{0x00};
            case 0xB102:
            case 0xB302:
                int number = p.length < 1 ? -1 : p[0] & 0xFF;
                if (number >= passwords.length) {
                    return error(NOT_AVAILABLE);
                }
                if (p.length != 1 + 8) {
                    return error(NOT_RECOGNIZED);
                }
                byte[] password = Arrays.copyOfRange(p, 1, p.length);
                if (command == 0xB1) {
                    passwords[number] = password;
                    return new byte[]{0x00};
                }
                return Arrays.equals(password, passwords[number]) ? new byte[]{0x00} : error(WRONG_PASSWORD);
            case 0xC61D:
                return Arrays.equals(p, authPassword) ? new byte[]{0x00} : error(WRONG_PASSWORD);
            default:
                return error(NOT_SUPPORTED);
        }
    }

    /** Blocks first, first + 1, … count of them: 0x00 and their bytes. */
    private byte[] readBlocks(int first, int count) {
        if (first + count > BLOCKS) {
            return error(NOT_AVAILABLE);
        }
        byte[] reply = new byte[1 + count * BLOCK_SIZE];
        System.arraycopy(memory, first * BLOCK_SIZE, reply, 1, count * BLOCK_SIZE);
        return reply;
    }

    /** Writes count blocks from first with the bytes of p from offset on. */
    private byte[] writeBlocks(int first, int count, byte[] p, int offset) {
        if (first + count > BLOCKS) {
            return error(NOT_AVAILABLE);
        }
        // Writes, like reads, never check a password or a lock, while a real tag can refuse blocks
        // that are locked or protected.
        System.arraycopy(p, offset, memory, first * BLOCK_SIZE, count * BLOCK_SIZE);
        return new byte[]{0x00};
    }

    private static byte[] error(byte code) {
        return new byte[]{0x01, code};
    }
}
