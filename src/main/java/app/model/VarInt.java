package app.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Variable integer encoder and decoder in VarInt (also known as VLQ, Variable Length Quantity) Base 128 format.
 */
public class VarInt {

    public static final byte[] PREFIX = { (byte) 0xac, 2 };

    /**
     * Encode long value in VarInt format Base 128
     * @param l value
     * @param byteOrder big or little endian
     * @return list of encoded bytes
     */
    public static ArrayList<Byte> encodeToList(long l, ByteOrder byteOrder) {
        // Each output byte carries 7 value bits, low group first. Example: 150 encodes as 0x96
        // 0x01 little endian and 0x81 0x16 big endian.
        ArrayList<Byte> v = new ArrayList<>();

        if (l == 0) {
            // special case - just zero byte
            v.add((byte) 0);
            return v;
        }

        while(l != 0)
        {
            long x = l & 0x7F;
            // Continuation flags depend on this shift reaching zero, which ends the loop.
            l >>>= 7;
            boolean endOfNumber = l == 0;
            // We can rely on natural rollover of bits for conversion
            byte b = (byte) x;
            // Little endian flags every byte but the last. Big endian prepends, so every byte but
            // the final (lowest) one is flagged. In both orders the unflagged byte is the last one
            // read.
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                if (!endOfNumber) {
                    // flag there is more bytes to come
                    b |= 0x80;
                }
                v.add(b);
            } else {
                // add to front of list
                if (v.size() != 0) {
                    // not the first byte, set flag
                    b |= 0x80;
                }
                v.add(0, b);
            }
        }

        return v;
    }

    /**
     * Encode long value in VarInt format Base 128
     * @param l value
     * @param byteOrder big or little endian
     * @return array encoded bytes
     */
    public static byte[] encodeToBytes(long l, ByteOrder byteOrder) {
        ArrayList<Byte> byteList = encodeToList(l, byteOrder);
        byte b[] = new byte[byteList.size()];
        for (int i=0; i < byteList.size(); i++) {
            b[i] = byteList.get(i);
        }
        return b;
    }

    /**
     * Decode next long from a buffer
     * @param buffer buffer to read from
     * @param byteOrder big or little endian
     * @return decoded value
     * @throws VarIntException if the buffer holds no complete number
     */
    public static long decode(ByteBuffer buffer, ByteOrder byteOrder) throws VarIntException {
        // Stops at the first byte with its top bit clear, in either byte order.
        ArrayList<Byte> b = readVarIntBytes(buffer);
        long l = 0;

        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            // After reversing, index 0 always holds the lowest 7 bits, so one shift loop serves
            // both orders.
            Collections.reverse(b);
        }

        // Example: 0x96 0x01 gives 0x16 | (1 << 7) = 150.
        for (int i = 0; i < b.size(); i++) {
            long shift = 7 * i;
            long x = (((long)b.get(i) & 0x7F) << shift);
            // cast to long before shift to prevent sign bit fill
            l |= x;
        }

        return l;
    }

    /**
     * Read bytes from buffer forming next complete VarInt number
     * There might be multiple encoded numbers in the buffer.
     * We only decode the next one.
     * @param buffer buffer to read from
     * @return decoded bytes
     * @throws VarIntException if the buffer is empty, ends early or the number is too long
     */
    public static ArrayList<Byte> readVarIntBytes(ByteBuffer buffer) throws VarIntException {
        // Advances the buffer position past every byte it reads, also when it throws.
        ArrayList<Byte> b = new ArrayList<Byte>();

        // An empty buffer fails here rather than returning an empty list.
        if (buffer.remaining() == 0) {
            throw new VarIntException("Missing data");
        }

        boolean endOfInt;
        do {
            if (!buffer.hasRemaining()) {
                // end of buffer but not end of number
                // we can't complete reading
                endOfInt = false;
                break;
            }

            byte thisByte = buffer.get();
            // A byte is non-negative exactly when its 0x80 continuation flag is clear.
            endOfInt = thisByte >= 0;

            b.add(thisByte);

            if (b.size() > 9) {
                // Long type is limited to 9 bytes
                throw new VarIntException("Var int too big for long typee");
            }
        } while (!endOfInt);

        if (!endOfInt) {
            throw new VarIntException("Expecting more input");
        }

        return b;
    }

    /**
     * Decode zig zag encoding
     * @param n zig zag encoded number
     * @return decoded integer
     *
     * This works for negative numbers as well.
     */
    public static int zigZagDecode(int n) {
        // Examples: 0 -> 0, 1 -> -1, 2 -> 1, 3 -> -2.
        return -(n & 1) ^ (n >>> 1);
    }
}
