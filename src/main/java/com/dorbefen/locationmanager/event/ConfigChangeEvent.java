/*
 * Decodes strings by XORing each char with a keystream made by repeatedly encrypting a 128-bit
 * block with AES-128, each output block becoming the next input. initTables builds the S-box, four
 * T-tables, round constants and the 44-word key schedule, and caches them with a seed and a
 * stack-frame index in the static tables array; decryptString triggers that build on its first
 * call. The starting block mixes the hash of one stack frame's class and method name into the
 * seed, so the same input can decode differently depending on where it is called from.
 * initCallerIndex chooses which frame depth is read.
 */
package com.dorbefen.locationmanager.event;

public class ConfigChangeEvent {
    /**
     * Slots: 0 S-box, 1 to 4 T-tables, 5 round keys, 6 seed words, 7 Integer stack index; null
     * until initTables runs.
     */
    private static Object[] tables;

    // Rotates a word right by the given number of bits
    private static final int rotateRight(int word, int shift) {
        int high = shift + word >> 24;
        // A negative shift is taken as 32 minus shift, so shift 8 gives word >>> 8 | word << 24,
        // moving the low byte to the top.
        return word >>> shift | word << -shift;
    }

    // Runs each byte of a word through the substitution table
    private static final int subWord(byte[] table, int word) {
        int fallbackPass = 0;
        // This starting value is returned only if both passes throw.
        int result = table[14] << 16;
        int firstPass = 0;
        while (firstPass == 0) {
            firstPass = 3;
            int low = word & 0xff;
            try {
                // Indices are masked to 0..255, so with the 256-entry S-box from initTables the
                // first pass returns; each byte is substituted in its own position.
                int lower = table[low] & 0xff | (table[word >> 8 & 0xff] & 0xff) << 8 | (table[word >> 16 & 0xff] & 0xff) << 16;
                result = table[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception exception) {
            }
        }
        // Reached only if the first pass throws; it indexes with the low seven bits.
        while (fallbackPass == 0) {
            fallbackPass = 2;
            int index = word & 0x7f;
            try {
                return table[index] >> 8;
            } catch (Exception exception) {
            }
        }
        return result;
    }

    // Decrypts a string; the keystream is seeded with the calling class and method
    static final String decryptString(final String s) {
        // Tables are built on the first call and reused by every later call.
        if (tables == null) {
            initTables();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // tables[7] picks the frame depth; that frame's class name plus method name is hashed to
        // key the starting block.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();

        int[] seed = (int[]) tables[6];
        // The same caller hash is XORed into each of the four seed words to form the first block.
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] cs = s.toCharArray();
        // Runs once; a throw while reading the length skips straight to returning the chars
        // unchanged.
        outer:
        for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int index;
            try {
                length = cs.length;
                index = 0;
            } catch (Exception exception) {
                continue;
            }
            // Each iteration handles one char: refresh the keystream block when index is a
            // multiple of 8, then XOR the char.
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break outer;
                    }
                    // A fresh keystream block every eight chars
                    if (index % 8 == 0) {
                        // Initial AddRoundKey with round keys 0 to 3.
                        int s0 = block0 ^ roundKeys[0];
                        int s1 = block1 ^ roundKeys[1];
                        int s2 = block2 ^ roundKeys[2];
                        int s3 = roundKeys[3] ^ block3;
                        int round;
                        // Each pass does two full rounds, since round also advances by 4 inside
                        // the body; starting at 4 and stopping before 36 covers rounds 1 to 8 at
                        // key offsets 4 to 32.
                        for (round = 4; round < 36; round += 4) {
                            // Each line merges SubBytes, ShiftRows and MixColumns for one output
                            // column; s0 supplies the low byte, s1 the next and so on, matching
                            // the little-endian packing of the key words.
                            int u0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff] ^ t3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff] ^ t3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff] ^ t3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff] ^ t3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            s0 = t0[u0 & 0xff] ^ t1[u1 >> 8 & 0xff] ^ t2[u2 >> 16 & 0xff] ^ t3[u3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = t0[u1 & 0xff] ^ t1[u2 >> 8 & 0xff] ^ t2[u3 >> 16 & 0xff] ^ t3[u0 >>> 24];
                            s1 = roundKeys[round + 1] ^ mixed;
                            s2 = t0[u2 & 0xff] ^ t1[u3 >> 8 & 0xff] ^ t2[u0 >> 16 & 0xff] ^ t3[u1 >>> 24]
                                    ^ roundKeys[round + 2];
                            s3 = t0[u3 & 0xff] ^ t1[u0 >> 8 & 0xff] ^ t2[u1 >> 16 & 0xff] ^ t3[u2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // Ninth round, using key offset 36 left by the loop.
                        int u0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff] ^ t3[s3 >>> 24]
                                ^ roundKeys[round];
                        int u1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff] ^ t3[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int u2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff] ^ t3[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int u3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff] ^ t3[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The final round at offset 40 uses the plain S-box without MixColumns;
                        // its output replaces the block, so the next block is the encryption of
                        // this one.
                        int last = round + 4;
                        int out0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24;
                        block0 = roundKeys[last + 0] ^ out0;
                        int out1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24;
                        block1 = roundKeys[last + 1] ^ out1;
                        int out2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24;
                        block2 = roundKeys[last + 2] ^ out2;
                        int out3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24;
                        block3 = roundKeys[last + 3] ^ out3;
                    }
                    // step 0 marks the current char as ready to XOR.
                    step = 0;
                } catch (Exception exception) {
                    // A throw while building a block ends the whole decode, leaving later chars as
                    // they are.
                    break;
                }
                while (true) {
                    if (step == 0) {
                        // step becomes 3 before the XOR, so a throw skips to the increment instead
                        // of retrying the same char.
                        step = 3;
                        try {
                            // Each 32-bit word covers two chars: even positions take its high 16
                            // bits, odd ones its low 16 bits; index 13 gives 13 % 8 = 5, so it is
                            // XORed with the low half of block2.
                            switch (index % 8) {
                                case 0:
                                    cs[index] = (char) (block0 >> 16 ^ cs[index]);
                                    break;
                                case 1:
                                    // Compound ^= casts back to char, keeping only the low 16 bits
                                    // of the word.
                                    cs[index] ^= block0;
                                    break;
                                case 2:
                                    cs[index] = (char) (block1 >> 16 ^ cs[index]);
                                    break;
                                case 3:
                                    cs[index] ^= block1;
                                    break;
                                case 4:
                                    cs[index] = (char) (block2 >> 16 ^ cs[index]);
                                    break;
                                case 5:
                                    cs[index] ^= block2;
                                    break;
                                case 6:
                                    cs[index] = (char) (block3 >> 16 ^ cs[index]);
                                    break;
                                case 7:
                                    cs[index] ^= block3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception exception) {
                            continue;
                        }
                    }
                    try {
                        index++;
                        break;
                    } catch (Exception exception) {
                    }
                }
            }
        }
        return new String(cs);
    }

    // Finds the stack depth of the frame that calls decryptString
    private static final void initCallerIndex() {
        // Set when a scan throws; the next loop pass then stores the fallback index 3.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Frame 0 is skipped; the first frame whose class-plus-method hash equals the
                // constant has its index stored, and if none matches tables[7] is left as it was.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    appending: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // If building the name throws, index 4 is stored and the hash
                                    // test still runs on whatever the builder holds.
                                    tables[7] = 4;
                                    break appending;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception exception) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable throwable) {
                            // A Throwable escaping the append loop is rethrown unless the builder
                            // already holds a matching name.
                            if (builder.toString().hashCode() != 1142599415) {
                                throw throwable;
                            }
                            tables[7] = frame;
                            return;
                        }
                        if (appended.toString().hashCode() == 1142599415) {
                            tables[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 1142599415) {
                        tables[7] = frame;
                        return;
                    }
                }
            } catch (Exception exception) {
                // A failure during the scan leads to index 3 on the next pass.
                failed = 2;
                continue;
            }
            return;
        }
    }

    // Builds the S-box, lookup tables and expanded round keys
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        // Each step multiplies by 3 in GF(2^8), value ^ xtime(value), where xtime shifts left and
        // XORs in 283 when bit 7 was set; so powers runs 1, 3, 5, 15 and so on.
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to 99, the affine constant alone.
        sbox[0] = 99;
        // The flag is set before the attempt, so a throw skips to key setup instead of retrying.
        int tablesBuilt = 0;
        while (true) {
            if (tablesBuilt == 0) {
                tablesBuilt = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // Since powers[i] is 3 to the i and 3 to the 255 is 1, powers[255 - i] is
                        // the multiplicative inverse of powers[i].
                        int inverse = powers[255 - i];
                        // Copying the byte into bits 8 to 15 makes the right shifts act as 8-bit
                        // rotations; the byte cast keeps the low 8 bits of the affine result.
                        int spread = inverse | inverse << 8;
                        sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int entry = sbox[i] & 0xff;
                        // doubled is 2 times entry reduced by 283, and entry ^ doubled below is 3
                        // times entry.
                        int doubled = entry << 1 ^ (entry >>> 7) * 283;
                        // Packs the column bytes low to high as 2s, s, s, 3s.
                        int column = (entry << 8 ^ ((entry ^ doubled) << 24 ^ entry << 16) ^ doubled) & ~0;
                        t0[i] = column;
                        // t1, t2 and t3 are t0 rotated left by 8, 16 and 24 bits; a shift of -8 is
                        // taken as 24.
                        t1[i] = column << 8 | column >>> -8;
                        t2[i] = column << 16 | column >>> -16;
                        t3[i] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    // rcon[i] is 2 to the i in GF(2^8): 1, 2, 4, up to 128, then 27, 54; only the
                    // first ten are read by the key expansion.
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception exception) {
                    continue;
                }
            }
            // key bytes
            byte[] key = new byte[16];
            // keyStarted is bumped before the fill, so a throw during the first half leads to the
            // else branch, which fills only bytes 8 to 15.
            int keyStarted = 0;
            while (true) {
                if (keyStarted == 0) {
                    keyStarted++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception exception) {
                        continue;
                    } catch (Throwable throwable) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw throwable;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // 44 words are the 4 key words plus 40 derived ones, eleven four-word round keys
                // for ten rounds.
                int[] roundKeys = new int[44];
                int expanded = 0;
                expansion:
                while (expanded == 0) {
                    expanded += 3;
                    int wordIndex = 0;
                    int byteOffset = 0;
                    loading:
                    while (true) {
                        int loadStep = 0;
                        while (true) {
                            if (loadStep == 0) {
                                loadStep += 3;
                                // Each pass reads one little-endian word, 4 bytes at a time; after
                                // four words byteOffset is 16 and control falls through to the
                                // expansion.
                                if (byteOffset < 16) {
                                    // For wordIndex 0 to 3 this equals wordIndex, because & 3
                                    // applies to the whole sum.
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        // The top byte needs no mask since shifting by 24 pushes
                                        // its sign bits out.
                                        roundKeys[slot] = key[byteOffset] & 0xff | (key[byteOffset + 1] & 0xff) << 8
                                                | (key[byteOffset + 2] & 0xff) << 16 | key[byteOffset + 3] << 24;
                                        byteOffset += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception exception) {
                                        continue;
                                    }
                                }
                            }
                            int next = 4;
                            while (next < 44) {
                                // (n >> 2) * 4 + (n & 3) equals n, so this is word next - 1.
                                int previousSlot = (next - 1 >> 2) * 4 + (next - 1 & 3);
                                try {
                                    int temp = roundKeys[previousSlot];
                                    // Every fourth word gets RotWord, SubWord and a round
                                    // constant; next = 8 uses rcon[1] = 2.
                                    if (next % 4 == 0) {
                                        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[next / 4 - 1];
                                    }
                                    roundKeys[(next >> 2) * 4 + (next & 3)] = temp ^ roundKeys[(next - 4 >> 2) * 4 + (next - 4 & 3)];
                                    next++;
                                } catch (Exception exception) {
                                    // A throw re-enters the expansion loop, but expanded is
                                    // already 3, so it exits with the schedule as built so far.
                                    continue expansion;
                                }
                            }
                            break loading;
                        }
                    }
                    break;
                }
                int[] seed = {};
                Object[] objects = new Object[8];
                objects[0] = sbox;
                objects[1] = t0;
                objects[2] = t1;
                objects[3] = t2;
                objects[4] = t3;
                objects[5] = roundKeys;
                objects[6] = seed;
                // tables must be assigned before initCallerIndex, which writes slot 7 directly
                // into it.
                tables = objects;
                initCallerIndex();
                return;
            }
        }
    }
}
