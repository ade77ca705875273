package com.dorbefen.locationmanager.location;

/**
 * Handles a single-location request timing out: run() marks the request as timed out and then
 * finishes it. The same class also holds a static routine that turns a string into another of the
 * same length by XORing each char with a keystream. That keystream is built from AES-style lookup
 * tables, which are created once and kept in a shared array. The starting key comes from the hash
 * of the calling frame's class and method names, and that frame's stack depth is found once when
 * the tables are built.
 */
class SingleLocationTimeout implements Runnable {
    @Override
    public void run() {
        // The flag is set before finish() runs, so the request already reads as timed out while it
        // finishes.
        request.timedOut      = true;
        request.finish();
    }

    /**
     * Fixed by the constructor; every run() acts on this one request.
     */
    final SingleLocationRequest request;

    SingleLocationTimeout(SingleLocationRequest request) {
        this.request = request;
    }

  // Decrypts a string with a key derived from the calling class and method names.
  static final String decrypt(String data) {
    // The tables are built on the first call and reused on later calls.
    if (cipherTables == null) {
      initCipherTables();
    }
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    // Slot 7 holds the stack depth of the caller. Hashing that caller's class and method names
    // seeds the key, so the same input gives different output from different call sites.
    StackTraceElement caller = stack[((Integer)cipherTables[7]).intValue()];
    int key0 = (caller.getClassName() + caller.getMethodName()).hashCode();
    int[] obfuscated = (int[])cipherTables[6];

    // The four starting words are the caller hash XORed with the four mask words.
    int k0 = key0 ^ obfuscated[0];
    int k1 = key0 ^ obfuscated[1];
    int k2 = key0 ^ obfuscated[2];
    int k3 = key0 ^ obfuscated[3];

    int[] keySchedule = (int[])cipherTables[5];
    int[] t0 = (int[])cipherTables[1];
    int[] t1 = (int[])cipherTables[2];
    int[] t2 = (int[])cipherTables[3];
    int[] t3 = (int[])cipherTables[4];
    byte[] s = (byte[])cipherTables[0];

    char[] chars = data.toCharArray();
    for (int i = 0, len = chars.length; i < len; i++) {
      // A new block is made every 8 chars, as four 32-bit words at two chars each. Its input is
      // the previous block's output, so each block depends on all earlier ones.
      if (i % 8 == 0) {
        int s0 = k0 ^ keySchedule[0];
        int s1 = k1 ^ keySchedule[1];
        int s2 = k2 ^ keySchedule[2];
        int s3 = k3 ^ keySchedule[3];

        // The loop covers rounds at schedule words 4 to 32 in pairs, and the step below uses words
        // 36 to 39. The S-box step then uses words 40 to 43, which is all 44.
        int r = 4;
        for (; r < 36; r += 4) {
          int t0p = t0[(s0 & 0xFF)] ^ t1[(s1 >> 8 & 0xFF)] ^ t2[(s2 >> 16 & 0xFF)] ^ t3[(s3 >>> 24)] ^ keySchedule[r];
          int t1p = t0[(s1 & 0xFF)] ^ t1[(s2 >> 8 & 0xFF)] ^ t2[(s3 >> 16 & 0xFF)] ^ t3[(s0 >>> 24)] ^ keySchedule[(r + 1)];
          int t2p = t0[(s2 & 0xFF)] ^ t1[(s3 >> 8 & 0xFF)] ^ t2[(s0 >> 16 & 0xFF)] ^ t3[(s1 >>> 24)] ^ keySchedule[(r + 2)];
          int t3p = t0[(s3 & 0xFF)] ^ t1[(s0 >> 8 & 0xFF)] ^ t2[(s1 >> 16 & 0xFF)] ^ t3[(s2 >>> 24)] ^ keySchedule[(r + 3)];

          r += 4;
          s0 = t0[(t0p & 0xFF)] ^ t1[(t1p >> 8 & 0xFF)] ^ t2[(t2p >> 16 & 0xFF)] ^ t3[(t3p >>> 24)] ^ keySchedule[r];
          s1 = t0[(t1p & 0xFF)] ^ t1[(t2p >> 8 & 0xFF)] ^ t2[(t3p >> 16 & 0xFF)] ^ t3[(t0p >>> 24)] ^ keySchedule[(r + 1)];
          s2 = t0[(t2p & 0xFF)] ^ t1[(t3p >> 8 & 0xFF)] ^ t2[(t0p >> 16 & 0xFF)] ^ t3[(t1p >>> 24)] ^ keySchedule[(r + 2)];
          s3 = t0[(t3p & 0xFF)] ^ t1[(t0p >> 8 & 0xFF)] ^ t2[(t1p >> 16 & 0xFF)] ^ t3[(t2p >>> 24)] ^ keySchedule[(r + 3)];
        }

        int t0p = t0[(s0 & 0xFF)] ^ t1[(s1 >> 8 & 0xFF)] ^ t2[(s2 >> 16 & 0xFF)] ^ t3[(s3 >>> 24)] ^ keySchedule[r];
        int t1p = t0[(s1 & 0xFF)] ^ t1[(s2 >> 8 & 0xFF)] ^ t2[(s3 >> 16 & 0xFF)] ^ t3[(s0 >>> 24)] ^ keySchedule[(r + 1)];
        int t2p = t0[(s2 & 0xFF)] ^ t1[(s3 >> 8 & 0xFF)] ^ t2[(s0 >> 16 & 0xFF)] ^ t3[(s1 >>> 24)] ^ keySchedule[(r + 2)];
        int t3p = t0[(s3 & 0xFF)] ^ t1[(s0 >> 8 & 0xFF)] ^ t2[(s1 >> 16 & 0xFF)] ^ t3[(s2 >>> 24)] ^ keySchedule[(r + 3)];

        // This last round uses plain S-box bytes with no mixing tables. Its result is both this
        // block's keystream and the next block's input.
        k0 = ((s[(t0p & 0xFF)] & 0xFF ^ (s[(t1p >> 8 & 0xFF)] & 0xFF) << 8 ^ (s[(t2p >> 16 & 0xFF)] & 0xFF) << 16 ^ s[(t3p >>> 24)] << 24) ^ keySchedule[(r + 4 + 0)]);
        k1 = ((s[(t1p & 0xFF)] & 0xFF ^ (s[(t2p >> 8 & 0xFF)] & 0xFF) << 8 ^ (s[(t3p >> 16 & 0xFF)] & 0xFF) << 16 ^ s[(t0p >>> 24)] << 24) ^ keySchedule[(r + 4 + 1)]);
        k2 = ((s[(t2p & 0xFF)] & 0xFF ^ (s[(t3p >> 8 & 0xFF)] & 0xFF) << 8 ^ (s[(t0p >> 16 & 0xFF)] & 0xFF) << 16 ^ s[(t1p >>> 24)] << 24) ^ keySchedule[(r + 4 + 2)]);
        k3 = ((s[(t3p & 0xFF)] & 0xFF ^ (s[(t0p >> 8 & 0xFF)] & 0xFF) << 8 ^ (s[(t1p >> 16 & 0xFF)] & 0xFF) << 16 ^ s[(t2p >>> 24)] << 24) ^ keySchedule[(r + 4 + 3)]);
      }
      // Even positions take a word's high 16 bits and odd positions its low 16 bits. For example,
      // i=9 gives i%8=1, so it uses the low half of k0 from the block made at i=8.
      switch (i % 8) {
        case 0:
          chars[i] = ((char)(chars[i] ^ k0 >> 16));
          break;
        case 1:
          chars[i] = ((char)(chars[i] ^ k0));
          break;
        case 2:
          chars[i] = ((char)(chars[i] ^ k1 >> 16));
          break;
        case 3:
          chars[i] = ((char)(chars[i] ^ k1));
          break;
        case 4:
          chars[i] = ((char)(chars[i] ^ k2 >> 16));
          break;
        case 5:
          chars[i] = ((char)(chars[i] ^ k2));
          break;
        case 6:
          chars[i] = ((char)(chars[i] ^ k3 >> 16));
          break;
        case 7:
          chars[i] = ((char)(chars[i] ^ k3));
          break;
      }
    }
    // XOR undoes itself, so passing the output back in from the same caller restores the input.
    return new String(chars);
  }
  
  /**
   * Slot 0 holds the S-box and slots 1 to 4 the round tables. Slot 5 holds the key schedule, slot
   * 6 the mask words and slot 7 the caller depth.
   */
  private static Object[] cipherTables = null;
  
  private static final void initCipherTables()
  {
    int[] powTable = new int[256];
    byte[] sBox = new byte[256];
    int[] s0 = new int[256];
    int[] s1 = new int[256];
    int[] s2 = new int[256];
    int[] s3 = new int[256];
    int[] rcon = new int[30];
    for (int i = 0, x = 1; i < 256; i++)
    {
      powTable[i] = x;
      // This multiplies x by 3 in GF(2^8), reducing by 283 (0x11B) when bit 8 is set, so powTable
      // lists the powers of 3.
      x ^= (x << 1) ^ ((x >>> 7) * 283);
    }
    // Zero has no inverse, so its entry is set here.
    sBox[0] = 99;
    for (int i = 0; i < 255; i++)
    {
      // powTable[255-i] is the inverse of powTable[i]. Copying x into the upper byte makes the
      // shifts below act as 8-bit rotations.
      int x = powTable[(255 - i)];
      x |= x << 8;
      x ^= x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7;
      x ^= 99;
      sBox[powTable[i]] = ((byte)x);
    }
    for (int i = 0; i < 256; i++)
    {
      int x = sBox[i] & 0xFF;
      // x2 is 2x in the field. Each entry packs 3x, x, x and 2x.
      int x2 = (x << 1) ^ (x >>> 7) * 283;
      s0[i] = ((x ^ x2) << 24 ^ x << 16 ^ x << 8 ^ x2);
      // In Java a shift of -8 on an int uses 24, so this rotates left by 8.
      s1[i] = (s0[i] << 8 | s0[i] >>> -8);
      s2[i] = (s0[i] << 16 | s0[i] >>> -16);
      s3[i] = (s0[i] << 24 | s0[i] >>> -24);
    }
    // The key expansion only reads the first 10 constants.
    for (int tempCounter = 0, rconpow = 1; tempCounter < 30; tempCounter++)
    {
      rcon[tempCounter] = rconpow;
      rconpow = rconpow << 1 ^ (rconpow >>> 7) * 283;
    }
    // placeholder 16-byte key
    byte[] key = new byte[16];
    int[] w = new int[44];
    for (int tempInt = 0, tempCounter = 0; tempInt < 16; tempInt += 4, tempCounter++)
    {
      // Words are packed little-endian, with byte 0 lowest.
      w[tempCounter] = (key[tempInt] & 0xFF | (key[(tempInt + 1)] & 0xFF) << 8 | (key[(tempInt + 2)] & 0xFF) << 16 | key[(tempInt + 3)] << 24);
    }
    for (int tempCounter = 4; tempCounter < 44; tempCounter++)
    {
      // The index expression reduces to tempCounter-1.
      int temp = w[(((tempCounter - 1 >> 2) * 4 + (tempCounter - 1 & 0x3)))];
      if (tempCounter % 4 == 0) {
        // On little-endian words, rotating right by 8 performs the standard RotWord byte rotation.
        temp = subWord(sBox, rotateRight(temp, 8)) ^ rcon[(tempCounter / 4 - 1)];
      }
      w[(((tempCounter >> 2) * 4 + (tempCounter & 0x3)))] = (temp ^ w[(((tempCounter - 4 >> 2) * 4 + (tempCounter - 4 & 0x3)))]);
    }
    int[] kMask = { -996147195, -21234695, -1833243941, -1080518461 };
    
    cipherTables = new Object[] { sBox, s0, s1, s2, s3, w, kMask, null };
    

    // This must run after cipherTables is assigned, because it writes slot 7.
    locateCaller();
  }

  /**
   * A negative shift acts as 32-shift, so this is a true rotation.
   */
  private static final int rotateRight(int value, int shift) { return value << -shift | value >>> shift; }
  
  private static final int subWord(byte[] sBox, int value)
  {
    return sBox[value & 0xFF] & 0xFF
        | (sBox[value >> 8 & 0xFF] & 0xFF) << 8
        | (sBox[value >> 16 & 0xFF] & 0xFF) << 16
        | sBox[value >> 24 & 0xFF] << 24;
  }
  
  // Stores the stack depth of the frame whose class and method name hash matches the marker.
  private static final void locateCaller()
  {
    try
    {
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      // The loop starts at 1, skipping the getStackTrace frame at index 0.
      for (int i = 1, len = stack.length; i < len; i++)
      {
        StringBuilder builder = new StringBuilder();
        try
        {
          builder.append(stack[i].getClassName());
          builder.append(stack[i].getMethodName());
        } catch (Exception localException2) {
          // If a name cannot be read, depth 4 is recorded and the search continues.
          cipherTables[7] = Integer.valueOf(4);
        }
        // The first frame whose hash matches wins and ends the search.
        if (builder.toString().hashCode() == -758043087) {
          cipherTables[7] = Integer.valueOf(i);
          return;
        }
      }
    }
    catch (Exception localException1) {
      // Depth 3 is recorded if capturing the stack fails.
      cipherTables[7] = Integer.valueOf(3);
    }
  }
}
