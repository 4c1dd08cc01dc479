/*
 * Turns a string into a text token with a keyed RC4 stream and reverses it, in a layout whose
 * first four characters carry a per-call salt. encodeString Base64-encodes the UTF-8 input and
 * passes it to cryptWithOffset. That method derives a cipher key from hex digests of the supplied
 * key and the salt, prefixes the text with a ten-digit field and a 16-character digest check, runs
 * the RC4 key schedule and keystream over it, and returns the salt followed by the Base64Codec
 * encoding. On decode the salt is read back from the input, and the output is accepted only if the
 * field and the check match.
 */
package com.zaltavik.analysis.utils.crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Rc4Cipher {
    private static final String EMPTY_KEY = "";
    private static final String EMPTY_ALGORITHM = "";

    private static String substringAt(String str, int start, int length) {
        return str.substring(start, start + length);
    }

    private static String cryptWithKey(String string, String operation, String key) {
        return cryptWithOffset(string, operation, key, 0);
    }

    private static String cryptWithOffset(String string, String operation,
                                          String key, int expiry) {
        // The key digest is split into two 16-character halves, and each half is digested again:
        // keya seeds the cipher key, and keyb feeds the integrity check.
        String ikey = digestHex(key);

        String keya = digestHex(substringAt(ikey, 0, 16));
        String keyb = digestHex(substringAt(ikey, 16, 16));
        String keyc;
        String cryptkey;

        keyc = substringAt(string, 0, 4);
        // On encode the salt is the last four characters of the digest of the current time in
        // milliseconds, so two encodings of the same input differ.
        keyc = digestOfLong(getCurrentTimeMillis());
        keyc = substringFrom(keyc, -4);

        // On decode the salt is instead the four-character prefix that the encoder emitted.
        if (operation.equals("DECODE")) {
            keyc = substringAt(string, 0, 4);
        }

        // The cipher key mixes keya with a digest of keya plus the salt, so it depends on both the
        // supplied key and the salt.
        cryptkey = keya + digestHex(keya + keyc);
        int keyLength = cryptkey.length();
        String text = base64DecodeString(substringFrom(string, 4));

        // The text is laid out as ten zero digits, then the first 16 digest characters of the
        // input plus keyb, then the input itself; decode checks the first two parts at offsets 0
        // and 10.
        if (!operation.equals("DECODE")) {
            text = lastTenDigits("", 0L)
                    + substringAt(digestHex(string + keyb), 0, 16) + string;
        }

        int strLength = text.length();
        String resultStr = "";
        StringBuffer resultBuffer = new StringBuffer();

        int[] box = new int[256];
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }

        int[] rndkey = new int[256];
        for (int i = 0; i <= 255; i++) {
            // The key's character codes repeat cyclically to fill all 256 slots.
            rndkey[i] = cryptkey.charAt(i % keyLength);
        }

        // key scheduling: permute the box with the derived key
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + box[i] + rndkey[i]) % 256;
            int tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
        }

        // keystream generation, xor-ed over the text
        for (int a = 0, j = 0, i = 0; i < strLength; i++) {
            a = (a + 1) % 256;
            j = (j + box[a]) % 256;
            int tmp = box[a];
            box[a] = box[j];
            box[j] = tmp;
            int k = box[((box[a] + box[j]) % 256)];
            resultBuffer.append((char) (text.charAt(i) ^ k));
        }

        // The payload starts at 26, which is 10 + 16; an invalid token returns an empty string.
        if (operation.equals("DECODE")) {
            resultStr = resultBuffer.toString();
            if (Integer.parseInt(substringAt(resultStr, 0, 10)) == 0
                    && substringAt(resultStr, 10, 16).equals(
                    substringAt(digestHex(substringFrom(resultStr, 26) + keyb), 0, 16))) {
                return substringFrom(resultStr, 26);
            } else {
                return "";
            }
        } else {
            return keyc + base64EncodeString(resultBuffer.toString());
        }
    }

    /**
     * A positive start skips that many characters, while a negative one counts from the end, so -4
     * keeps the last four; a start of 0 yields an empty string.
     */
    private static String substringFrom(String str, int start) {
        if (start > 0) {
            return str.substring(start);
        } else {
            return str.substring(str.length() + start);
        }
    }

    /**
     * Returns null if any step throws, after printing the stack trace.
     */
    public static String encodeString(String str, String key) {
        String encryption = null;
        try {
            String encoded = Base64.encodeToString(str.getBytes("utf-8"), Base64.DEFAULT);
            encryption = cryptWithKey(encoded, "ENCODE", key + "");
            return encryption;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }


        return encryption;
    }

    private static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Left-pads the number with zeros and keeps the last ten characters, so 42 gives 0000000042.
     */
    private static String lastTenDigits(String format, long number) {
        String r = "0000000000" + number;
        return r.substring(r.length() - 10);
    }

    /**
     * Writes two lowercase hex digits per byte: 256 is added to negative values, so -1 becomes ff,
     * and values below 16 get a leading zero, so 10 gives 0a.
     */
    private static String bytesToHex(byte bytes[]) {
        StringBuffer md5str = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    /**
     * The string's bytes come from the platform default charset; returns null on failure.
     */
    private static String base64EncodeString(String str) {
        try {
            return new String(Base64Codec.encodeBase64(str.getBytes()));
        } catch (Throwable e) {
        }
        return null;
    }

    public static String encodeWithEmptyKey(String str) {
        return encodeString(str, EMPTY_KEY);
    }

    private static String digestOfLong(long val) {
        return digestHex(String.valueOf(val));
    }

    private static String base64DecodeString(String str) {
        try {
            return new String(Base64Codec.decodeBase64(str));
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Hex-encodes the digest of the string's default-charset bytes, or returns null when the named
     * algorithm is unavailable.
     */
    private static String digestHex(String buf) {
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance(EMPTY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        byte[] result = instance.digest(buf.getBytes());
        return bytesToHex(result);
    }
}
