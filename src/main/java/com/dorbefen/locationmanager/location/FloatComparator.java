/*
 * Supplies an ascending Float ordering for sorting, plus a static routine that turns an encoded
 * string back into text with an AES-128 style keystream. The first decipher call builds the S-box,
 * four combined round tables and 44 round-key words once and caches them in the shared
 * cipherTables array. resolveCallerIndex then stores a stack depth in that array's last slot. Each
 * decipher call hashes the class and method name found at that depth and mixes the hash into a
 * 128-bit state. It then encrypts that state over and over to get the 16-bit masks XORed into the
 * characters.
 */
package com.dorbefen.locationmanager.location;

import java.util.Comparator;

/**
 * Orders Float values ascending. Also holds the routine that deciphers obfuscated strings.
 */
class FloatComparator implements Comparator
{
    final TSLocationManager manager;

    FloatComparator(TSLocationManager manager)
    {
        this.manager = manager;
    }

    /**
     * Delegates to Float.compare, so NaN sorts after positive infinity and -0.0 before 0.0; a null
     * argument fails when it is unboxed.
     */
    public int difference(Float a, Float b) {
        return Float.compare(a, b);
    }

    @Override
    public int compare(Object a, Object b) {
        // Raw Comparator entry point: any argument that is not a Float throws ClassCastException
        // here.
        return difference((Float) a, (Float) b);
    }
	
	/**
	 * Built lazily by initCipherTables: slot 0 holds S-box bytes, 1 to 4 the round tables, 5 the
	 * round keys, 6 the four words XORed with the caller hash, 7 the stack depth as a boxed
	 * Integer.
	 */
	private static Object[] cipherTables;

	// Hash of the class and method name of the stack frame used as key source.
	private static final int CALLER_FRAME_HASH = -1667816464;
	
	/**
	 * Rotates right; Java uses only the low five bits of a shift count, so value << -offset equals
	 * value << (32 - offset). With offset 8 on a little-endian word, byte 1 moves into byte 0,
	 * which is the AES RotWord step.
	 */
	private static final int rotate(int value, int offset) {
    return (value >>> offset) | (value << -offset);
}

  /**
   * Applies the S-box to each of the four bytes of word and keeps their order; the top byte's
   * lookup is not masked, but shifting it by 24 drops its sign extension.
   */
  private static final int subWord(byte[] table, int word) {
    int results1 = (table[14] << 16);
  boolean predicate2 = true;
  while (predicate2) {
    predicate2 = false;
    int index0 = word & 0xFF;
    try {
      int low = (table[index0]&0xFF) | ((table[(word>>8)&0xFF]&0xFF) << 8) | ((table[(word>>16)&0xFF]&0xFF) << 16);
      results1 = (table[(word>>24)&0xFF] << 24) | low;
      return results1;
    } catch (Exception e) {
    }
  }
  boolean predicate4 = true;
  while (predicate4) {
    predicate4 = false;
    try {
      return table[word&0x7F] >> 8;
    } catch (Exception e) {
    }
  }
  return results1;
}
	
	
	// Deciphers a string with an AES-derived keystream keyed by a caller frame's class and method name.
	static final String decipher(String inputStr) {
  // Tables are built on the first call; every later call reuses them.
  if(cipherTables == null) { initCipherTables(); }
  StackTraceElement[] stes = Thread.currentThread().getStackTrace();
  // The key comes from whichever method sits at the recorded depth of the current stack, so the
  // same input decodes differently when reached through a different call path.
  int initialKey = (stes[(int)cipherTables[7]].getClassName()+stes[(int)cipherTables[7]].getMethodName()).hashCode();
  int[] keyNumbers = (int[])cipherTables[6];
int iv0 = initialKey ^ keyNumbers[0];
int iv1 = initialKey ^ keyNumbers[1];
int iv2 = initialKey ^ keyNumbers[2];
int iv3 = initialKey ^ keyNumbers[3];

  int[] sks = (int[])cipherTables[5];

int[] Td0 = (int[])cipherTables[1];
int[] Td1 = (int[])cipherTables[2];
int[] Td2 = (int[])cipherTables[3];
int[] Td3 = (int[])cipherTables[4];
byte[] Td4 = (byte[])cipherTables[0];

// Decoding works on the new array from toCharArray, so inputStr itself is not changed.
char[] in = inputStr.toCharArray();

    try {
      for (int i = 0, l = in.length; i < l; i++) {
        // A fresh 128-bit block is made before characters 0, 8, 16 and so on, and each block
        // covers 8 characters at 16 bits apiece. The encrypted output becomes the next state, so
        // blocks chain without reading the input (output feedback).
        if (i % 8 == 0) {
          // Encrypt the 128-bit state to produce the next 8 keystream characters
          int s0 = iv0 ^ sks[0];
          int s1 = iv1 ^ sks[1];
          int s2 = iv2 ^ sks[2];
          int s3 = sks[3] ^ iv3;

          // rounds
          int i4th;
          // Each pass does two rounds, since i4th grows by 4 inside the body and by 4 in the
          // header. Passes start at 4, 12, 20 and 28, giving eight rounds over sks[4..35].
          for (i4th = 4; i4th < 36; i4th += 4) {
            int t0 =
              Td0[s0 & 0xff] ^
              Td1[(s1 >> 8) & 0xff] ^
              Td2[(s2 >> 16) & 0xff] ^
              Td3[s3 >>> 24] ^
              sks[i4th];

            int t1 =
              Td0[s1 & 0xff] ^
              Td1[(s2 >> 8) & 0xff] ^
              Td2[(s3 >> 16) & 0xff] ^
              Td3[s0 >>> 24] ^
              sks[i4th + 1];

            int t2 =
              Td0[s2 & 0xff] ^
              Td1[(s3 >> 8) & 0xff] ^
              Td2[(s0 >> 16) & 0xff] ^
              Td3[s1 >>> 24] ^
              sks[i4th + 2];

            int t3 =
              Td0[s3 & 0xff] ^
              Td1[(s0 >> 8) & 0xff] ^
              Td2[(s1 >> 16) & 0xff] ^
              Td3[s2 >>> 24] ^
              sks[i4th + 3];

            i4th += 4;

            s0 =
              Td0[t0 & 0xff] ^
              Td1[(t1 >> 8) & 0xff] ^
              Td2[(t2 >> 16) & 0xff] ^
              Td3[t3 >>> 24] ^
              sks[i4th];

            s1 =
              Td0[t1 & 0xff] ^
              Td1[(t2 >> 8) & 0xff] ^
              Td2[(t3 >> 16) & 0xff] ^
              Td3[t0 >>> 24] ^
              sks[i4th + 1];

            s2 =
              Td0[t2 & 0xff] ^
              Td1[(t3 >> 8) & 0xff] ^
              Td2[(t0 >> 16) & 0xff] ^
              Td3[t1 >>> 24] ^
              sks[i4th + 2];

            s3 =
              Td0[t3 & 0xff] ^
              Td1[(t0 >> 8) & 0xff] ^
              Td2[(t1 >> 16) & 0xff] ^
              Td3[t2 >>> 24] ^
              sks[i4th + 3];
          }

          // Ninth full round, using sks[36..39], since i4th is 36 when the loop exits.
          int t0 =
            Td0[s0 & 0xff] ^
            Td1[(s1 >> 8) & 0xff] ^
            Td2[(s2 >> 16) & 0xff] ^
            Td3[s3 >>> 24] ^
            sks[i4th];
          int t1 =
            Td0[s1 & 0xff] ^
            Td1[(s2 >> 8) & 0xff] ^
            Td2[(s3 >> 16) & 0xff] ^
            Td3[s0 >>> 24] ^
            sks[i4th + 1];
          int t2 =
            Td0[s2 & 0xff] ^
            Td1[(s3 >> 8) & 0xff] ^
            Td2[(s0 >> 16) & 0xff] ^
            Td3[s1 >>> 24] ^
            sks[i4th + 2];
          int t3 =
            Td0[s3 & 0xff] ^
            Td1[(s0 >> 8) & 0xff] ^
            Td2[(s1 >> 16) & 0xff] ^
            Td3[s2 >>> 24] ^
            sks[i4th + 3];

          // Apply last round and map the cipher state to the keystream words
          int mysks = i4th + 4;

          // The last round has no column mixing: S-box bytes taken from the shifted positions,
          // XORed with sks[40..43], complete the ten rounds of AES-128.
          iv0 = sks[mysks] ^ ((Td4[t0 & 0xff] & 0xFF) ^ ((Td4[(t1 >> 8) & 0xff] & 0xFF) << 8)
                  ^ ((Td4[(t2 >> 16) & 0xff] & 0xFF) << 16) ^ (Td4[t3 >>> 24] << 24));
          iv1 = sks[mysks + 1] ^ ((Td4[t1 & 0xff] & 0xFF) ^ ((Td4[(t2 >> 8) & 0xff] & 0xFF) << 8)
                  ^ ((Td4[(t3 >> 16) & 0xff] & 0xFF) << 16) ^ (Td4[t0 >>> 24] << 24));
          iv2 = sks[mysks + 2] ^ ((Td4[t2 & 0xff] & 0xFF) ^ ((Td4[(t3 >> 8) & 0xff] & 0xFF) << 8)
                  ^ ((Td4[(t0 >> 16) & 0xff] & 0xFF) << 16) ^ (Td4[t1 >>> 24] << 24));
          iv3 = sks[mysks + 3] ^ ((Td4[t3 & 0xff] & 0xFF) ^ ((Td4[(t0 >> 8) & 0xff] & 0xFF) << 8)
                  ^ ((Td4[(t1 >> 16) & 0xff] & 0xFF) << 16) ^ (Td4[t2 >>> 24] << 24));
        }

        // Decrypt it
        switch (i & 7) {
          // Even positions take the high 16 bits of a word and odd positions the low 16 bits left
          // by the char cast. For example, character 3 uses iv1's low half and character 4 uses
          // iv2's high half.
          case 0: in[i] = (char)(in[i] ^ (iv0 >> 16));
          break;
          case 1: in[i] = (char)(in[i] ^ iv0);
          break;
          case 2: in[i] = (char)(in[i] ^ (iv1 >> 16));
          break;
          case 3: in[i] = (char)(in[i] ^ iv1);
          break;
          case 4: in[i] = (char)(in[i] ^ (iv2 >> 16));
          break;
          case 5: in[i] = (char)(in[i] ^ iv2);
          break;
          case 6: in[i] = (char)(in[i] ^ (iv3 >> 16));
          break;
          case 7: in[i] = (char)(in[i] ^ iv3);
          break;
        }
      }
    } catch (Exception e) {
      // the characters processed so far are returned
    }

  return new String(in);
}
	
	// Stores the stack depth of the frame whose class and method name match CALLER_FRAME_HASH.
	private static final void resolveCallerIndex() {
      try {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Starts at 1 to skip the getStackTrace frame itself and returns at the first match, so
        // the shallowest matching frame wins; if no frame matches, slot 7 is left unset.
        for (int i = 1, length = stackTraceElements.length; i < length; i++) {
          StringBuilder builder = new StringBuilder();
          try {
            builder.append(stackTraceElements[i].getClassName()).append(stackTraceElements[i].getMethodName());
          } catch (Exception e) {
            cipherTables[7] = 4;
          }
          if (builder.toString().hashCode() == CALLER_FRAME_HASH) {
            cipherTables[7] = i;
            return;
          }
        }
      } catch (Exception e) {
        cipherTables[7] = 3;
      }
  }
	
	private static final void initCipherTables() {
  // Powers of 3 in GF(2^8)
  final int[] exp3 = new int[256];

  // S-Box and combined round tables
  final byte[] Td4 = new byte[256];
  final int[] Td0 = new int[256];
  final int[] Td1 = new int[256];
  final int[] Td2 = new int[256];
  final int[] Td3 = new int[256];

  final int[] rcon = new int[30];

  // exp3[i] holds 3^i in GF(2^8): XORing x with 2x, reduced by 283 (0x11B), multiplies it by 3.
  int x = 1;
  for (int i = 0; i < 256; i++) {
    exp3[i] = x;
    x ^= x << 1 ^ (x >>> 7) * 283;
  }
  // Zero has no inverse, so its entry is set directly; the loop below fills the other 255.
  Td4[0] = 99;

   // Compute the S-Box, round tables and round constants
    try {
      for (int i = 0; i < 255; i++) {
        // exp3[255 - i] is the multiplicative inverse of exp3[i]; copying it into two bytes lets
        // the right shifts act as byte rotations for the affine step.
        int inverse = exp3[255 - i];
        int doubled = inverse | inverse << 8;
        Td4[exp3[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
      }

      for (int i = 0; i < 256; i++) {
        int s = Td4[i] & 0xff;
        // t is 2s in GF(2^8). t5 packs 2s, s, s, 3s from low byte to high, the column-mixing
        // coefficients applied to one S-box output, and Td1 to Td3 are t5 rotated left by 8, 16
        // and 24 bits.
        int t = s << 1 ^ (s >>> 7) * 283;
        int t5 = (s << 8 ^ ((s ^ t) << 24 ^ s << 16) ^ t) & ~0;
        Td0[i] = t5;
        Td1[i] = t5 << 8 | t5 >>> -8;
        Td2[i] = t5 << 16 | t5 >>> -16;
        Td3[i] = t5 >>> -24 | t5 << 24;
      }

      int k = 1;
      // rcon[b] is 2^b in GF(2^8); the key expansion reads only the first ten entries.
      for (int b = 0; b < 30; b++) {
        rcon[b] = k;
        k = (k >>> 7) * 283 ^ k << 1;
      }
    }
    catch (Exception e) {
    };

  // cipher key
  byte[] tempStore = new byte[16];

byte[] key = tempStore;
// encryption round keys
int[] sks = new int[44];

  try {
    // Loads the 16 key bytes into four little-endian words; the index expression reduces to u for
    // u from 0 to 3.
    for (int u = 0, v = 0; v < 16; v += 4, u++) {
      sks[((u >> 2) * 4 + u) & 3] = (key[v] & 0xff) | ((key[v + 1] & 0xff) << 8)
              | ((key[v + 2] & 0xff) << 16) | (key[v + 3] << 24);
    }
  } catch (Exception e) {
  }

  try {
    // AES-128 expansion to 44 words. Every fourth word first gets RotWord, SubWord and a round
    // constant, then each word is XORed with the word four places back; the index expressions
    // reduce to j - 1, j and j - 4.
    for (int j = 4; j < 44; j++) {
      int k = sks[((j - 1) >> 2) * 4 + ((j - 1) & 3)];
      if ((j % 4) == 0) {
        k = subWord(Td4, rotate(k, 8)) ^ rcon[j / 4 - 1];
      }
      sks[(j >> 2) * 4 + (j & 3)] = k ^ sks[((j - 4) >> 2) * 4 + ((j - 4) & 3)];
    }
  } catch (Exception e) {
  }

    int[] keyNumbers = {0, 0, 0, 0};

    cipherTables = new Object[]{Td4, Td0, Td1, Td2, Td3, sks, keyNumbers, null};
    
    // Must run after the array is assigned, because it writes the depth into slot 7.
    resolveCallerIndex();
  }
};
