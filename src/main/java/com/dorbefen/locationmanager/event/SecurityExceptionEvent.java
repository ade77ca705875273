/*
 * Holds a security exception with a numeric code, and carries a static routine that turns a string
 * into one of the same length by XORing each char with a keystream. The keystream comes from
 * repeatedly running an AES-128 style block encryption over a 128-bit state, seeded from four seed
 * words and the hash of one stack frame's class and method name. On first use initTables builds
 * the S-box, four round tables and the expanded key, then calls findCallerIndex to record which
 * frame to hash; decryptString reads all of these from the shared tables array.
 */
package com.dorbefen.locationmanager.event;

public class SecurityExceptionEvent {
    public SecurityExceptionEvent(SecurityException exception, Integer code) { this.code = code; securityException = exception;
    };
    public SecurityException securityException;
    public Integer code;

    // 0: S-box, 1-4: round tables, 5: expanded key, 6: seed words, 7: caller frame index
    private static Object[] tables;

/**
 * A negative shift distance is taken mod 32, so for distance 8 the left shift is by 24, giving a
 * right rotation.
 */
private static final int rotateRight(int value, int distance) {
    return value >>> distance | value << -distance;
}

/**
 * The top byte needs no mask because shifting it left by 24 drops its sign-extended bits.
 */
private static final int subWord(byte[] sbox, int word) {
    return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
            | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
}

/**
 * Each char is only XORed with keystream, so passing the output back in from the same frame gives
 * the input again; the same text gives different results from frames with different class and
 * method names.
 */
static final String decryptString(String ostr) {
    if (tables == null) {
        initTables();
    }
    // The index stored in tables[7] picks which frame's class and method name feed the hash.
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
            + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
    int[] seed = (int[]) tables[6];
    // The starting state is each seed word XORed with the same frame hash.
    int s0 = hashCode ^ seed[0];
    int s1 = hashCode ^ seed[1];
    int s2 = hashCode ^ seed[2];
    int s3 = hashCode ^ seed[3];
    int[] roundKeys = (int[]) tables[5];
    int[] te0 = (int[]) tables[1];
    int[] te1 = (int[]) tables[2];
    int[] te2 = (int[]) tables[3];
    int[] te3 = (int[]) tables[4];
    byte[] sbox = (byte[]) tables[0];
    char[] charArray = ostr.toCharArray();
    for (int index = 0; index < charArray.length; index++) {
        if (index % 8 == 0) {
            // Encrypt the running state to get the keystream for the next eight chars
            int x0 = s0 ^ roundKeys[0];
            int x1 = s1 ^ roundKeys[1];
            int x2 = s2 ^ roundKeys[2];
            int x3 = roundKeys[3] ^ s3;
            int round;
            // Each pass runs two full rounds, as round moves on by 4 inside and by 4 in the
            // header, so passes at 4, 12, 20 and 28 give eight rounds and leave round at 36.
            for (round = 4; round < 36; round += 4) {
                int y0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff] ^ te3[x3 >>> 24]
                        ^ roundKeys[round];
                int y1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff] ^ te3[x0 >>> 24]
                        ^ roundKeys[round + 1];
                int y2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff] ^ te3[x1 >>> 24]
                        ^ roundKeys[round + 2];
                int y3 = te0[x3 & 0xff] ^ te1[x0 >> 8 & 0xff] ^ te2[x1 >> 16 & 0xff] ^ te3[x2 >>> 24]
                        ^ roundKeys[round + 3];
                round += 4;
                x0 = te0[y0 & 0xff] ^ te1[y1 >> 8 & 0xff] ^ te2[y2 >> 16 & 0xff] ^ te3[y3 >>> 24]
                        ^ roundKeys[round];
                int mixed = te0[y1 & 0xff] ^ te1[y2 >> 8 & 0xff] ^ te2[y3 >> 16 & 0xff] ^ te3[y0 >>> 24];
                x1 = roundKeys[round + 1] ^ mixed;
                x2 = te0[y2 & 0xff] ^ te1[y3 >> 8 & 0xff] ^ te2[y0 >> 16 & 0xff] ^ te3[y1 >>> 24]
                        ^ roundKeys[round + 2];
                x3 = te0[y3 & 0xff] ^ te1[y0 >> 8 & 0xff] ^ te2[y1 >> 16 & 0xff] ^ te3[y2 >>> 24]
                        ^ roundKeys[round + 3];
            }
            // The ninth full round uses key words 36 to 39.
            int y0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff] ^ te3[x3 >>> 24]
                    ^ roundKeys[round];
            int y1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff] ^ te3[x0 >>> 24]
                    ^ roundKeys[round + 1];
            int y2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff] ^ te3[x1 >>> 24]
                    ^ roundKeys[round + 2];
            int y3 = te0[x3 & 0xff] ^ te1[x0 >> 8 & 0xff] ^ te2[x1 >> 16 & 0xff] ^ te3[x2 >>> 24]
                    ^ roundKeys[round + 3];
            // The last round skips the column mix, using the plain S-box and key words 40 to 43,
            // the final four of the 44 built in initTables; its result replaces the state, so each
            // block feeds the next.
            int last = round + 4;
            int word0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                    ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24;
            s0 = roundKeys[last + 0] ^ word0;
            int word1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                    ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24;
            s1 = roundKeys[last + 1] ^ word1;
            int word2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                    ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24;
            s2 = roundKeys[last + 2] ^ word2;
            int word3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                    ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24;
            s3 = roundKeys[last + 3] ^ word3;
        }
        // Each state word yields two chars: the even slot takes bits 16 to 31 and the odd slot
        // bits 0 to 15, so eight chars use up one block.
        switch (index % 8) {
            case 0:
                charArray[index] = (char) (s0 >> 16 ^ charArray[index]);
                break;
            case 1:
                // The compound XOR casts back to char, keeping only the low 16 bits of s0.
                charArray[index] ^= s0;
                break;
            case 2:
                charArray[index] = (char) (s1 >> 16 ^ charArray[index]);
                break;
            case 3:
                charArray[index] ^= s1;
                break;
            case 4:
                charArray[index] = (char) (s2 >> 16 ^ charArray[index]);
                break;
            case 5:
                charArray[index] ^= s2;
                break;
            case 6:
                charArray[index] = (char) (s3 >> 16 ^ charArray[index]);
                break;
            case 7:
                charArray[index] ^= s3;
                break;
            default:
                break;
        }
    }
    return new String(charArray);
}

/**
 * Walks the stack from index 1 and stores in tables[7] the first index whose class name plus
 * method name has the hash below; if reading the stack throws, 3 is stored instead.
 */
private static final void findCallerIndex() {
    try {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int length = stackTrace.length;
        for (int i = 1; i < length; i++) {
            StringBuilder builder = new StringBuilder();
            builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
            // Frame whose class and method name hash to this value
            if (builder.toString().hashCode() == -2058626089) {
                tables[7] = i;
                return;
            }
        }
    } catch (Exception e) {
        tables[7] = 3;
    }
}

    private static final void initTables() {
        // powers[k] holds 3 to the power k in GF(2^8) reduced by 283, starting 1, 3, 5, 15.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int i = 1;
        for (int i2 = 0; i2 < 256; i2++) {
            powers[i2] = i;
            // i stays below 256, so i >>> 7 is 0 or 1 and XORing 283 clears bit 8 after doubling;
            // XORing that double back into i multiplies by 3.
            i ^= i << 1 ^ (i >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to 99.
        sbox[0] = 99;
        for (int i2 = 0; i2 < 255; i2++) {
            // Since 3 to the 255th power is 1, powers[255 - k] is the inverse of powers[k].
            int inverse = powers[255 - i2];
            // Copying the byte into bits 8 to 15 lets the right shifts below act as 8-bit
            // rotations for the affine step.
            int doubled = inverse | inverse << 8;
            sbox[powers[i2]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i2 = 0; i2 < 256; i2++) {
            int s = sbox[i2] & 0xff;
            // s2 is s doubled in the field; the packed column is 2s, s, s, 3s from low to high
            // byte, and te1 to te3 are it rotated left by 8, 16 and 24.
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int column = (s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2) & ~0;
            te0[i2] = column;
            te1[i2] = column << 8 | column >>> -8;
            te2[i2] = column << 16 | column >>> -16;
            te3[i2] = column >>> -24 | column << 24;
        }
        int i9 = 1;
        // Successive doublings give 1, 2, 4 up to 128, then 27; the key expansion reads only the
        // first ten.
        for (int i10 = 0; i10 < 30; i10++) {
            rcon[i10] = i9;
            i9 = ((i9 >>> 7) * 283) ^ (i9 << 1);
        }
        byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int[] roundKeys = new int[44];
        int word = 0;
        // Packs the 16 key bytes little-endian into the first four words; the index expression
        // reduces to word for 0 to 3.
        for (int offset = 0; offset < 16; offset += 4) {
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            word++;
        }
        // Every fourth word first gets its predecessor rotated, substituted and XORed with a round
        // constant, and each word is then XORed with the one four places back.
        for (int i16 = 4; i16 < 44; i16++) {
            int previous = roundKeys[(i16 - 1 >> 2) * 4 + (i16 - 1 & 3)];
            if (i16 % 4 == 0) {
                previous = subWord(sbox, rotateRight(previous, 8)) ^ rcon[i16 / 4 - 1];
            }
            roundKeys[(i16 >> 2) * 4 + (i16 & 3)] = previous ^ roundKeys[(i16 - 4 >> 2) * 4 + (i16 - 4 & 3)];
        }
        int[] seed = { 0, 0, 0, 0 };
        Object[] values = new Object[8];
        values[0] = sbox;
        values[1] = te0;
        values[2] = te1;
        values[3] = te2;
        values[4] = te3;
        values[5] = roundKeys;
        values[6] = seed;
        // tables is published only after its first seven entries are built; findCallerIndex fills
        // entry 7 afterwards.
        tables = values;
        findCallerIndex();
    }
}
