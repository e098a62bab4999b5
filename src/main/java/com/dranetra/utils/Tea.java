/*
 * Encrypts and decrypts strings made of a prefix, a split symbol and a tail; the prefix stays
 * readable and only the tail goes through the Tiny Encryption Algorithm with a key built from the
 * key string. encrypt pads the tail's UTF-8 bytes with spaceByte up to whole 8-byte blocks, runs
 * them through Tea_Encode and appends the result after the raw prefix bytes. decrypt finds the
 * split byte, runs the whole blocks after it through Tea_Decode and strips trailing pad
 * characters. Text without the split symbol passes through both methods as plain bytes or chars.
 */
package com.dranetra.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class Tea {

	public static byte[] encrypt(String text, String key, char splitSymbol,
			byte spaceByte) {
		byte[] result = null;

		// Everything up to and including the first split symbol is copied unencrypted; when there
		// is no split symbol, the whole text is returned as UTF-8 bytes instead.
		int index = text.indexOf(splitSymbol);
		if (index >= 0) {
			int prefixLength = index + 1;
			String stringPostBin = text.substring(prefixLength);
			// pad the part after the split symbol to a multiple of 8 UTF-8 bytes
			int remainder = stringPostBin.getBytes(Charset.forName("UTF-8")).length % 8;
			// Tea_Encode reads whole 8-byte blocks, so the tail must be a multiple of 8 bytes; for
			// example, a 3-byte tail gets 5 pad characters and a 16-byte tail gets none.
			if (remainder != 0) {
				int count = (8 - remainder);
				for (int i = 0; i < count; i++) {
					char[] chars = {(char) spaceByte};
					String space = new String(chars);
					stringPostBin += space;
				}
			}
			byte[] bin;
			try {
				bin = stringPostBin.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				char[] textCharArray = stringPostBin.toCharArray();
				bin = new byte[textCharArray.length];
				for (int i = 0; i < textCharArray.length; i++) {
					bin[i] = (byte)textCharArray[i];
				}
			}
			byte[] postBin = Tea.Tea_Encode(bin, key);

			// Worked example: "ab|xyz" gives prefixLength 3 and an 8-byte padded tail, so the
			// result holds 11 bytes: 'a', 'b', '|' and then the 8 cipher bytes.
			result = new byte[bin.length + prefixLength];
			char[] textChars = text.toCharArray();
			byte[] preBin = new byte[textChars.length];
			// Each prefix char is narrowed to its low 8 bits before it is copied.
			for (int j = 0; j < textChars.length; j++) {
				preBin[j] = (byte)textChars[j];
			}
			for (int j = 0; j < prefixLength; j++) {
				result[j] = preBin[j];
			}
			for (int k = 0; k < postBin.length; k++) {
				result[prefixLength + k] = postBin[k];
			}
		} else {
			try {
				result = text.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				char[] textCharArray = text.toCharArray();
				result = new byte[textCharArray.length];
				for (int i = 0; i < textCharArray.length; i++) {
					result[i] = (byte)textCharArray[i];
				}
			}
		}

		return result;
	}

	public static String decrypt(byte[] bin, String key, char splitSymbol,
			byte spaceByte, int formatFlag) {
		byte[] block = {};
		byte[] cipherText = {};
		int index = 0;
		// The split position is the first byte whose value equals the symbol's char code; index is
		// the offset just after it, so 0 means the symbol was not found.
		for (int i = 0; i < bin.length; i++) {
			if (bin[i] == splitSymbol) {
				index = i + 1;
				break;
			}
		}
		if (index > 0) {
			// Bytes past the last whole 8-byte block are dropped, because Tea_Decode reads full
			// blocks only.
			int correct = (bin.length - index) % 8;
			block = new byte[bin.length - index - correct];
			for (int j = 0; j < block.length; j++) {
				block[j] = bin[j + index];
			}
			cipherText = Tea.Tea_Decode(block, key);
			// The prefix leaves out the split byte and is decoded with the platform default
			// charset.
			String result = new String(bin, 0, index - 1);
			if (formatFlag == 1) {
				try {
					result = result + new String(cipherText, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					char[] textCharArray = new char[cipherText.length];
					for (int i = 0; i < cipherText.length; i++) {
						textCharArray[i] = (char)cipherText[i];
					}
					result = result + new String(textCharArray);
				}
			} else {
				result = result + new String(MiscUtils.convertWindows1252ToUTF8(cipherText));
			}
			// Walks back over at most 8 trailing spaceByte chars; if all 8 checked chars match,
			// the loop never breaks, lastPosition keeps the full length and nothing is removed.
			int lastPosition = result.length();
			int stringPosition = result.length() - 1;
			for (int i = 0; i < 8; i++) {
				if (result.charAt(stringPosition) == spaceByte)
					stringPosition--;
				else {
					lastPosition = stringPosition + 1;
					break;
				}
			}
			result = result.substring(0, lastPosition);
			return result;
		} else {
			if (formatFlag == 1) {
				try {
					return new String(bin, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					char[] textCharArray = new char[bin.length];
					for (int i = 0; i < bin.length; i++) {
						textCharArray[i] = (char)bin[i];
					}
					return new String(textCharArray);
				}
			} else {
				return new String(MiscUtils.convertWindows1252ToUTF8(bin));
			}
		}
	}

	private static byte[] Tea_Encode(byte[] text, String stringKey) {
		int b1, b2;
		int[] buffer = new int[2];
		// Each 8-byte block is read as two big-endian ints, encrypted, and written back in the
		// same byte order; the input length must be a multiple of 8, or the block reads run past
		// the end.
		int[] vk = FormatKey(stringKey);
		byte[] cipherText = new byte[text.length];
		for (int i = 0; i < text.length; i += 8) {
			b1 = ((text[i] & 0xff) << 24)
					| ((text[i + 1] & 0xff) << 16)
					| ((text[i + 2] & 0xff) << 8) | ((text[i + 3] & 0xff));
			b2 = ((text[i + 4] & 0xff) << 24)
					| ((text[i + 5] & 0xff) << 16)
					| ((text[i + 6] & 0xff) << 8) | ((text[i + 7] & 0xff));
			buffer[0] = b1;
			buffer[1] = b2;

			buffer = code(buffer, vk);

			cipherText[i] = (byte)(buffer[0] >> 24);
			cipherText[i + 1] = (byte)(buffer[0] >> 16);
			cipherText[i + 2] = (byte)(buffer[0] >> 8);
			cipherText[i + 3] = (byte)(buffer[0]);
			cipherText[i + 4] = (byte)(buffer[1] >> 24);
			cipherText[i + 5] = (byte)(buffer[1] >> 16);
			cipherText[i + 6] = (byte)(buffer[1] >> 8);
			cipherText[i + 7] = (byte)(buffer[1]);
		}
		return cipherText;
	}

	private static byte[] Tea_Decode(byte[] cipherText, String stringKey) {
		int[] v = new int[2];

		int b1, b2;
		int[] buffer = new int[2];
		int[] vk = FormatKey(stringKey);
		byte[] text = new byte[cipherText.length];
		for (int i = 0; i < cipherText.length; i += 8) {
			b1 = ((cipherText[i] & 0xff) << 24)
					| ((cipherText[i + 1] & 0xff) << 16)
					| ((cipherText[i + 2] & 0xff) << 8)
					| ((cipherText[i + 3] & 0xff));
			b2 = ((cipherText[i + 4] & 0xff) << 24)
					| ((cipherText[i + 5] & 0xff) << 16)
					| ((cipherText[i + 6] & 0xff) << 8)
					| ((cipherText[i + 7] & 0xff));
			v[0] = b1;
			v[1] = b2;

			buffer = decode(v, vk);

			text[i] = (byte)(buffer[0] >> 24);
			text[i + 1] = (byte)(buffer[0] >> 16);
			text[i + 2] = (byte)(buffer[0] >> 8);
			text[i + 3] = (byte)(buffer[0]);
			text[i + 4] = (byte)(buffer[1] >> 24);
			text[i + 5] = (byte)(buffer[1] >> 16);
			text[i + 6] = (byte)(buffer[1] >> 8);
			text[i + 7] = (byte)(buffer[1]);
		}
		return text;
	}

	/**
	 * Packs the low 8 bits of the first four chars into one int, with the first char most
	 * significant.
	 */
	private static int ConvertStringToUInt(String key) {
		return (key.charAt(0) & 0xff) << 24 | (key.charAt(1) & 0xff) << 16
				| (key.charAt(2) & 0xff) << 8 | (key.charAt(3) & 0xff);
	}

	/**
	 * Makes one int from each 4-char group; the key length must be a multiple of 4 and at most 16,
	 * and words past the end of the key keep their initial value.
	 */
	private static int[] FormatKey(String stringKey) {
		int[] vk = new int[4];
		String sub = null;
		for (int i = 0, k = 0; i < stringKey.length(); i += 4, k++) {
			sub = stringKey.substring(i, i + 4);
			vk[k] = ConvertStringToUInt(sub);
		}
		return vk;
	}

	private static int[] code(int[] v, int[] k) {
		int y = v[0];
		int z = v[1];
		int sum = 0;
		int delta = 0x9e3779b9;
		int a = k[0], b = k[1], c = k[2], d = k[3];
		int n = 32;

		// Java applies + before ^, so each step computes ((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) +
		// b); int overflow wraps modulo 2^32, which the round arithmetic relies on.
		while (n-- > 0) {
			sum += delta;
			y += (z << 4) + a ^ z + sum ^ (z >>> 5) + b;
			z += (y << 4) + c ^ y + sum ^ (y >>> 5) + d;
		}

		return new int[]{y, z};
	}

	private static int[] decode(int[] v, int[] k) {
		int y = v[0];
		int z = v[1];
		// The start value is delta added 32 times with 32-bit wraparound, which is the sum code
		// ends with, so the rounds run in reverse order and undo z before y.
		int sum = 0xc6ef3720; // Decode
		int delta = 0x9e3779b9;
		int a = k[0], b = k[1], c = k[2], d = k[3];
		int n = 32;

		while (n-- > 0) {
			z -= (y << 4) + c ^ y + sum ^ (y >>> 5) + d;
			y -= (z << 4) + a ^ z + sum ^ (z >>> 5) + b;
			sum -= delta;
		}

		return new int[]{y, z};
	}
}
