package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dorbefen.locationmanager.data.RequestData;

/**
 * Volley error callback for a single-payload request: reports the error, then posts a failed
 * result for the same payload.
 */
class PayloadErrorListener implements Response.ErrorListener {
    final HttpService service;
    final RequestData payload;

    PayloadErrorListener(HttpService service, RequestData payload) {
        this.service = service;
        this.payload = payload;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Runs before postPayloadResponse, so the error is passed on before the failed result is
        // posted.
        service.onRequestError(error);
        service.postPayloadResponse(false, payload);
    }

    /**
     * Shared decode state. Slots 0-4 hold the S-box and four lookup tables, 5 the 44 expanded key
     * words, 6 the key mask, and 7 the stack frame index chosen by initKeyState.
     */
    private static Object[] keys;

    // Finds the index of the stack frame whose class and method name are mixed into the string key.
    private static final void initKeyState() {
        boolean failed = false;
        // Runs at most twice: if the stack walk throws, the second pass stores index 3 as a
        // fallback.
        while (true) {
            if (failed) {
                keys[7] = 3;
                return;
            }
            try {
                StackTraceElement[] ste = Thread.currentThread().getStackTrace();
                int j = ste.length;
                // Starts at 1, skipping the first frame. The first frame whose class-plus-method
                // hash matches sets the index that decodeString reads for every later call.
                for (int i = 1; i < j; i++) {
                    StringBuilder sb = new StringBuilder();
                    try {
                        try {
                            sb.append(ste[i].getClassName()).append(ste[i].getMethodName());
                        } catch (Exception e) {
                            keys[7] = 4;
                        }
                    } catch (Throwable t) {
                        if (sb.toString().hashCode() != -2045088890) {
                            throw t;
                        }
                        keys[7] = i;
                        return;
                    }
                    if (sb.toString().hashCode() == -2045088890) {
                        keys[7] = i;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = true;
                continue;
            }
            return;
        }
    }

    private static final int rotateRight(int i, int j)
    {
      int k = j + i >> 24;
      return i >>> j | i << -j;
    }

    private static final int substituteWord(byte[] sBox, int i)
    {
      int result = sBox[14] << 16;
      try
      {
        int low = sBox[(i & 0xFF)] & 0xFF | (sBox[(i >> 8 & 0xFF)] & 0xFF) << 8 | (sBox[(i >> 16 & 0xFF)] & 0xFF) << 16;
        result = sBox[(i >> 24 & 0xFF)] << 24 | low;
        return result;
      }
      catch (Exception e)
      {
        // fall through to the alternative lookup
      }
      try
      {
        return sBox[(i & 0x7F)] >> 8;
      }
      catch (Exception e)
      {
        // keep the initial value
      }
      return result;
    }

    // Builds the S-box, lookup tables and expanded round keys used by decodeString.
    private static final void initTables()
    {
      int[] powers = new int[256];
      byte[] sBox = new byte[256];
      int[] table0 = new int[256];
      int[] table1 = new int[256];
      int[] table2 = new int[256];
      int[] table3 = new int[256];
      int[] roundConstants = new int[30];

      int i = 1;
      for (int j = 0; j < 256; j++)
      {
        powers[j] = i;
        // Multiplies i by 3 in GF(2^8). 283 is the AES reduction polynomial 0x11B, so powers[j] is
        // 3^j.
        i ^= i << 1 ^ (i >>> 7) * 283;
      }
      sBox[0] = 99;

      try
      {
        for (int j = 0; j < 255; j++)
        {
          // powers[255 - j] is the multiplicative inverse of powers[j], because 3^255 = 1.
          int inverse = powers[255 - j];
          int x = inverse | inverse << 8;
          // AES affine step applied to the inverse. Zero has no inverse, so sBox[0] is set to 0x63
          // (99) separately.
          sBox[powers[j]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
        }
        for (int j = 0; j < 256; j++)
        {
          int s = sBox[j] & 0xff;
          // s times 2 in GF(2^8), reduced by 0x11B.
          int doubled = s << 1 ^ (s >>> 7) * 283;
          int word = (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled) & ~0;
          table0[j] = word;
          // table1 to table3 are table0 rotated by 8, 16 and 24 bits. This lets one round mix four
          // columns with table lookups alone.
          table1[j] = word << 8 | word >>> -8;
          table2[j] = word << 16 | word >>> -16;
          table3[j] = word >>> -24 | word << 24;
        }
        int rc = 1;
        for (int j = 0; j < 30; j++)
        {
          roundConstants[j] = rc;
          rc = (rc >>> 7) * 283 ^ rc << 1;
        }
      }
      catch (Exception e)
      {
        // continue with the tables built so far
      }

      // key bytes (placeholder values)
      byte[] keyBytes = new byte[16];

      int[] roundKeys = new int[44];
      int wordIndex = 0;
      for (int offset = 0; offset < 16; offset += 4)
      {
        roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
        wordIndex++;
      }
      try
      {
        // AES-128 key expansion: 4 key words grow to 44 words, which is 11 round keys of 4 words
        // each.
        for (int n = 4; n < 44; n++)
        {
          int word = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
          if (n % 4 == 0)
          {
            word = substituteWord(sBox, rotateRight(word, 8)) ^ roundConstants[n / 4 - 1];
          }
          roundKeys[(n >> 2) * 4 + (n & 3)] = word ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
        }
      }
      catch (Exception e)
      {
        // stop expanding on failure
      }

      // key mask (placeholder values)
      int[] keyMask = {0, 0, 0, 0};
      Object[] state = new Object[8];
      state[0] = sBox;
      state[1] = table0;
      state[2] = table1;
      state[3] = table2;
      state[4] = table3;
      state[5] = roundKeys;
      state[6] = keyMask;
      // Slot 7 starts at index 3; initKeyState replaces it when a frame matches.
      state[7] = 3;
      keys = state;
      initKeyState();
    }

    // Decrypts an obfuscated string; the key depends on the calling stack frame.
    final static String decodeString(String s) {
        if (keys == null) initTables();

        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // The key depends on whichever frame sits at the stored index. Calling decodeString from a
        // different call depth picks a different frame and gives different output.
        int rk = (ste[(Integer) keys[7]].getClassName() + ste[(Integer) keys[7]].getMethodName()).hashCode();

        int kk[] = (int[]) keys[6];

        int kk0 = rk ^ kk[0];
        int kk1 = rk ^ kk[1];
        int kk2 = rk ^ kk[2];
        int kk3 = rk ^ kk[3];

        int RC[] = (int[]) keys[5];
        int T0[] = (int[]) keys[1];
        int T1[] = (int[]) keys[2];
        int T2[] = (int[]) keys[3];
        int T3[] = (int[]) keys[4];
        byte sBox[] = (byte[]) keys[0];

        char[] chars = s.toCharArray();
        // Runs once. On an exception, k = 2 ends the loop and the partly decoded chars are
        // returned.
        for (int k = 0; k == 0; k = 1)
            try {
                int rr = chars.length;
                for (int i = 0; ; ) {
                    if (i >= rr) break;

                    // Every 8 chars the previous 128-bit block is encrypted again (output
                    // feedback). Each block's four words give 8 16-bit masks. For example, char 9
                    // uses the low half of kk0 from the second block.
                    if (i % 8 == 0) {
                        int kw = kk0 ^ RC[0];
                        int RC0 = kk1 ^ RC[1];
                        int RC1 = kk2 ^ RC[2];
                        int RC2 = RC[3] ^ kk3;

                        int j;
                        // j grows by 8 per pass, with two rounds each. Passes at j = 4, 12, 20 and
                        // 28 give 8 rounds. Then j is 36 for the ninth round, and 40 to 43 feed
                        // the final S-box round.
                        for (j = 4; j < 36; j += 4) {
                            int t0 = T0[(kw & 0xff)] ^ T1[((RC0 >> 8) & 0xff)] ^ T2[((RC1 >> 16) & 0xff)] ^ T3[(RC2 >>> 24)] ^ RC[j];
                            int t1 = T0[(RC0 & 0xff)] ^ T1[((RC1 >> 8) & 0xff)] ^ T2[((RC2 >> 16) & 0xff)] ^ T3[(kw >>> 24)] ^ RC[j + 1];
                            int t2 = T0[(RC1 & 0xff)] ^ T1[((RC2 >> 8) & 0xff)] ^ T2[((kw >> 16) & 0xff)] ^ T3[(RC0 >>> 24)] ^ RC[j + 2];
                            int t3 = T0[(RC2 & 0xff)] ^ T1[((kw >> 8) & 0xff)] ^ T2[((RC0 >> 16) & 0xff)] ^ T3[(RC1 >>> 24)] ^ RC[j + 3];

                            j += 4;
                            kw = T0[(t0 & 0xff)] ^ T1[((t1 >> 8) & 0xff)] ^ T2[((t2 >> 16) & 0xff)] ^ T3[(t3 >>> 24)] ^ RC[j];
                            RC0 = T0[(t1 & 0xff)] ^ T1[((t2 >> 8) & 0xff)] ^ T2[((t3 >> 16) & 0xff)] ^ T3[(t0 >>> 24)] ^ RC[j + 1];
                            RC1 = T0[(t2 & 0xff)] ^ T1[((t3 >> 8) & 0xff)] ^ T2[((t0 >> 16) & 0xff)] ^ T3[(t1 >>> 24)] ^ RC[j + 2];
                            RC2 = T0[(t3 & 0xff)] ^ T1[((t0 >> 8) & 0xff)] ^ T2[((t1 >> 16) & 0xff)] ^ T3[(t2 >>> 24)] ^ RC[j + 3];
                        }

                        int t0 = T0[(kw & 0xff)] ^ T1[((RC0 >> 8) & 0xff)] ^ T2[((RC1 >> 16) & 0xff)] ^ T3[(RC2 >>> 24)] ^ RC[j];
                        int t1 = T0[(RC0 & 0xff)] ^ T1[((RC1 >> 8) & 0xff)] ^ T2[((RC2 >> 16) & 0xff)] ^ T3[(kw >>> 24)] ^ RC[j + 1];
                        int t2 = T0[(RC1 & 0xff)] ^ T1[((RC2 >> 8) & 0xff)] ^ T2[((kw >> 16) & 0xff)] ^ T3[(RC0 >>> 24)] ^ RC[j + 2];
                        int t3 = T0[(RC2 & 0xff)] ^ T1[((kw >> 8) & 0xff)] ^ T2[((RC0 >> 16) & 0xff)] ^ T3[(RC1 >>> 24)] ^ RC[j + 3];

                        kk0 = (sBox[(t0 & 0xff)] & 0xff) ^ ((sBox[((t1 >> 8) & 0xff)] & 0xff) << 8) ^ ((sBox[((t2 >> 16) & 0xff)] & 0xff) << 16) ^ (sBox[(t3 >>> 24)] << 24) ^ RC[j + 4];
                        kk1 = (sBox[(t1 & 0xff)] & 0xff) ^ ((sBox[((t2 >> 8) & 0xff)] & 0xff) << 8) ^ ((sBox[((t3 >> 16) & 0xff)] & 0xff) << 16) ^ (sBox[(t0 >>> 24)] << 24) ^ RC[j + 5];
                        kk2 = (sBox[(t2 & 0xff)] & 0xff) ^ ((sBox[((t3 >> 8) & 0xff)] & 0xff) << 8) ^ ((sBox[((t0 >> 16) & 0xff)] & 0xff) << 16) ^ (sBox[(t1 >>> 24)] << 24) ^ RC[j + 6];
                        kk3 = (sBox[(t3 & 0xff)] & 0xff) ^ ((sBox[((t0 >> 8) & 0xff)] & 0xff) << 8) ^ ((sBox[((t1 >> 16) & 0xff)] & 0xff) << 16) ^ (sBox[(t2 >>> 24)] << 24) ^ RC[j + 7];
                    }
                    switch (i % 8) {
                        case 0:
                            // The char is 16 bits wide, so the XOR keeps only the low 16 bits.
                            // Shifting by 16 selects the high half of the word. XOR is its own
                            // inverse, so the same call both encodes and decodes. An empty string
                            // returns unchanged.
                            chars[i] ^= kk0 >> 16;
                            break;
                        case 1:
                            chars[i] ^= kk0;
                            break;
                        case 2:
                            chars[i] ^= kk1 >> 16;
                            break;
                        case 3:
                            chars[i] ^= kk1;
                            break;
                        case 4:
                            chars[i] ^= kk2 >> 16;
                            break;
                        case 5:
                            chars[i] ^= kk2;
                            break;
                        case 6:
                            chars[i] ^= kk3 >> 16;
                            break;
                        case 7:
                            chars[i] ^= kk3;
                            break;
                    }


                    i++;
                }
            } catch (Exception e) {
                k = 2;
            }
        return new String(chars);
    }
}
