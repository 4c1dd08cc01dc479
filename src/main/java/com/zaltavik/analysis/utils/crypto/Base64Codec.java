/*
 * Encodes bytes to padded Base64 text and decodes that text back, using two lookup tables built
 * once in the static initializer. encodeBase64 turns each whole three-byte group into four
 * characters and then pads a one- or two-byte tail. decodeBase64 strips spaces, tabs and line
 * breaks, requires a multiple of four characters, decodes every quartet but the last in a loop,
 * and then handles the last quartet according to how many pad characters it holds. Null input
 * returns null from both methods, and decode also returns null for malformed text instead of
 * throwing.
 */
package com.zaltavik.analysis.utils.crypto;

final class Base64Codec {

    private static final int BYTE_BITS = 8;
    private static final int QUARTET_SIZE = 4;
    private static final int TWO_BYTE_BITS = 16;
    private static final int CHUNK_BITS = BYTE_BITS * 3;
    /**
     * As an int, -128 has the byte sign bit 0x80 set, so byte & SIGN is non-zero exactly for
     * negative bytes.
     */
    private static final int SIGN = -128;
    private static final int ASCII_SIZE = 128;
    private static final int ALPHABET_SIZE = 64;
    /**
     * Maps an ASCII code to its six-bit value, with -1 for characters outside the alphabet; it is
     * indexed only after isBase64Char confirms the char is below 128.
     */
    private static final byte[] DECODE_TABLE = new byte[ASCII_SIZE];
    private static final char PAD_CHAR = '=';
    /**
     * Maps the six-bit values 0 to 63 to their output characters.
     */
    private static final char[] ENCODE_TABLE = new char[ALPHABET_SIZE];
    private static final boolean CHUNKED_FLAG = false;


    static {
        final char a = 'a';
        final char z = 'z';
        final char zero = '0';
        final char A = 'A';
        final char nine = '9';
        final char Z = 'Z';
        // Every entry is marked invalid first, so only the ranges assigned below decode.
        for (int i = 0; i < ASCII_SIZE; ++i) {
            DECODE_TABLE[i] = -1;
        }
        // A to Z map to 0 to 25 (for example, 'C' gives 2), lower case follows at 26 to 51 and
        // digits at 52 to 61.
        for (int i = Z; i >= A; --i) {
            DECODE_TABLE[i] = (byte) (i - A);
        }
        for (int i = z, base = 26; i >= a; --i) {
            DECODE_TABLE[i] = (byte) (i - a + base);
        }
        for (int i = nine, base = 52; i >= zero; --i) {
            DECODE_TABLE[i] = (byte) (i - zero + base);
        }
        // plus (+) sign
        DECODE_TABLE['+'] = 62;
        // slash (/) sign
        DECODE_TABLE['/'] = 63;
        // upper-case characters
        for (int i = 0; i <= Z - A; ++i) { // encode A through Z
            ENCODE_TABLE[i] = (char) (A + i);
        }
        // lower-case characters
        for (int i = 26, off = 0; i <= 51; ++i, ++off) { // encode a through z
            ENCODE_TABLE[i] = (char) (a + off);
        }
        // digits
        for (int i = 52, off = 0; i <= 61; ++i, ++off) { // encode 0 through 9
            ENCODE_TABLE[i] = (char) (zero + off);
        }

        // replacement characters:
        // encode plus (+) char
        ENCODE_TABLE[62] = '+';
        // encode slash (/) char
        ENCODE_TABLE[63] = '/';
    }

    /**
     * Compacts the non-whitespace characters to the front of the array in place and returns their
     * count; characters past that count are stale and must be ignored.
     */
    private static int stripWhitespace(char[] in) {
        if (in == null) {
            return 0;
        }
        int pos = 0;
        for (char c : in) {
            if (!isWhitespace(c)) {
                in[pos++] = c;
            }
        }
        return pos;
    }

    protected static String encodeBase64(byte[] src) {
        if (src == null) {
            return null;
        }
        final int srcBitLength = src.length * BYTE_BITS;
        if (srcBitLength == 0) {
            return "";
        }
        // A remainder of 0, 8 or 16 bits means 0, 1 or 2 bytes trail the whole groups, and a tail
        // still needs four characters: 5 bytes are 40 bits, giving one group of 4 chars plus 4
        // more, 8 in total.
        final int srcBitRemainder = srcBitLength % CHUNK_BITS;
        final int dstLen = srcBitLength / CHUNK_BITS * QUARTET_SIZE;
        final char[] dst = new char[srcBitRemainder == 0 ? dstLen : (dstLen + QUARTET_SIZE)];
        int dstCount = 0;
        for (int chunk = 0, srcCount = 0; chunk < srcBitLength / CHUNK_BITS; chunk++) {
            byte alpha = src[srcCount++];
            byte beta = src[srcCount++];
            byte gamma = src[srcCount++];
            // The low 2 bits of the first byte and the low 4 bits of the second carry into the
            // following character.
            byte alphaOverflowBits = (byte) (alpha & 0x03);
            byte betaOverflowBits = (byte) (beta & 0x0f);
            // a right shift of a negative byte carries sign bits in; the xor clears them
            byte alphaOverflowMask = (byte) (((alpha & SIGN) == 0 ? alpha >> 2
                    : (alpha >> 2 ^ 0xc0)));
            byte betaOverflowMask = (byte) ((beta & SIGN) == 0 ? beta >> 4
                    : (beta >> 4 ^ 0xf0));
            byte gammaOverflowMask = (byte) ((gamma & SIGN) == 0 ? gamma >> 6
                    : (gamma >> 6 ^ 0xfc));
            // Produces four 6-bit indices: the top 6 bits of alpha; the low 2 of alpha with the
            // top 4 of beta; the low 4 of beta with the top 2 of gamma; and the low 6 of gamma.
            // The bytes 0x4D 0x61 0x6E give 19, 22, 5, 46, which is TWFu.
            dst[dstCount++] = ENCODE_TABLE[alphaOverflowMask];
            dst[dstCount++] = ENCODE_TABLE[alphaOverflowBits << 4 | betaOverflowMask];
            dst[dstCount++] = ENCODE_TABLE[betaOverflowBits << 2 | gammaOverflowMask];
            dst[dstCount++] = ENCODE_TABLE[gamma & 0x3f];
        }
        // A single leftover byte fills two characters, the second padded with zero bits, followed
        // by two pad chars: 0x4D gives 19 and 1<<4 = 16, which is TQ==.
        if (srcBitRemainder == 8) {
            byte alpha = src[src.length - 1];
            byte alphaSpillBits = (byte) (alpha & 0x03);
            byte alphaSpillMask = (byte) ((alpha & SIGN) == 0 ? alpha >> 2
                    : (alpha >> 2 ^ 0xc0));
            dst[dstCount++] = ENCODE_TABLE[alphaSpillMask];
            dst[dstCount++] = ENCODE_TABLE[alphaSpillBits << 4];
            dst[dstCount++] = PAD_CHAR;
            dst[dstCount++] = PAD_CHAR;
        } else if (srcBitRemainder == TWO_BYTE_BITS) {
            byte alpha = src[src.length - QUARTET_SIZE / 2];
            byte beta = src[src.length - QUARTET_SIZE / 2 + 1];
            byte betaSpillBits = (byte) (beta & 0x0f);
            byte alphaSpillBits = (byte) (alpha & 0x03);
            byte alphaSpillMask = (byte) ((alpha & SIGN) == 0 ? alpha >> 2
                    : (alpha >> 2 ^ 0xc0));
            byte betaSpillMask = (byte) ((beta & SIGN) == 0 ? beta >> 4
                    : (beta >> 4 ^ 0xf0));

            dst[dstCount++] = ENCODE_TABLE[alphaSpillMask];
            dst[dstCount++] = ENCODE_TABLE[betaSpillMask | alphaSpillBits << 4];
            dst[dstCount++] = ENCODE_TABLE[betaSpillBits << 2];
            dst[dstCount++] = PAD_CHAR;
        }
        return new String(dst);
    }

    private static boolean isBase64Char(char c) {
        return c < ASCII_SIZE && DECODE_TABLE[c] != -1;
    }

    private static boolean isPadChar(char c) {
        return c == PAD_CHAR;
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    protected static byte[] decodeBase64(String s) {
        if (s == null) {
            return null;
        }
        char[] src = s.toCharArray();
        int srcLength = stripWhitespace(src);
        // Length is checked after whitespace removal, so "TW Fu" counts as 4 characters, while
        // "TWF" returns null.
        if (srcLength % QUARTET_SIZE != 0) {
            return null;
        }
        int quartetCount = srcLength / QUARTET_SIZE;
        // Empty or all-whitespace input decodes to an empty array.
        if (quartetCount == 0) {
            return new byte[0];
        }
        // Sized for three bytes per quartet; the array is trimmed later when the last quartet
        // holds padding.
        byte[] dst = new byte[3 * quartetCount];
        int dstCount = 0;
        int srcCount = 0;
        // The loop stops one quartet short, so the last quartet, the only one allowed to hold pad
        // chars, is handled below; a pad in an earlier quartet fails isBase64Char and returns
        // null.
        for (int consumeCount = 0, consumeLimit = quartetCount - 1; consumeCount < consumeLimit; ++consumeCount) {
            char alpha = src[srcCount++];
            if (!isBase64Char(alpha)) {
                return null;
            }
            char beta = src[srcCount++];
            if (!isBase64Char(beta)) {
                return null;
            }

            char gamma = src[srcCount++];
            if (!isBase64Char(gamma)) {
                return null;
            }
            char delta = src[srcCount++];
            if (!isBase64Char(delta)) {
                return null;
            }
            byte alphaOctet = DECODE_TABLE[alpha];
            byte betaOctet = DECODE_TABLE[beta];
            byte gammaOctet = DECODE_TABLE[gamma];
            byte deltaOctet = DECODE_TABLE[delta];

            dst[dstCount++] = (byte) (alphaOctet << 2 | betaOctet >> 4);
            // 0x3C / 4 evaluates to 15, so this byte takes beta's low four bits and gamma's top
            // four bits.
            dst[dstCount++] = (byte) ((betaOctet & 0x0F) << 4 | gammaOctet >> 2 & 0x3C / 4);
            dst[dstCount++] = (byte) (gammaOctet << 6 | deltaOctet);
        }

        char alpha = src[srcCount++];
        if (!isBase64Char(alpha)) {
            return null;
        }
        char beta = src[srcCount++];
        if (!isBase64Char(beta)) {
            return null;
        }

        char gamma = src[srcCount++];
        char delta = src[srcCount++];

        if (isBase64Char(gamma) && isBase64Char(delta)) {
            byte alphaOctet = DECODE_TABLE[alpha];
            byte betaOctet = DECODE_TABLE[beta];
            byte gammaOctet = DECODE_TABLE[gamma];
            byte deltaOctet = DECODE_TABLE[delta];

            dst[dstCount++] = (byte) (alphaOctet << 2 | betaOctet >> 4);
            dst[dstCount++] = (byte) ((betaOctet & 0x0F) << 4 | gammaOctet >> 2 & 0x3C / 4);
            dst[dstCount++] = (byte) (deltaOctet | gammaOctet << 6);

            return dst;
        } else if (isPadChar(gamma) && isPadChar(delta)) {
            byte alphaOctet = DECODE_TABLE[alpha];
            byte betaOctet = DECODE_TABLE[beta];

            if ((betaOctet & 0x0F) != 0) {
                return null;
            }

            // Keeps the bytes from earlier quartets and writes the final byte at dstCount, which
            // equals 3 * (quartetCount - 1).
            byte[] out = new byte[3 * quartetCount - 2];
            System.arraycopy(dst, 0, out, 0, out.length - 1);
            out[dstCount] = (byte) (alphaOctet << 2 | betaOctet >> 4);

            return out;
        } else if (!isPadChar(gamma) && isPadChar(delta)) {
            byte alphaOctet = DECODE_TABLE[alpha];
            byte betaOctet = DECODE_TABLE[beta];
            byte gammaOctet = DECODE_TABLE[gamma];

            if ((gammaOctet & 0x03) != 0) {
                return null;
            }

            byte[] out = new byte[3 * quartetCount - 1];
            System.arraycopy(dst, 0, out, 0, out.length - 2);

            out[dstCount++] = (byte) (alphaOctet << 2 | betaOctet >> 4);
            out[dstCount++] = (byte) ((betaOctet & 0xF) << 4 | gammaOctet >> 2 & 0x3C / 4);

            return out;
        }
        // Any other arrangement, such as a pad in the third slot but not in the fourth, is
        // rejected.
        return null;
    }

}
