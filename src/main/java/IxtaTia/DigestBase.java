/*
 * Hashes bytes in 64-byte blocks. update fills block and runs compress each time the block fills.
 * digest pads the message, appends its bit length, and returns the leading digestBits bits of
 * state, most significant byte first. digest calls initState afterwards, so an overriding
 * initState also restarts the starting words.
 */
package IxtaTia;

/**
 * The SHA-256 rounds over {@code state}; the digest is the first {@code digestBits} bits of the
 * final state. Subclasses set digestBits and the starting words in initState.
 */
public abstract class DigestBase {
   /**
    * Holds one constant per round, read as K[t] in compress.
    */
   private static final int[] K = {
      0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
      0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
      0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
      0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
      0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
      0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
      0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
      0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2 };

   /**
    * The digest is digestBits/8 bytes taken from state, so 224 gives 28 bytes from state[0] to
    * state[6].
    */
   protected int digestBits;
   protected int[] state = new int[8];
   /**
    * Holds the partly filled block; the next byte goes to position count mod 64.
    */
   private byte[] block = new byte[64];
   /** Bytes of the message so far. */
   private long count;

   /** Starts a new message; subclasses then set the starting words. */
   public void initState() {
      count = 0;
   }

   public void update(byte[] data, int offset, int length) {
      for (int i = 0; i < length; i++) {
         // count is incremented before the check, so compress runs right after the 64th byte of
         // each block.
         block[(int) (count++ & 63)] = data[offset + i];
         if ((count & 63) == 0) {
            compress();
         }
      }
   }

   /** Pads the message, gives its digest and starts a new message. */
   public byte[] digest() {
      // The bit length is taken before padding, because the update call below advances count.
      long bits = count * 8;
      // Padding makes count plus the 0x80 byte and the zeros end at 56 mod 64, which leaves room
      // for the 8-byte length. For example, count 0 gives 56, count 55 gives 1, and count 56 gives
      // 64.
      int padLength = (int) ((55 - count) & 63) + 1;
      byte[] pad = new byte[padLength + 8];
      pad[0] = (byte) 0x80;
      for (int i = 0; i < 8; i++) {
         pad[padLength + i] = (byte) (bits >>> (56 - 8 * i));
      }
      update(pad, 0, pad.length);
      byte[] out = new byte[digestBits / 8];
      for (int i = 0; i < out.length; i++) {
         // Byte i is word i>>2 shifted right by 24-8*(i&3), which gives each word's bytes most
         // significant first.
         out[i] = (byte) (state[i >> 2] >>> (24 - 8 * (i & 3)));
      }
      initState();
      return out;
   }

   /**
    * Clones the arrays so both digests can go on hashing without sharing buffers.
    */
   protected void copyStateTo(DigestBase other) {
      other.digestBits = digestBits;
      other.state = state.clone();
      other.block = block.clone();
      other.count = count;
   }

   private void compress() {
      int[] w = new int[64];
      for (int t = 0; t < 16; t++) {
         // The first byte needs no mask, since shifting it left by 24 drops its sign bits.
         w[t] = (block[4 * t] << 24) | ((block[4 * t + 1] & 255) << 16) | ((block[4 * t + 2] & 255) << 8)
               | (block[4 * t + 3] & 255);
      }
      for (int t = 16; t < 64; t++) {
         int s0 = Integer.rotateRight(w[t - 15], 7) ^ Integer.rotateRight(w[t - 15], 18) ^ (w[t - 15] >>> 3);
         int s1 = Integer.rotateRight(w[t - 2], 17) ^ Integer.rotateRight(w[t - 2], 19) ^ (w[t - 2] >>> 10);
         w[t] = w[t - 16] + s0 + w[t - 7] + s1;
      }
      int a = state[0], b = state[1], c = state[2], d = state[3];
      int e = state[4], f = state[5], g = state[6], h = state[7];
      for (int t = 0; t < 64; t++) {
         int t1 = h + (Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25))
               + ((e & f) ^ (~e & g)) + K[t] + w[t];
         int t2 = (Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22))
               + ((a & b) ^ (a & c) ^ (b & c));
         h = g;
         g = f;
         f = e;
         e = d + t1;
         d = c;
         c = b;
         b = a;
         a = t1 + t2;
      }
      // Adding the working variables back chains this block onto the earlier ones; int overflow
      // wraps modulo 2^32 as the rounds need.
      state[0] += a;
      state[1] += b;
      state[2] += c;
      state[3] += d;
      state[4] += e;
      state[5] += f;
      state[6] += g;
      state[7] += h;
   }
}
