/*
 * Serves two roles. run() reads every stored geofence record through GeofenceDAO and returns them
 * to the callback as a JSON array. The static decrypt helper, which the other tasks in this
 * package call, maps a string to another by XOR with a keystream. The keystream comes from a
 * 128-bit block cipher whose tables and round keys are built once, on first use, into cipherState.
 * The cipher's starting block is mixed with the hash of one stack frame's class and method name,
 * which locateCaller selects at the end of initCipher, so a call's result depends on where it is
 * made from.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.GeofenceRecord;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

class GetGeofencesTask implements Runnable {
    // Lazily built cipher state: [0] S-box, [1..4] round tables, [5] round keys, [6] initial block, [7] caller frame index
    private static Object[] cipherState;
    final BackgroundGeolocation geolocation;
    private TSCallback callback;

    public GetGeofencesTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation        = geolocation;
        this.callback           = callback;
    }

    // Builds the S-box, round tables and expanded round keys of a 128-bit block cipher.
    private static final void initCipher() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        // powers[n] holds 3 to the n-th power in GF(2^8). value ^ (value << 1) multiplies by 3,
        // and the (value >>> 7) * 283 term removes bit 8 when it is set, so starting from 1 the
        // loop gives 3, 5, 15 and so on.
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to the affine constant 0x63 (99); the
        // loop below fills the other 255 entries.
        sbox[0] = 99;
        for (int n = 0; n < 255; n++) {
            // powers[255 - n] is the inverse of powers[n] because the powers of 3 repeat with
            // period 255. Copying it into the upper byte lets the right shifts act as 8-bit
            // rotations in the affine step, and the byte cast keeps only the low 8 bits.
            int inverse = powers[255 - n];
            int doubled = inverse | inverse << 8;
            sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int n = 0; n < 256; n++) {
            int substituted = sbox[n] & 0xff;
            int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
            // Each word packs the column 2*s, s, s, 3*s from the low byte to the high byte. table1
            // to table3 hold the same word rotated by 8, 16 and 24 bits, so each byte position in
            // a round has its own lookup.
            int word = substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2;
            table0[n] = word;
            table1[n] = word << 8 | word >>> 24;
            table2[n] = word << 16 | word >>> 16;
            table3[n] = word >>> 8 | word << 24;
        }
        // Round constants are successive doublings in GF(2^8): 1, 2, 4 up to 128, then 27 after
        // reduction. The key schedule reads only the first ten.
        int roundConstant = 1;
        for (int n = 0; n < 30; n++) {
            roundConstants[n] = roundConstant;
            roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
        }

        // 128-bit cipher key
        byte[] key = new byte[16];

        int[] roundKeys = new int[44];
        // Packs the 16 key bytes little-endian into the first four round-key words, four bytes per
        // word.
        for (int word = 0, offset = 0; offset < 16; word++, offset += 4) {
            roundKeys[((word >> 2) * 4 + word) & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        // Expands the key to 44 words: four for the initial key addition plus four for each of ten
        // rounds. The index (n >> 2) * 4 + (n & 3) equals n. Each word is XORed with the word four
        // places back, and every fourth word first goes through a byte rotation, the S-box and a
        // round constant.
        for (int n = 4; n < 44; n++) {
            int temp = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
            if (n % 4 == 0) {
                // With bytes packed little-endian, rotating right by 8 moves the second byte into
                // the lowest place, which gives the key schedule's byte rotation.
                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[n / 4 - 1];
            }
            roundKeys[(n >> 2) * 4 + (n & 3)] = temp ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
        }
        int[] initialBlock = {0, 0, 0, 0};
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = initialBlock;
        // Frame index 3 is the fallback used when locateCaller finds no matching frame.
        state[7] = 3;
        cipherState = state;
        // This call must come after cipherState is assigned, because locateCaller writes into slot
        // 7.
        locateCaller();
    }

    // Records the stack frame index whose class and method name match the expected hash.
    private static final void locateCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Keeps the first frame from index 1 upward whose class name plus method name hashes
            // to the fixed constant. If no frame matches, slot 7 keeps the value set in
            // initCipher.
            for (int index = 1; index < stackTrace.length; index++) {
                String frame = stackTrace[index].getClassName() + stackTrace[index].getMethodName();
                if (frame.hashCode() == -890532601) {
                    cipherState[7] = index;
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure while walking the stack falls back to frame index 3.
            cipherState[7] = 3;
        }
    }

    private static final int rotateRight(int value, int distance) {
        int discarded = distance + value >> 24;
        // The expression value << -distance works because Java uses only the low five bits of an
        // int shift count, so -8 acts as 24.
        return value >>> distance | value << -distance;
    }

    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        // Runs each of the four bytes through the S-box separately and puts them back in place.
        // The top byte needs no mask because the << 24 shift pushes the sign-extended bits out.
        result = sbox[word >> 24 & 0xff] << 24 | sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                | (sbox[word >> 16 & 0xff] & 0xff) << 16;
        return result;
    }

    // XORs each character with a keystream derived from the calling frame's class and method name.
    static final String decrypt(String s) {
        // Builds the tables lazily on the first call from any task.
        if (cipherState == null) {
            initCipher();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = ((Integer) cipherState[7]).intValue();
        // Hashes the selected frame's class and method name and XORs the hash into every word of
        // the starting block, so the same input gives different output at different call sites.
        int callerHash = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] initialBlock = (int[]) cipherState[6];
        int block0 = callerHash ^ initialBlock[0];
        int block1 = callerHash ^ initialBlock[1];
        int block2 = callerHash ^ initialBlock[2];
        int block3 = callerHash ^ initialBlock[3];
        int[] roundKeys = (int[]) cipherState[5];
        int[] table0 = (int[]) cipherState[1];
        int[] table1 = (int[]) cipherState[2];
        int[] table2 = (int[]) cipherState[3];
        int[] table3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];
        // Each call restarts from the caller-derived block. Since the output is input XOR
        // keystream, passing a result back through decrypt from the same call site returns the
        // original string.
        char[] chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Every eight characters, the four-word block is replaced by its own encryption,
            // giving 128 new keystream bits (16 per character). For a 10-character string the
            // block is encrypted at index 0 and again at index 8.
            if (index % 8 == 0) {
                // Encrypt the running block to produce the next eight keystream characters
                int b0 = block0 ^ roundKeys[0];
                int b1 = block1 ^ roundKeys[1];
                int b2 = block2 ^ roundKeys[2];
                int b3 = roundKeys[3] ^ block3;
                int round;
                // Each pass does two full rounds, first into t0..t3 and then back into b0..b3,
                // advancing round by 4 twice. Passes start at 4, 12, 20 and 28, so these eight
                // rounds use round-key words 4 to 35.
                for (round = 4; round < 36; round += 4) {
                    int t0 = table0[b0 & 0xff] ^ table1[b1 >> 8 & 0xff] ^ table2[b2 >> 16 & 0xff] ^ table3[b3 >>> 24]
                            ^ roundKeys[round];
                    int t1 = table0[b1 & 0xff] ^ table1[b2 >> 8 & 0xff] ^ table2[b3 >> 16 & 0xff] ^ table3[b0 >>> 24]
                            ^ roundKeys[round + 1];
                    int t2 = table0[b2 & 0xff] ^ table1[b3 >> 8 & 0xff] ^ table2[b0 >> 16 & 0xff] ^ table3[b1 >>> 24]
                            ^ roundKeys[round + 2];
                    int t3 = table0[b3 & 0xff] ^ table1[b0 >> 8 & 0xff] ^ table2[b1 >> 16 & 0xff] ^ table3[b2 >>> 24]
                            ^ roundKeys[round + 3];
                    round += 4;
                    b0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                            ^ roundKeys[round];
                    b1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                            ^ roundKeys[round + 1];
                    b2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                            ^ roundKeys[round + 2];
                    b3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                            ^ roundKeys[round + 3];
                }
                // The ninth full round runs with round left at 36 and uses words 36 to 39.
                int t0 = table0[b0 & 0xff] ^ table1[b1 >> 8 & 0xff] ^ table2[b2 >> 16 & 0xff] ^ table3[b3 >>> 24]
                        ^ roundKeys[round];
                int t1 = table0[b1 & 0xff] ^ table1[b2 >> 8 & 0xff] ^ table2[b3 >> 16 & 0xff] ^ table3[b0 >>> 24]
                        ^ roundKeys[round + 1];
                int t2 = table0[b2 & 0xff] ^ table1[b3 >> 8 & 0xff] ^ table2[b0 >> 16 & 0xff] ^ table3[b1 >>> 24]
                        ^ roundKeys[round + 2];
                int t3 = table0[b3 & 0xff] ^ table1[b0 >> 8 & 0xff] ^ table2[b1 >> 16 & 0xff] ^ table3[b2 >>> 24]
                        ^ roundKeys[round + 3];
                int last = round + 4;
                // The tenth round uses only the S-box, with no column mixing, and words 40 to 43;
                // its result becomes the next block.
                block0 = roundKeys[last] ^ (sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24);
                block1 = roundKeys[last + 1] ^ (sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24);
                block2 = roundKeys[last + 2] ^ (sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24);
                block3 = roundKeys[last + 3] ^ (sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24);
            }
            // Even indexes use the upper 16 bits of a block word, because the char cast drops
            // everything above bit 15 after the shift; odd indexes use the lower 16 bits. Index 5,
            // for example, uses the low half of block2.
            switch (index % 8) {
                case 0:
                    chars[index] = (char) (block0 >> 16 ^ chars[index]);
                    break;
                case 1:
                    chars[index] ^= block0;
                    break;
                case 2:
                    chars[index] = (char) (block1 >> 16 ^ chars[index]);
                    break;
                case 3:
                    chars[index] ^= block1;
                    break;
                case 4:
                    chars[index] = (char) (block2 >> 16 ^ chars[index]);
                    break;
                case 5:
                    chars[index] ^= block2;
                    break;
                case 6:
                    chars[index] = (char) (block3 >> 16 ^ chars[index]);
                    break;
                case 7:
                    chars[index] ^= block3;
                    break;
            }
        }
        return new String(chars);
    }

    @Override
    public void run() {
        // Loads all geofence records with the task's context and converts each one with toJson,
        // keeping the DAO's order; an empty store gives an empty array.
        final List<GeofenceRecord> all = GeofenceDAO.getInstance(this.geolocation.context).all();
        final JSONArray jsonArray = new JSONArray();
        final Iterator<GeofenceRecord> iterator = all.iterator();
        while (iterator.hasNext()) {
            jsonArray.put(iterator.next().toJson());
        }
        this.callback.success(jsonArray);
    }
}
