/*
 * Holds the status and body text of an HTTP reply, plus a static string decoder that the HTTP
 * classes call for their log and error texts. On first use the decoder builds AES-style lookup
 * tables and a 44-word round-key schedule into the shared cipherState array. It then runs the
 * block rounds as a keystream that it XORs over the input characters. The keystream is seeded from
 * the class and method name of the frame at a stack depth that locateCallerIndex picks once during
 * setup. As a result, the same input decodes differently depending on where decode is called from.
 */
package com.dorbefen.locationmanager.http;

import java.net.HttpURLConnection;

public class HttpResponse {
    public int status;
    /**
     * Defaults to an empty string, so responseText stays non-null when data is null.
     */
    public String responseText = "";
    public HttpResponse(int status, byte[] data) {
        this.status = status;
        if (data != null) {
            // The bytes are decoded with the platform default charset.
            this.responseText = new String(data);
        }
    }
    /**
     * Only 200, 201 and 204 count as success; any other 2xx such as 202 returns false.
     */
    public Boolean isSuccessful() {
        return (status == HttpURLConnection.HTTP_OK) || (status == HttpURLConnection.HTTP_CREATED) || (status == HttpURLConnection.HTTP_NO_CONTENT);
    }

    /**
     * The slots hold, in order: the S-box, the four round tables, the 44 round-key words, the
     * four-word starting vector, and the stack depth used for seeding. The field is null until the
     * first decode.
     */
    private static Object[] cipherState;

    /**
     * Rotates value right by distance bits. Java takes a negative shift count mod 32, so value <<
     * -8 acts as value << 24.
     */
    private static final int rotateRight(int value, int distance) {
        int mixed = distance + value >> 24;
        return value >>> distance | value << -distance;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry, keeping byte positions. The
     * top byte's sign extension is pushed out by the shift left 24. The later loop is reached only
     * if the indexing throws.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallbackDone = 0;
        int result = sbox[14] << 16;
        int substituted = 0;
        while (substituted == 0) {
            substituted = 3;
            int low = word & 0xff;
            try {
                int lower = sbox[low] & 0xff
                        | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {
            }
        }
        while (fallbackDone == 0) {
            fallbackDone = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Exception e) {
            }
        }
        return result;
    }

    // Decodes obfuscated text; the keystream is seeded from the calling class and method names.
    final static String decode(String text) {
        // The tables are built on the first call and reused by every later one.
        if (cipherState == null) {
            initCipherState();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The hash covers the frame at the stored depth, so moving a decode call into a different
        // method or class changes callerHash and therefore the output.
        int callerHash = (stackTrace[((Integer) cipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherState[7]).intValue()].getMethodName()).hashCode();
        int[] iv = (int[]) cipherState[6];
        // Each state word is the caller hash XORed with a word of the stored vector, so the first
        // block differs for each calling method.
        int stream0 = callerHash ^ iv[0];
        int stream1 = callerHash ^ iv[1];
        int stream2 = callerHash ^ iv[2];
        int stream3 = callerHash ^ iv[3];
        int[] roundKeys = (int[]) cipherState[5];
        int[] te0 = (int[]) cipherState[1];
        int[] te1 = (int[]) cipherState[2];
        int[] te2 = (int[]) cipherState[3];
        int[] te3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];
        // decode works on a fresh char array. XOR with the keystream is its own inverse, so
        // decoding the result again from the same call site restores the input.
        char[] decodeBuf = text.toCharArray();
        // The body runs at most once; a failure to read the length ends it through continue.
        decodeLoop: for (int attempt = 0; attempt == 0; attempt = 1) {
            int endPtr;
            int dataPtr;
            try {
                endPtr = decodeBuf.length;
                dataPtr = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (dataPtr >= endPtr) {
                        break decodeLoop;
                    }
                    // A new keystream block is generated every 8 characters.
                    if (dataPtr % 8 == 0) {
                        // The previous block's output is encrypted again rather than a counter, so
                        // characters 8 to 15 use the encryption of the block used for 0 to 7. Each
                        // block starts by XORing in round keys 0 to 3.
                        int s0 = stream0 ^ roundKeys[0];
                        int s1 = stream1 ^ roundKeys[1];
                        int s2 = stream2 ^ roundKeys[2];
                        int s3 = roundKeys[3] ^ stream3;
                        int round;
                        // Each pass performs two full table rounds, so the passes at round 4, 12,
                        // 20 and 28 consume key words 4 to 35 and leave round at 36.
                        for (round = 4; round < 36; round += 4) {
                            int u0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            s0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff] ^ te3[u3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff] ^ te3[u0 >>> 24];
                            s1 = roundKeys[round + 1] ^ mixed;
                            s2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff] ^ te3[u1 >>> 24]
                                    ^ roundKeys[round + 2];
                            s3 = te0[u3 & 0xff] ^ te1[u0 >> 8 & 0xff] ^ te2[u1 >> 16 & 0xff] ^ te3[u2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // The ninth full round uses key words 36 to 39.
                        int u0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                                ^ roundKeys[round];
                        int u1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int u2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int u3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The last round substitutes through the S-box alone, without the mixing
                        // tables, and uses key words 40 to 43, the end of the 44-word schedule.
                        int lastRound = round + 4;
                        int w0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24;
                        stream0 = roundKeys[lastRound + 0] ^ w0;
                        int w1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24;
                        stream1 = roundKeys[lastRound + 1] ^ w1;
                        int w2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24;
                        stream2 = roundKeys[lastRound + 2] ^ w2;
                        int w3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24;
                        stream3 = roundKeys[lastRound + 3] ^ w3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each 32-bit stream word covers two characters: the even slot XORs
                            // its high 16 bits and the odd slot its low 16 bits, since the char
                            // store truncates. Example: at dataPtr 13, 13 % 8 is 5, so that
                            // character is XORed with the low half of stream2.
                            switch (dataPtr % 8) {
                                case 0: { decodeBuf[dataPtr] = (char) (stream0 >> 16 ^ decodeBuf[dataPtr]); break; }
                                case 1: { decodeBuf[dataPtr] ^= stream0; break; }
                                case 2: { decodeBuf[dataPtr] = (char) (stream1 >> 16 ^ decodeBuf[dataPtr]); break; }
                                case 3: { decodeBuf[dataPtr] ^= stream1; break; }
                                case 4: { decodeBuf[dataPtr] = (char) (stream2 >> 16 ^ decodeBuf[dataPtr]); break; }
                                case 5: { decodeBuf[dataPtr] ^= stream2; break; }
                                case 6: { decodeBuf[dataPtr] = (char) (stream3 >> 16 ^ decodeBuf[dataPtr]); break; }
                                case 7: { decodeBuf[dataPtr] ^= stream3; break; }
                                default: break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // Moves to the next character and leaves the inner loop. The outer loop
                        // then checks for the end and, at each multiple of 8, refreshes the stream
                        // words.
                        step = dataPtr + 1;
                        dataPtr = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        // When the length is not a multiple of 8, the unused half of the last keystream block is
        // simply dropped.
        return new String(decodeBuf);
    }

    // Stores in cipherState[7] the stack depth of the frame whose class and method match the expected hash.
    private static final void locateCallerIndex() {
        // Scans upward from depth 1 for the first frame whose class name plus method name hashes
        // to the fixed constant, and stores that depth. If nothing matches, the value already in
        // cipherState[7] is kept.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                // If reading or walking the stack trace throws, the depth falls back to 3.
                cipherState[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                for (int p = 1; p < length; p++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    appendBlock: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // After an append failure the depth is set to 4, and the
                                    // partly built name is still compared below, which may
                                    // overwrite it.
                                    cipherState[7] = 4;
                                    break appendBlock;
                                }
                                try {
                                    appended = builder.append(stackTrace[p].getClassName())
                                            .append(stackTrace[p].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // A Throwable from the append is rethrown unless the text built so far
                            // already matches.
                            if (builder.toString().hashCode() != -1920720675) {
                                throw e;
                            }
                            cipherState[7] = p;
                            return;
                        }
                        if (appended.toString().hashCode() == -1920720675) {
                            cipherState[7] = p;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1920720675) {
                        cipherState[7] = p;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    /**
     * Builds every table that decode needs and assigns the finished array to cipherState only
     * after all of them are filled.
     */
    private static final void initCipherState() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            // Each step XORs value with its doubled form, where a carry past the eighth bit is
            // folded back by XOR with 283. This keeps value within one byte, so the table holds
            // successive products in that byte arithmetic.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Index 0 never appears among the nonzero powers, so it is set here; the loop below fills
        // the other 255 entries.
        sbox[0] = 99;
        int tablesBuilt = 0;
        while (true) {
            if (tablesBuilt == 0) {
                tablesBuilt = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // Since the powers repeat every 255 steps, powers[255 - i] is the
                        // multiplicative inverse of powers[i]. The shifted XOR then applies the
                        // fixed affine step to that inverse.
                        int t = powers[255 - i];
                        int spread = t | t << 8;
                        sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int t = sbox[i] & 0xff;
                        int doubled = t << 1 ^ (t >>> 7) * 283;
                        // te0 packs, from low byte to high, twice t, t, t and three times t. te1
                        // to te3 are the same word rotated left by 8, 16 and 24 bits, with the
                        // right shift using a negative count taken mod 32.
                        int word = (t << 8 ^ ((t ^ doubled) << 24 ^ t << 16) ^ doubled) & ~0;
                        te0[i] = word;
                        te1[i] = word << 8 | word >>> -8;
                        te2[i] = word << 16 | word >>> -16;
                        te3[i] = word >>> -24 | word << 24;
                    }
                    int t = 1;
                    for (int ii = 0; ii < 30; ii++) {
                        // rcon holds successive doublings from 1 in the same one-byte form. The
                        // key schedule reads only the first ten.
                        rcon[ii] = t;
                        t = (t >>> 7) * 283 ^ t << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // cipher key
            byte[] kk = new byte[16];
            // Fills all 16 key bytes. The counter and the catch branches write the second half on
            // every path.
            int keyLoaded = 0;
            while (true) {
                if (keyLoaded == 0) {
                    keyLoaded++;
                    try {
                        kk[0] = 0;
                        kk[1] = 0;
                        kk[2] = 0;
                        kk[3] = 0;
                        kk[4] = 0;
                        kk[5] = 0;
                        kk[6] = 0;
                        kk[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        kk[8] = 0;
                        kk[9] = 0;
                        kk[10] = 0;
                        kk[11] = 0;
                        kk[12] = 0;
                        kk[13] = 0;
                        kk[14] = 0;
                        kk[15] = 0;
                        throw e;
                    }
                    kk[8] = 0;
                    kk[9] = 0;
                    kk[10] = 0;
                    kk[11] = 0;
                    kk[12] = 0;
                    kk[13] = 0;
                    kk[14] = 0;
                    kk[15] = 0;
                } else {
                    kk[8] = 0;
                    kk[9] = 0;
                    kk[10] = 0;
                    kk[11] = 0;
                    kk[12] = 0;
                    kk[13] = 0;
                    kk[14] = 0;
                    kk[15] = 0;
                }
                // Forty-four words: four taken from the key and forty derived, covering the
                // initial XOR and ten rounds of four words each.
                int[] rkv = new int[44];
                int expanded = 0;
                keySchedule: while (expanded == 0) {
                    expanded += 3;
                    int m = 0;
                    int offset = 0;
                    loadWords: while (true) {
                        int loaded = 0;
                        while (true) {
                            if (loaded == 0) {
                                loaded += 3;
                                if (offset < 16) {
                                    // Key bytes are read four at a time as little-endian words
                                    // into rkv[0..3]. For m below 4 the index expression works out
                                    // to m.
                                    int i = (m >> 2) * 4 + m & 3;
                                    try {
                                        // The top byte is left unmasked because the << 24 shifts
                                        // its sign extension out.
                                        rkv[i] = kk[offset] & 0xff | (kk[offset + 1] & 0xff) << 8
                                                | (kk[offset + 2] & 0xff) << 16 | kk[offset + 3] << 24;
                                        offset += 4;
                                        m++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int ii = 4;
                            // Each new word is the previous word XORed with the word four back. At
                            // every fourth word, the previous word is first rotated one byte,
                            // passed through subWord and XORed with the next rcon entry. Example:
                            // word 4 combines word 3, rcon[0] = 1 and word 0.
                            while (ii < 44) {
                                int prev = (ii - 1 >> 2) * 4 + (ii - 1 & 3);
                                try {
                                    int tmpp = rkv[prev];
                                    if (ii % 4 == 0) {
                                        // Rotating a little-endian word right by 8 moves its
                                        // lowest byte to the top, which is the byte rotation the
                                        // schedule needs.
                                        tmpp = subWord(sbox, rotateRight(tmpp, 8)) ^ rcon[ii / 4 - 1];
                                    }
                                    rkv[(ii >> 2) * 4 + (ii & 3)] = tmpp ^ rkv[(ii - 4 >> 2) * 4 + (ii - 4 & 3)];
                                    ii++;
                                } catch (Exception e) {
                                    continue keySchedule;
                                }
                            }
                            break loadWords;
                        }
                    }
                    break;
                }
                // The starting vector that decode XORs with the caller hash.
                int[] rk = {0, 0, 0, 0};
                Object[] state = new Object[8];
                state[0] = sbox;
                state[1] = te0;
                state[2] = te1;
                state[3] = te2;
                state[4] = te3;
                state[5] = rkv;
                state[6] = rk;
                // The default depth of 3 is kept when locateCallerIndex finds no matching frame.
                state[7] = 3;
                cipherState = state;
                // This call must follow the assignment because it writes slot 7 through the
                // cipherState field.
                locateCallerIndex();
                return;
            }
        }
    }
}
