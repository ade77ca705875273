/*
 * Holds one schedule entry parsed from text: a list of day numbers plus a start and an end time,
 * which alignTo moves onto a given calendar date and isScheduled tests against a day. Every string
 * the class uses (the date pattern, the split separators, the log text and the toString labels) is
 * produced at run time by passing a constant through decryptStringB and then decryptString. Each
 * of those two methods builds its own AES-128 tables and round words on first use into a static
 * Object array, then XORs the text with a keystream seeded from the hash of a stack frame's class
 * and method name. Because the static dateFormat is built through these methods, both table sets
 * are built during class initialisation.
 */
package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Model of a single Schedule entry. Consists of a start-time, an end-time and a set of days of the week.
 */
public class Schedule {
    /**
     * Set by parseSchedule from the parsed time and later moved onto a chosen date by alignTo;
     * public and mutated in place.
     */
    public Calendar start;
    public Calendar end;

    /**
     * Raw list that only ever receives Integer values from parseSchedule; order follows the input
     * and duplicates are kept.
     */
    private List days = new ArrayList();

    /**
     * Shared by every instance for both parsing and toString; its pattern comes from the decode
     * pair, so building it triggers initTableB and initTableA.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(decryptString(decryptStringB("")));

    /**
     * Parsing happens entirely in the constructor; an unreadable time surfaces as JSONException,
     * while bad day numbers or a missing section escape as unchecked exceptions.
     */
    public Schedule(String schedule) throws JSONException {
        parseSchedule(schedule);
    }

    /**
     * Rotates the 32-bit value right with wrap-around, e.g. 0x11223344 rotated by 8 gives
     * 0x44112233; in the key expansion this moves the lowest byte of a little-endian packed word
     * to the top.
     */
    private static final int rotateRight(int val, int shift) {
        return ((val >>> shift) | (val << (32 - shift)));
    }

    /**
     * Maps each of the four bytes of word through the 256-entry table independently and
     * reassembles them in the same byte positions, as the key expansion needs for its substituted
     * words.
     */
    private static final int substituteWord(byte table[], int word) {
        boolean complete0 = false;
        boolean complete1 = false;
        int result = table[14] << 16;
        while (!complete0) {
            complete0 = true;
            try {
                result = table[word & 0xFF] & 0xFF | (table[(word >> 8) & 0xFF] & 0xFF) << 8 | (table[(word >> 16) & 0xFF] & 0xFF) << 16 | table[(word >> 24) & 0xFF] << 24;
                return result;
            } catch (Exception e) {
            }
        }
        while (!complete1) {
            complete1 = true;
            try {
                return table[word & 0x7F] >> 8;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Runs the text through an XOR keystream, so applying it twice with the same frame and tables
     * returns the input; the keystream is a 128-bit state re-encrypted with AES-128 rounds once
     * per eight characters, each block feeding eight 16-bit masks.
     */
    static final String decryptString(String message) {
        // Tables are built lazily on the first call and then reused by every later call.
        if (tableStateA == null) initTableA();
        boolean complete0 = false;
        // The frame index stored in slot 7 picks which caller's class and method name seed the
        // state, so moving a call into another method changes the result.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String signature = stack[(int) tableStateA[7]].getClassName() + stack[(int) tableStateA[7]].getMethodName();
        int nonce = signature.hashCode();
        int[] iv = (int[]) tableStateA[6];
        // All four state words start from the same name hash, combined with the four words held in
        // slot 6.
        int v0 = nonce ^ iv[0];
        int v1 = nonce ^ iv[1];
        int v2 = nonce ^ iv[2];
        int v3 = nonce ^ iv[3];
        int[] rounds = (int[]) tableStateA[5];
        int[] tTable0 = (int[]) tableStateA[1];
        int[] tTable1 = (int[]) tableStateA[2];
        int[] tTable2 = (int[]) tableStateA[3];
        int[] tTable3 = (int[]) tableStateA[4];
        byte[] sBox = (byte[]) tableStateA[0];
        char[] chars = message.toCharArray();

        while (!complete0) {
            complete0 = true;
            try {
                for (int i = 0, j = chars.length; i < j; i++) {
                    boolean complete2 = false;
                    // A fresh block is needed at characters 0, 8, 16 and so on because one block
                    // supplies exactly eight 16-bit masks.
                    if (i % 8 == 0) {
                        int r;

                        // Encrypt the 128-bit state.
                        v0 ^= rounds[0];
                        v1 ^= rounds[1];
                        v2 ^= rounds[2];
                        v3 ^= rounds[3];
                        int r0, r1, r2, r3;
                        // Each pass performs two table rounds; r takes the values 4, 12, 20 and
                        // 28, so the loop does eight rounds using round words 4 to 35 and leaves r
                        // at 36.
                        for (r = 4; r < 36; r += 4) {
                            r0 = tTable0[v0 & 0xFF] ^ tTable1[(v1 >> 8) & 0xFF] ^ tTable2[(v2 >> 16) & 0xFF] ^ tTable3[v3 >>> 24] ^ rounds[r];
                            r1 = tTable0[v1 & 0xFF] ^ tTable1[(v2 >> 8) & 0xFF] ^ tTable2[(v3 >> 16) & 0xFF] ^ tTable3[v0 >>> 24] ^ rounds[r + 1];
                            r2 = tTable0[v2 & 0xFF] ^ tTable1[(v3 >> 8) & 0xFF] ^ tTable2[(v0 >> 16) & 0xFF] ^ tTable3[v1 >>> 24] ^ rounds[r + 2];
                            r3 = tTable0[v3 & 0xFF] ^ tTable1[(v0 >> 8) & 0xFF] ^ tTable2[(v1 >> 16) & 0xFF] ^ tTable3[v2 >>> 24] ^ rounds[r + 3];

                            r += 4;
                            v0 = tTable0[r0 & 0xFF] ^ tTable1[(r1 >> 8) & 0xFF] ^ tTable2[(r2 >> 16) & 0xFF] ^ tTable3[r3 >>> 24] ^ rounds[r];
                            v1 = tTable0[r1 & 0xFF] ^ tTable1[(r2 >> 8) & 0xFF] ^ tTable2[(r3 >> 16) & 0xFF] ^ tTable3[r0 >>> 24] ^ rounds[r + 1];
                            v2 = tTable0[r2 & 0xFF] ^ tTable1[(r3 >> 8) & 0xFF] ^ tTable2[(r0 >> 16) & 0xFF] ^ tTable3[r1 >>> 24] ^ rounds[r + 2];
                            v3 = tTable0[r3 & 0xFF] ^ tTable1[(r0 >> 8) & 0xFF] ^ tTable2[(r1 >> 16) & 0xFF] ^ tTable3[r2 >>> 24] ^ rounds[r + 3];
                        }
                        // Ninth round, with round words 36 to 39.
                        r0 = tTable0[v0 & 0xFF] ^ tTable1[(v1 >> 8) & 0xFF] ^ tTable2[(v2 >> 16) & 0xFF] ^ tTable3[v3 >>> 24] ^ rounds[r];
                        r1 = tTable0[v1 & 0xFF] ^ tTable1[(v2 >> 8) & 0xFF] ^ tTable2[(v3 >> 16) & 0xFF] ^ tTable3[v0 >>> 24] ^ rounds[r + 1];
                        r2 = tTable0[v2 & 0xFF] ^ tTable1[(v3 >> 8) & 0xFF] ^ tTable2[(v0 >> 16) & 0xFF] ^ tTable3[v1 >>> 24] ^ rounds[r + 2];
                        r3 = tTable0[v3 & 0xFF] ^ tTable1[(v0 >> 8) & 0xFF] ^ tTable2[(v1 >> 16) & 0xFF] ^ tTable3[v2 >>> 24] ^ rounds[r + 3];

                        r += 4;
                        // The last round uses only the S-box bytes, with no table mixing, plus
                        // round words 40 to 43, which exhausts all 44 words of the schedule.
                        v0 = ((sBox[r0 & 0xFF] & 0xFF) ^ ((sBox[(r1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(r2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[r3 >>> 24] << 24)) ^ rounds[r + 0];
                        v1 = ((sBox[r1 & 0xFF] & 0xFF) ^ ((sBox[(r2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(r3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[r0 >>> 24] << 24)) ^ rounds[r + 1];
                        v2 = ((sBox[r2 & 0xFF] & 0xFF) ^ ((sBox[(r3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(r0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[r1 >>> 24] << 24)) ^ rounds[r + 2];
                        v3 = ((sBox[r3 & 0xFF] & 0xFF) ^ ((sBox[(r0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(r1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[r2 >>> 24] << 24)) ^ rounds[r + 3];
                    }
                    while (!complete2) {
                        complete2 = true;
                        try {
                            // Position within the block selects the mask: even positions take the
                            // high 16 bits of a word, odd positions the low 16 bits, and the
                            // compound XOR keeps only the low 16 bits of the int; character 9, for
                            // example, uses the low half of v0 from the second block.
                            switch (i % 8) {
                                case 0:
                                    chars[i] ^= v0 >> 16;
                                    break;
                                case 1:
                                    chars[i] ^= v0;
                                    break;
                                case 2:
                                    chars[i] ^= v1 >> 16;
                                    break;
                                case 3:
                                    chars[i] ^= v1;
                                    break;
                                case 4:
                                    chars[i] ^= v2 >> 16;
                                    break;
                                case 5:
                                    chars[i] ^= v2;
                                    break;
                                case 6:
                                    chars[i] ^= v3 >> 16;
                                    break;
                                case 7:
                                    chars[i] ^= v3;
                                    break;
                                default: {
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                // The characters not yet processed are returned unchanged.
            }
        }
        return new String(chars);
    }

    /**
     * Walks the current stack looking for the frame whose class name plus method name hashes to a
     * fixed value and records its index in slot 7; when nothing matches, the default of 3 set by
     * initTableA stays.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int i = 1, j = stack.length; i < j; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    // A frame whose names can't be read makes the index fall back to 4, though the
                    // search continues.
                    tableStateA[7] = 4;
                }
                // Hash of the class and method name of the expected caller frame.
                if (builder.toString().hashCode() == 1644049596) {
                    tableStateA[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure of the whole scan resets the index to 3.
            tableStateA[7] = 3;
        }
    }

    /**
     * Expects at least two sections after the first split: the first lists days, either as an
     * inclusive range or as separate values, and the second holds the start and end times.
     */
    private void parseSchedule(String schedule) throws JSONException {
        String[] parts = schedule.split(decryptString(decryptStringB("")));
        // A range marker in the day section selects expansion of the two bounds instead of reading
        // individual values.
        if (parts[0].contains(decryptString(decryptStringB("")))) {
            String[] days = parts[0].split(decryptString(decryptStringB("")));
            Integer first = Integer.parseInt(days[0]);
            Integer last = Integer.parseInt(days[1]);
            // Bounds are inclusive, so bounds 2 and 5 add 2, 3, 4 and 5; a first bound above the
            // last adds nothing.
            for (int i = first; i <= last; i++) {
                this.days.add(i);
            }
        } else {
            String[] days = parts[0].split(decryptString(decryptStringB("")));
            for (int i = 0, j = days.length; i < j; i++) {
                // Each value is parsed on its own; a non-numeric entry throws
                // NumberFormatException, which is not converted to JSONException.
                this.days.add(Integer.parseInt(days[i]));
            }
        }
        String[] dates = parts[1].split(decryptString(decryptStringB("")));
        try {
            // getInstance starts at the current moment, but setTime then replaces it with the
            // parsed instant, so only the fields the pattern supplies carry meaning until alignTo
            // sets the date.
            start = Calendar.getInstance(Locale.US);
            start.setTime(dateFormat.parse(dates[0]));

            end = Calendar.getInstance(Locale.US);
            end.setTime(dateFormat.parse(dates[1]));
        } catch (ParseException e) {
            // The raw time section is logged before rethrowing; only the message of the
            // ParseException reaches the JSONException.
            TSLog.logger.error(TSLog.error(decryptString(decryptStringB("")) + parts[1]), e);
            // The caller skips an entry that can't be read.
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Builds the S-box, the four round tables, the round constants and the 44-word AES-128 key
     * schedule, and stores them in tableStateA for decryptString.
     */
    private static final void initTableA() {
        int[] network = new int[256];
        byte[] result = new byte[256];
        int[] tTable0 = new int[256];
        int[] tTable1 = new int[256];
        int[] tTable2 = new int[256];
        int[] tTable3 = new int[256];
        int[] rcon = new int[30];
        int p = 1;
        for (int i = 0; i < 256; i++) {
            network[i] = p;
            // Steps p through successive powers of 3 in GF(2^8): p ^ (p << 1) multiplies by 3 and
            // the 283 term reduces by the field polynomial when bit 7 is set, giving 1, 3, 5, 15
            // and so on.
            p ^= (p << 1) ^ (283 * (p >>> 7));
        }
        // Zero has no inverse, so its S-box entry is set directly to the affine constant 0x63.
        result[0] = 99;
        boolean complete1 = false;
        while (!complete1) {
            complete1 = true;
            try {
                // The inverse of 3^i is 3^(255 - i); duplicating x into the next byte lets the
                // right shifts act as 8-bit rotations for the affine step, and the byte cast drops
                // everything above bit 7.
                for (int i = 0; i < 255; i++) {
                    int x = network[255 - i];
                    x |= (x << 8);
                    result[network[i]] = (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
                }
            } catch (Exception e0) {
                complete1 = false;
            } finally {
                // Each table entry packs 2x, x, x and 3x (x2 is x doubled in the field) from the
                // low byte upward; the other three tables are byte rotations of the first, one per
                // column position.
                for (int i = 0; i < 256; i++) {
                    int x = result[i] & 0xff;
                    int x2 = (x << 1) ^ (283 * (x >>> 7));
                    int x4 = (x << 8) ^ (x << 16) ^ ((x2 ^ x) << 24) ^ x2;
                    x4 &= 0xFFFFFFFF;

                    tTable0[i] = x4;
                    tTable1[i] = (x4 << 8) | (x4 >>> 24);
                    tTable2[i] = (x4 << 16) | (x4 >>> 16);
                    tTable3[i] = (x4 >>> 8) | (x4 << 24);
                }
                // Round constants are successive doublings in the field, 1, 2, 4, 8 and so on; the
                // expansion uses only the first ten.
                for (int i = 0, x = 1; i < 30; i++) {
                    rcon[i] = x;
                    x = (x << 1) ^ (283 * (x >>> 7));
                }
            }
        }
        // Sixteen key bytes that the next loop packs little-endian into the first four schedule
        // words.
        byte[] secretKey = new byte[16];
        boolean complete2 = false;
        while (!complete2) {
            complete2 = true;
            try {
                secretKey[0] = 0;
                secretKey[1] = 0;
                secretKey[2] = 0;
                secretKey[3] = 0;
                secretKey[4] = 0;
                secretKey[5] = 0;
                secretKey[6] = 0;
                secretKey[7] = 0;
            } catch (Exception e) {
                complete2 = false;
            } finally {
                secretKey[8] = 0;
                secretKey[9] = 0;
                secretKey[10] = 0;
                secretKey[11] = 0;
                secretKey[12] = 0;
                secretKey[13] = 0;
                secretKey[14] = 0;
                secretKey[15] = 0;
            }
        }
        int[] schedule = new int[44];
        boolean complete3 = false;
        while (!complete3) {
            complete3 = true;
            try {
                for (int r = 0, i = 0, j, k; i < 16; i += 4) {
                    k = r >> 2;
                    // The index arithmetic reduces to r, so words 0 to 3 are filled in order.
                    j = (4 * k) + (r - (4 * k));
                    schedule[j] = secretKey[i] & 0xFF | ((secretKey[i + 1] & 0xFF) << 8) | ((secretKey[i + 2] & 0xFF) << 16) | (secretKey[i + 3] << 24);
                    r++;
                }
            } catch (Exception e0) {
                complete3 = false;
            }
        }

        // Standard AES-128 expansion: word i is word i - 4 XOR t, where t is word i - 1; every
        // fourth word is first rotated, byte-substituted and XORed with the next round constant,
        // so i = 4 uses rcon[0] = 1 and i = 40 uses rcon[9].
        for (int i = 4, k; i < 44; i++) {
            k = (i - 1) >> 2;
            int t = schedule[(4 * k) + ((i - 1) - (4 * k))];
            if (i % 4 == 0) {
                t = substituteWord(result, rotateRight(t, 8));
                t ^= rcon[(i / 4) - 1];
            }

            k = i >> 2;
            k = (4 * k) + (i - (4 * k));
            schedule[k] = schedule[(4 * (i - 4 >> 2)) + ((i - 4) - (4 * (i - 4 >> 2)))] ^ t;
        }

        // Slot layout read by decryptString: 0 S-box, 1 to 4 round tables, 5 round words, 6 the
        // four words mixed into the seed, 7 the stack frame index.
        tableStateA = new Object[8];
        tableStateA[6] = new int[]{0, 0, 0, 0};
        tableStateA[7] = 3;
        tableStateA[0] = result;
        tableStateA[1] = tTable0;
        tableStateA[2] = tTable1;
        tableStateA[3] = tTable2;
        tableStateA[4] = tTable3;
        tableStateA[5] = schedule;

        // Must follow the array's creation because the search writes slot 7.
        findCallerIndex();
    }

    /**
     * Same construction as initTableA, stored in the separate tableStateB used by decryptStringB,
     * with a caller search that matches a different name hash.
     */
    private static final void initTableB() {
        int[] network = new int[256];
        byte[] result = new byte[256];
        int[] tTable0 = new int[256];
        int[] tTable1 = new int[256];
        int[] tTable2 = new int[256];
        int[] tTable3 = new int[256];
        int[] rcon = new int[30];
        int p = 1;
        for (int i = 0; i < 256; i++) {
            network[i] = p;
            p ^= (p << 1) ^ (283 * (p >>> 7));
        }
        result[0] = 99;
        boolean complete1 = false;
        while (!complete1) {
            complete1 = true;
            try {
                for (int i = 0; i < 255; i++) {
                    int x = network[255 - i];
                    x |= (x << 8);
                    result[network[i]] = (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
                }
            } catch (Exception e0) {
                complete1 = false;
            } finally {
                for (int i = 0; i < 256; i++) {
                    int x = result[i] & 0xff;
                    int x2 = (x << 1) ^ (283 * (x >>> 7));
                    int x4 = (x << 8) ^ (x << 16) ^ ((x2 ^ x) << 24) ^ x2;
                    x4 &= 0xFFFFFFFF;

                    tTable0[i] = x4;
                    tTable1[i] = (x4 << 8) | (x4 >>> 24);
                    tTable2[i] = (x4 << 16) | (x4 >>> 16);
                    tTable3[i] = (x4 >>> 8) | (x4 << 24);
                }
                for (int i = 0, x = 1; i < 30; i++) {
                    rcon[i] = x;
                    x = (x << 1) ^ (283 * (x >>> 7));
                }
            }
        }
        byte[] secretKey = new byte[16];
        boolean complete2 = false;
        while (!complete2) {
            complete2 = true;
            try {
                secretKey[0] = 0;
                secretKey[1] = 0;
                secretKey[2] = 0;
                secretKey[3] = 0;
                secretKey[4] = 0;
                secretKey[5] = 0;
                secretKey[6] = 0;
                secretKey[7] = 0;
            } catch (Exception e) {
                complete2 = false;
            } finally {
                secretKey[8] = 0;
                secretKey[9] = 0;
                secretKey[10] = 0;
                secretKey[11] = 0;
                secretKey[12] = 0;
                secretKey[13] = 0;
                secretKey[14] = 0;
                secretKey[15] = 0;
            }
        }
        int[] schedule = new int[44];
        boolean complete3 = false;
        while (!complete3) {
            complete3 = true;
            try {
                for (int r = 0, i = 0, j, k; i < 16; i += 4) {
                    k = r >> 2;
                    j = (4 * k) + (r - (4 * k));
                    schedule[j] = secretKey[i] & 0xFF | ((secretKey[i + 1] & 0xFF) << 8) | ((secretKey[i + 2] & 0xFF) << 16) | (secretKey[i + 3] << 24);
                    r++;
                }
            } catch (Exception e0) {
                complete3 = false;
            }
        }

        for (int i = 4, k; i < 44; i++) {
            k = (i - 1) >> 2;
            int t = schedule[(4 * k) + ((i - 1) - (4 * k))];
            if (i % 4 == 0) {
                t = substituteWordB(result, rotateRightB(t, 8));
                t ^= rcon[(i / 4) - 1];
            }

            k = i >> 2;
            k = (4 * k) + (i - (4 * k));
            schedule[k] = schedule[(4 * (i - 4 >> 2)) + ((i - 4) - (4 * (i - 4 >> 2)))] ^ t;
        }

        tableStateB = new Object[8];
        tableStateB[6] = new int[]{0, 0, 0, 0};
        tableStateB[7] = 3;
        tableStateB[0] = result;
        tableStateB[1] = tTable0;
        tableStateB[2] = tTable1;
        tableStateB[3] = tTable2;
        tableStateB[4] = tTable3;
        tableStateB[5] = schedule;

        findCallerIndexB();
    }

    /**
     * Rotation used by the key expansion in initTableB.
     */
    private static final int rotateRightB(int val, int shift) {
        return ((val >>> shift) | (val << (32 - shift)));
    }

    /**
     * Byte-wise substitution used by the key expansion in initTableB.
     */
    private static final int substituteWordB(byte table[], int word) {
        boolean complete0 = false;
        boolean complete1 = false;
        int result = table[14] << 16;
        while (!complete0) {
            complete0 = true;
            try {
                result = table[word & 0xFF] & 0xFF | (table[(word >> 8) & 0xFF] & 0xFF) << 8 | (table[(word >> 16) & 0xFF] & 0xFF) << 16 | table[(word >> 24) & 0xFF] << 24;
                return result;
            } catch (Exception e) {
            }
        }
        while (!complete1) {
            complete1 = true;
            try {
                return table[word & 0x7F] >> 8;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Same keystream scheme as decryptString but driven by tableStateB; its output is what each
     * constant passes to decryptString.
     */
    static final String decryptStringB(String message) {
        if (tableStateB == null) initTableB();
        boolean complete0 = false;
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String signature = stack[(int) tableStateB[7]].getClassName() + stack[(int) tableStateB[7]].getMethodName();
        int nonce = signature.hashCode();
        int[] iv = (int[]) tableStateB[6];
        int v0 = nonce ^ iv[0];
        int v1 = nonce ^ iv[1];
        int v2 = nonce ^ iv[2];
        int v3 = nonce ^ iv[3];
        int[] rounds = (int[]) tableStateB[5];
        int[] tTable0 = (int[]) tableStateB[1];
        int[] tTable1 = (int[]) tableStateB[2];
        int[] tTable2 = (int[]) tableStateB[3];
        int[] tTable3 = (int[]) tableStateB[4];
        byte[] sBox = (byte[]) tableStateB[0];
        char[] chars = message.toCharArray();

        while (!complete0) {
            complete0 = true;
            try {
                for (int i = 0, j = chars.length; i < j; i++) {
                    boolean complete2 = false;
                    if (i % 8 == 0) {
                        int r;

                        v0 ^= rounds[0];
                        v1 ^= rounds[1];
                        v2 ^= rounds[2];
                        v3 ^= rounds[3];
                        int r0, r1, r2, r3;
                        for (r = 4; r < 36; r += 4) {
                            r0 = tTable0[v0 & 0xFF] ^ tTable1[(v1 >> 8) & 0xFF] ^ tTable2[(v2 >> 16) & 0xFF] ^ tTable3[v3 >>> 24] ^ rounds[r];
                            r1 = tTable0[v1 & 0xFF] ^ tTable1[(v2 >> 8) & 0xFF] ^ tTable2[(v3 >> 16) & 0xFF] ^ tTable3[v0 >>> 24] ^ rounds[r + 1];
                            r2 = tTable0[v2 & 0xFF] ^ tTable1[(v3 >> 8) & 0xFF] ^ tTable2[(v0 >> 16) & 0xFF] ^ tTable3[v1 >>> 24] ^ rounds[r + 2];
                            r3 = tTable0[v3 & 0xFF] ^ tTable1[(v0 >> 8) & 0xFF] ^ tTable2[(v1 >> 16) & 0xFF] ^ tTable3[v2 >>> 24] ^ rounds[r + 3];

                            r += 4;
                            v0 = tTable0[r0 & 0xFF] ^ tTable1[(r1 >> 8) & 0xFF] ^ tTable2[(r2 >> 16) & 0xFF] ^ tTable3[r3 >>> 24] ^ rounds[r];
                            v1 = tTable0[r1 & 0xFF] ^ tTable1[(r2 >> 8) & 0xFF] ^ tTable2[(r3 >> 16) & 0xFF] ^ tTable3[r0 >>> 24] ^ rounds[r + 1];
                            v2 = tTable0[r2 & 0xFF] ^ tTable1[(r3 >> 8) & 0xFF] ^ tTable2[(r0 >> 16) & 0xFF] ^ tTable3[r1 >>> 24] ^ rounds[r + 2];
                            v3 = tTable0[r3 & 0xFF] ^ tTable1[(r0 >> 8) & 0xFF] ^ tTable2[(r1 >> 16) & 0xFF] ^ tTable3[r2 >>> 24] ^ rounds[r + 3];
                        }
                        r0 = tTable0[v0 & 0xFF] ^ tTable1[(v1 >> 8) & 0xFF] ^ tTable2[(v2 >> 16) & 0xFF] ^ tTable3[v3 >>> 24] ^ rounds[r];
                        r1 = tTable0[v1 & 0xFF] ^ tTable1[(v2 >> 8) & 0xFF] ^ tTable2[(v3 >> 16) & 0xFF] ^ tTable3[v0 >>> 24] ^ rounds[r + 1];
                        r2 = tTable0[v2 & 0xFF] ^ tTable1[(v3 >> 8) & 0xFF] ^ tTable2[(v0 >> 16) & 0xFF] ^ tTable3[v1 >>> 24] ^ rounds[r + 2];
                        r3 = tTable0[v3 & 0xFF] ^ tTable1[(v0 >> 8) & 0xFF] ^ tTable2[(v1 >> 16) & 0xFF] ^ tTable3[v2 >>> 24] ^ rounds[r + 3];

                        r += 4;
                        v0 = ((sBox[r0 & 0xFF] & 0xFF) ^ ((sBox[(r1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(r2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[r3 >>> 24] << 24)) ^ rounds[r + 0];
                        v1 = ((sBox[r1 & 0xFF] & 0xFF) ^ ((sBox[(r2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(r3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[r0 >>> 24] << 24)) ^ rounds[r + 1];
                        v2 = ((sBox[r2 & 0xFF] & 0xFF) ^ ((sBox[(r3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(r0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[r1 >>> 24] << 24)) ^ rounds[r + 2];
                        v3 = ((sBox[r3 & 0xFF] & 0xFF) ^ ((sBox[(r0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(r1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[r2 >>> 24] << 24)) ^ rounds[r + 3];
                    }
                    while (!complete2) {
                        complete2 = true;
                        try {
                            switch (i % 8) {
                                case 0:
                                    chars[i] ^= v0 >> 16;
                                    break;
                                case 1:
                                    chars[i] ^= v0;
                                    break;
                                case 2:
                                    chars[i] ^= v1 >> 16;
                                    break;
                                case 3:
                                    chars[i] ^= v1;
                                    break;
                                case 4:
                                    chars[i] ^= v2 >> 16;
                                    break;
                                case 5:
                                    chars[i] ^= v2;
                                    break;
                                case 6:
                                    chars[i] ^= v3 >> 16;
                                    break;
                                case 7:
                                    chars[i] ^= v3;
                                    break;
                                default: {
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                // The characters not yet processed are returned unchanged.
            }
        }

        return new String(chars);
    }

    /**
     * Records in tableStateB slot 7 the index of the frame whose class and method name match this
     * method's own hash, keeping 3 when none does.
     */
    private static final void findCallerIndexB() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int i = 1, j = stack.length; i < j; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    tableStateB[7] = 4;
                }
                // Hash of the class and method name of the expected caller frame.
                if (builder.toString().hashCode() == 1985401599) {
                    tableStateB[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tableStateB[7] = 3;
        }
    }

    /**
     * Has no initialiser, so the value written during dateFormat's initialisation isn't reset by a
     * later static initialiser; adding one would wipe the tables and force a rebuild from another
     * call stack.
     */
    private static Object[] tableStateA;

    /**
     * @param day A day of the week to test
     * @return whether {@code day} is contained within this Schedule
     */
    public Boolean isScheduled(int day) {
        // The int is autoboxed and compared with equals, so it matches only values exactly as
        // parsed.
        return days.contains(day);
    }

    /**
     * Lazily built by initTableB; like tableStateA it must stay without an initialiser.
     */
    private static Object[] tableStateB;

    /**
     * Align the year and dayOfYear attributes of {@code start} and {@code end} to {@code dt}.
     */
    public void alignTo(Calendar dt) {
        // Only year and day of year change; the time of day parsed earlier stays, and the objects
        // are mutated in place, so repeated calls re-align to the latest date.
        start.set(Calendar.DAY_OF_YEAR, dt.get(Calendar.DAY_OF_YEAR));
        start.set(Calendar.YEAR, dt.get(Calendar.YEAR));

        end.set(Calendar.DAY_OF_YEAR, dt.get(Calendar.DAY_OF_YEAR));
        end.set(Calendar.YEAR, dt.get(Calendar.YEAR));

        // If the end falls before the start, move the end to the following day.
        if (end.before(start)) {
            // For start 22:00 and end 06:00 aligned to day 100, end becomes 06:00 on day 101;
            // equal start and end are left alone because before is strict.
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    @Override
    public String toString() {
        // Formats both times with the shared pattern and appends the day list through its own
        // toString, between decoded labels.
        return decryptString(decryptStringB("")) + dateFormat.format(start.getTime()) + decryptString(decryptStringB("")) + dateFormat.format(end.getTime()) + decryptString(decryptStringB("")) + this.days + decryptString(decryptStringB(""));
    }
}
