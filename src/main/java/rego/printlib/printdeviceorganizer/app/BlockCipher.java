/*
 * Scrambles one 8-byte block as four 16-bit words over sixteen rounds, keyed only by a 64-entry
 * table that every constructor refills with fixed values. decryptBlock undoes encryptBlock step by
 * step in reverse, so decrypting an encrypted block gives back the input. A static helper XORs
 * bytes with a repeating key string.
 */
package rego.printlib.printdeviceorganizer.app;

public final class BlockCipher
{
	  public byte[] state;
	  // shared by all instances and rebuilt by every constructor call
	  private static int[] table;

	  BlockCipher() {
	    table = new int[64];
	    initTable();
	    this.state = new byte[8];
	  }

	  /**
	   * The result can carry bits above bit 15, which callers strip with & 65535: 0x8001 rotated
	   * by 1 gives 0x10003, which is masked to 0x0003.
	   */
	  private static int rotateLeft(int n, int n2) {
	    int n3 = n & 65535;
	    return n3 << n2 | n3 >> 16 - n2;
	  }

	  private static void initTable() {
	    for (int i = 0; i < 63; i++) {
	      table[i] = 31354;
	    }
	    table[63] = 57978;
	  }

	  private static int rotateRight(int n, int n2) {
	    int n3 = n & 65535;
	    return n3 >> n2 | n3 << 16 - n2;
	  }

	  /**
	   * output must hold at least input.length bytes or ArrayIndexOutOfBoundsException is thrown,
	   * and output bytes past input.length are left as they were.
	   */
	  static void xorWithKey(byte[] input, byte[] output) {
	    int passwordLength = "KEY_PLACEHOLDER".length();
	    byte[] passwordByte = "KEY_PLACEHOLDER".getBytes();

	    for (int i = 0; i < input.length; i++) {
	      output[i] = (byte) (input[i] ^ passwordByte[(i % passwordLength)]);
	    }
	  }

	  // 16-bit words are read and written little endian
	  final void encryptBlock(byte[] input, byte[] output2) {
	    int r0 = (input[1] & 0xff) << 8 | input[0] & 0xff;
	    int r1 = (input[3] & 0xff) << 8 | input[2] & 0xff;
	    int r2 = (input[5] & 0xff) << 8 | input[4] & 0xff;
	    int r3 = (input[7] & 0xff) << 8 | input[6] & 0xff;

	    for (int i = 0; i < 16; i++) {
	      int k = i * 4;
	      // Addition binds tighter than &, so the sum is reduced modulo 65536 before the rotation.
	      r0 = rotateLeft(r0 + ((~r3 & r1) + (r2 & r3) + table[k]) & 65535, 1) & 65535;
	      r1 = rotateLeft(r1 + ((~r0 & r2) + (r3 & r0) + table[k + 1]) & 65535, 2) & 65535;
	      r2 = rotateLeft(r2 + ((~r1 & r3) + (r0 & r1) + table[k + 2]) & 65535, 3) & 65535;
	      r3 = rotateLeft(r3 + ((~r2 & r0) + (r1 & r2) + table[k + 3]) & 65535, 5) & 65535;

	      // extra mixing after the fifth and the eleventh round
	      if ((i == 4) || (i == 10)) {
	        // The entry is picked by the low six bits of the previous word, e.g. r3 = 0x0047
	        // selects entry 7.
	        r0 = r0 + table[(r3 & 63)] & 65535;
	        r1 = r1 + table[(r0 & 63)] & 65535;
	        r2 = r2 + table[(r1 & 63)] & 65535;
	        r3 = r3 + table[(r2 & 63)] & 65535;
	      }
	    }

	    output2[0] = (byte) r0;
	    output2[1] = (byte) (r0 >> 8);
	    output2[2] = (byte) r1;
	    output2[3] = (byte) (r1 >> 8);
	    output2[4] = (byte) r2;
	    output2[5] = (byte) (r2 >> 8);
	    output2[6] = (byte) r3;
	    output2[7] = (byte) (r3 >> 8);
	  }

	  /**
	   * Runs the rounds from 15 down to 0 and restores r3 first because encryptBlock changed it
	   * last, while the other words still hold their later values.
	   */
	  final void decryptBlock(byte[] input, byte[] output2) {
	    int r0 = (input[1] & 0xff) << 8 | input[0] & 0xff;
	    int r1 = (input[3] & 0xff) << 8 | input[2] & 0xff;
	    int r2 = (input[5] & 0xff) << 8 | input[4] & 0xff;
	    int r3 = (input[7] & 0xff) << 8 | input[6] & 0xff;

	    for (int i = 15; i >= 0; i--) {
	      // Mixing followed rounds 4 and 10 when encrypting, so here it is undone before those
	      // rounds.
	      if ((i == 4) || (i == 10)) {
	        r3 = r3 - table[(r2 & 63)] & 65535;
	        r2 = r2 - table[(r1 & 63)] & 65535;
	        r1 = r1 - table[(r0 & 63)] & 65535;
	        r0 = r0 - table[(r3 & 63)] & 65535;
	      }

	      int k = i * 4;
	      r3 = (rotateRight(r3, 5) & 65535) - ((~r2 & r0) + (r1 & r2) + table[k + 3]) & 65535;
	      r2 = (rotateRight(r2, 3) & 65535) - ((~r1 & r3) + (r0 & r1) + table[k + 2]) & 65535;
	      r1 = (rotateRight(r1, 2) & 65535) - ((~r0 & r2) + (r3 & r0) + table[k + 1]) & 65535;
	      r0 = (rotateRight(r0, 1) & 65535) - ((~r3 & r1) + (r2 & r3) + table[k]) & 65535;
	    }

	    output2[0] = (byte) r0;
	    output2[1] = (byte) (r0 >> 8);
	    output2[2] = (byte) r1;
	    output2[3] = (byte) (r1 >> 8);
	    output2[4] = (byte) r2;
	    output2[5] = (byte) (r2 >> 8);
	    output2[6] = (byte) r3;
	    output2[7] = (byte) (r3 >> 8);
	  }
	}
