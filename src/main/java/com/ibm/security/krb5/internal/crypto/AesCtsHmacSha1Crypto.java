package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCtsHmacSha1Crypto extends CryptoBase {
	private static final int MIN_KEY_USAGE = 1;
	public static final int KEY_USAGE_1 = 1;
	public static final int KEY_USAGE_2 = 2;
	public static final int KEY_USAGE_3 = 3;
	public static final int KEY_USAGE_4 = 4;
	public static final int KEY_USAGE_5 = 5;
	public static final int KEY_USAGE_6 = 6;
	public static final int KEY_USAGE_7 = 7;
	public static final int KEY_USAGE_8 = 8;
	public static final int KEY_USAGE_9 = 9;
	public static final int KEY_USAGE_10 = 10;
	public static final int KEY_USAGE_11 = 11;
	public static final int KEY_USAGE_12 = 12;
	public static final int KEY_USAGE_13 = 13;
	public static final int KEY_USAGE_14 = 14;
	public static final int KEY_USAGE_15 = 15;
	public static final int KEY_USAGE_16 = 16;
	public static final int KEY_USAGE_17 = 17;
	public static final int KEY_USAGE_18 = 18;
	public static final int KEY_USAGE_19 = 19;
	public static final int KEY_USAGE_20 = 20;
	public static final int KEY_USAGE_21 = 21;
	public static final int KEY_USAGE_22 = 22;
	public static final int KEY_USAGE_23 = 23;
	public static final int KEY_USAGE_24 = 24;
	private static final int MAX_KEY_USAGE = 24;
	public static final byte KEY_DERIVATION_CHECKSUM = -103;
	public static final byte KEY_DERIVATION_ENCRYPTION = -86;
	public static final byte KEY_DERIVATION_INTEGRITY = 85;
	public static final int CONFOUNDER_SIZE = 16;
	public static final int KEY_MATERIAL_SIZE = 14;
	public static final int KEY_SIZE = 16;
	public static final int CHECKSUM_SIZE = 12;
	public static final int HMAC_SIZE = 12;
	public static final int DEFAULT_ITERATIONS = 4096;
	public static final int ITERATION_LIMIT = 1000000;
	public static ThreadLocal<Mac> mac;
	private static final byte[] EMPTY_BYTES;
	private static final byte[] ZERO_IV;
	private static HexDumpEncoder hexEncoder;
	private static String debugPrefix;
	private byte[] decrypted = null;
	private static String[] stringTable = {
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")),
			fromCharsXor(toCharsXor("")), fromCharsXor(toCharsXor("")) };

	static {
		AesCtsHmacSha1Crypto.mac = new ThreadLocal<Mac>();
		EMPTY_BYTES = new byte[] {};
		ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		AesCtsHmacSha1Crypto.hexEncoder = new HexDumpEncoder();
		AesCtsHmacSha1Crypto.debugPrefix = fromCharsXor(toCharsXor(""));
	}

	@Override
	public final byte[] decryptedData(final byte[] in) {
		return this.decrypted;
	}

	@Override
	public final byte[] encrypt(final byte[] in, final byte[] key, final byte[] iv)
			throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(AesCtsHmacSha1Crypto.stringTable[22]);
		return null;
	}

	@Override
	public final void decrypt(final byte[] ciphertext, final byte[] key, final byte[] iv)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(AesCtsHmacSha1Crypto.stringTable[22]);
	}

	@Override
	public final byte[] encrypt(final byte[] in, final byte[] key)
			throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(AesCtsHmacSha1Crypto.stringTable[22]);
		return null;
	}

	@Override
	public final void decrypt(final byte[] ciphertext, final byte[] key)
			throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(AesCtsHmacSha1Crypto.stringTable[22]);
	}

	@Override
	public final void decrypt(final byte[] ciphertext, final byte[] key,
			final int usage) throws KrbApErrException, KrbCryptoException {
		this.decrypt(ciphertext, key, null, usage);
	}

	@Override
	public final void decrypt(final byte[] ciphertext, final byte[] key,
			byte[] iv, final int usage) throws KrbApErrException,
			KrbCryptoException {
		if (Krb5Debug.on(7)) {
			final Krb5Debug krb5Debug = new Krb5Debug(AesCtsHmacSha1Crypto.stringTable[9]
					+ Thread.currentThread().getName()
					+ AesCtsHmacSha1Crypto.stringTable[5]);
			krb5Debug.out(7, AesCtsHmacSha1Crypto.debugPrefix
					+ AesCtsHmacSha1Crypto.stringTable[10] + usage);
		}
		this.checkArguments(ciphertext, key, iv, usage);
		if (ciphertext.length < 12) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[6]);
		}
		if (iv == null) {
			iv = AesCtsHmacSha1Crypto.ZERO_IV;
		}
		byte[] derivedKey = null;
		byte[] integrityKey = null;
		try {
			final byte[] usageBytes = new byte[5];
			putIntBigEndian(usage, usageBytes);
			final int length = ciphertext.length - 12;
			final byte[] cipherText = new byte[length];
			System.arraycopy(ciphertext, 0, cipherText, 0, length);
			usageBytes[4] = KEY_DERIVATION_ENCRYPTION;
			derivedKey = deriveKey(key, usageBytes);
			final byte[] plainBlock = cipherCbc(cipherText, iv, derivedKey, Cipher.DECRYPT_MODE);
			final byte[] receivedChecksum = new byte[12];
			System.arraycopy(ciphertext, length, receivedChecksum, 0, 12);
			usageBytes[4] = KEY_DERIVATION_INTEGRITY;
			integrityKey = deriveKey(key, usageBytes);
			AesCtsHmacSha1Crypto.mac.set(Mac
					.getInstance(AesCtsHmacSha1Crypto.stringTable[11]));
			final byte[] checksum = hmacSha1Truncated(plainBlock, integrityKey);
			if (!MessageDigest.isEqual(checksum, receivedChecksum)) {
				if (Krb5Debug.on(7)) {
					final Krb5Debug krb5Debug2 = new Krb5Debug(
							AesCtsHmacSha1Crypto.stringTable[9]
									+ Thread.currentThread().getName()
									+ AesCtsHmacSha1Crypto.stringTable[5]);
					krb5Debug2.out(7, AesCtsHmacSha1Crypto.debugPrefix
							+ AesCtsHmacSha1Crypto.stringTable[7]);
					krb5Debug2
							.out(7,
									AesCtsHmacSha1Crypto.debugPrefix
											+ AesCtsHmacSha1Crypto.stringTable[12]
											+ new HexDumpEncoder()
													.encodeBuffer(receivedChecksum));
				}
				throw new KrbApErrException(31);
			}
			if (plainBlock.length < 16) {
				throw new KrbApErrException(31,
						AesCtsHmacSha1Crypto.stringTable[8], null);
			}
			// strip the 16-byte confounder
			final byte[] decrypted = new byte[plainBlock.length - 16];
			System.arraycopy(plainBlock, 16, decrypted, 0, decrypted.length);
			this.decrypted = decrypted;
			if (Krb5Debug.on(7)) {
				final Krb5Debug krb5Debug3 = new Krb5Debug(
						AesCtsHmacSha1Crypto.stringTable[9]
								+ Thread.currentThread().getName()
								+ AesCtsHmacSha1Crypto.stringTable[5]);
				final String dump = AesCtsHmacSha1Crypto.hexEncoder.encodeBuffer(this.decrypted);
				krb5Debug3.out(7, AesCtsHmacSha1Crypto.debugPrefix
						+ AesCtsHmacSha1Crypto.stringTable[4] + dump);
			}

		}
		catch (final KrbApErrException ex) {
			throw ex;
		}
		catch (final KrbCryptoException ex) {
			throw ex;
		}
		catch (final Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}
		finally {
			if (derivedKey != null) {
				Arrays.fill(derivedKey, (byte) 0);
			}
			if (integrityKey != null) {
				Arrays.fill(integrityKey, (byte) 0);
			}
		}
	}

	@Override
	public final byte[] encrypt(final byte[] plaintext, final byte[] key,
			final int usage) throws KrbCryptoException {
		return this.encrypt(plaintext, key, null, usage);
	}

	@Override
	public final byte[] encrypt(final byte[] plaintext, final byte[] key,
			byte[] iv, final int usage) throws KrbCryptoException {
		if (Krb5Debug.on(7)) {
			final Krb5Debug krb5Debug = new Krb5Debug(AesCtsHmacSha1Crypto.stringTable[9]
					+ Thread.currentThread().getName()
					+ AesCtsHmacSha1Crypto.stringTable[5]);
			krb5Debug.out(7, AesCtsHmacSha1Crypto.debugPrefix
					+ AesCtsHmacSha1Crypto.stringTable[29] + usage);
		}
		this.checkArguments(plaintext, key, iv, usage);
		if (iv == null) {
			iv = AesCtsHmacSha1Crypto.ZERO_IV;
		}
		byte[] derivedKey = null;
		byte[] integrityKey = null;
		try {
			final byte[] usageBytes = new byte[5];
			putIntBigEndian(usage, usageBytes);
			usageBytes[4] = KEY_DERIVATION_ENCRYPTION;
			derivedKey = deriveKey(key, usageBytes);
			usageBytes[4] = KEY_DERIVATION_INTEGRITY;
			integrityKey = deriveKey(key, usageBytes);
			int padding = 0;
			final int remainder = plaintext.length % 16;
			if (remainder != 0) {
				padding = 16 - remainder;
			}
			final byte[] confounder = RandomBytes.generate(16);
			final byte[] copy = new byte[confounder.length + plaintext.length + padding];
			System.arraycopy(confounder, 0, copy, 0, confounder.length);
			System.arraycopy(plaintext, 0, copy, confounder.length, plaintext.length);
			if (padding != 0) {
				Arrays.fill(copy, confounder.length + plaintext.length, copy.length,
						(byte) 0);
			}
			final byte[] encrypted = cipherCbc(copy, iv, derivedKey, Cipher.ENCRYPT_MODE);
			AesCtsHmacSha1Crypto.mac.set(Mac
					.getInstance(AesCtsHmacSha1Crypto.stringTable[11]));
			final byte[] checksum = hmacSha1Truncated(copy, integrityKey);
			final byte[] output = new byte[encrypted.length + checksum.length];
			System.arraycopy(encrypted, 0, output, 0, encrypted.length);
			System.arraycopy(checksum, 0, output, encrypted.length,
					checksum.length);
			if (Krb5Debug.on(7)) {
				final Krb5Debug krb5Debug2 = new Krb5Debug(
						AesCtsHmacSha1Crypto.stringTable[9]
								+ Thread.currentThread().getName()
								+ AesCtsHmacSha1Crypto.stringTable[5]);
				final String dump = AesCtsHmacSha1Crypto.hexEncoder.encodeBuffer(output);
				krb5Debug2.out(7, AesCtsHmacSha1Crypto.debugPrefix
						+ AesCtsHmacSha1Crypto.stringTable[28] + dump);
			}
			return output;
		}
		catch (final KrbCryptoException ex) {
			throw ex;
		}
		catch (final Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}
		finally {
			if (derivedKey != null) {
				Arrays.fill(derivedKey, (byte) 0);
			}
			if (integrityKey != null) {
				Arrays.fill(integrityKey, (byte) 0);
			}
		}
	}

	private void checkArguments(final byte[] ciphertext, final byte[] key,
			final byte[] iv, final int usage) {
		if (ciphertext == null) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[15]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[13]);
		}
		if (key.length != 16) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[16],
					new Integer[] { new Integer(16), new Integer(key.length) });
		}
		if (iv != null && iv.length != 16) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[14],
					new Integer[] { new Integer(16), new Integer(iv.length) });
		}
	}

	public static final byte[] cipherCbc(final byte[] data, byte[] iv,
			final byte[] key, final int opmode) throws KrbCryptoException {
		try {
			final Cipher instance = Cipher.getInstance(AesCtsHmacSha1Crypto.stringTable[21]);
			final SecretKeySpec keySpec = new SecretKeySpec(key,
					AesCtsHmacSha1Crypto.stringTable[21]);
			if (iv == null) {
				iv = AesCtsHmacSha1Crypto.ZERO_IV;
			}
			instance.init(opmode, keySpec, new IvParameterSpec(iv),
					new SecureRandom());
			final byte[] result = instance.doFinal(data);
			if (Krb5Debug.on(7)) {
				final Krb5Debug krb5Debug = new Krb5Debug(
						AesCtsHmacSha1Crypto.stringTable[9]
								+ Thread.currentThread().getName()
								+ AesCtsHmacSha1Crypto.stringTable[5]);
				final String dump = AesCtsHmacSha1Crypto.hexEncoder.encodeBuffer(result);
				krb5Debug.out(7, AesCtsHmacSha1Crypto.debugPrefix
						+ AesCtsHmacSha1Crypto.stringTable[20] + dump);
			}
			return result;
		}
		catch (final Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}
	}

	static final byte[] checksumWithMac(final byte[] data,
			final byte[] key, final Mac mac) throws KrbCryptoException {
		AesCtsHmacSha1Crypto.mac.set(mac);
		return hmacSha1Truncated(data, key);
	}

	static final byte[] hmacSha1Truncated(final byte[] data,
			final byte[] key) throws KrbCryptoException {
		byte[] digest = null;
		try {
			final SecretKeySpec secretKeySpec = new SecretKeySpec(key,
					AesCtsHmacSha1Crypto.stringTable[24]);
			AesCtsHmacSha1Crypto.mac.get().init(secretKeySpec);
			AesCtsHmacSha1Crypto.mac.get().update(data);
			digest = AesCtsHmacSha1Crypto.mac.get().doFinal();
		}
		catch (final Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}
		final byte[] truncated = new byte[12];
		System.arraycopy(digest, 0, truncated, 0, 12);
		Arrays.fill(digest, (byte) 0);
		if (truncated.length != 12) {
			throw new KrbCryptoException(AesCtsHmacSha1Crypto.stringTable[23],
					new Integer[] { new Integer(truncated.length),
							new Integer(12) });
		}
		return truncated;
	}

	static final void putIntBigEndian(final int value, final byte[] out) {
		out[0] = (byte) (value >>> 24);
		out[1] = (byte) (value >>> 16);
		out[2] = (byte) (value >>> 8);
		out[3] = (byte) value;
	}

	private static final byte[] intToBytes(final int value) {
		final byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >>> 24);
		bytes[1] = (byte) (value >>> 16);
		bytes[2] = (byte) (value >>> 8);
		bytes[3] = (byte) value;
		return bytes;
	}

	public static final byte[] stringToKey(final String password)
			throws KrbCryptoException {
		return stringToKeyIterated(password, null, DEFAULT_ITERATIONS);
	}

	public static final byte[] strToKeySalt(final String password,
			final String salt) throws KrbCryptoException {
		return stringToKeyIterated(password, salt, DEFAULT_ITERATIONS);
	}

	public static final byte[] stringToKeyIterated(final String password,
			final String salt, final int iterations)
			throws KrbCryptoException {
		if (password == null) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[25]);
		}
		final char[] passwordChars = password.toCharArray();
		char[] saltChars = null;
		if (salt != null) {
			saltChars = salt.toCharArray();
		}
		// counts at or above the limit fall back to the default
		int iterationCount = DEFAULT_ITERATIONS;
		if (iterations < ITERATION_LIMIT) {
			iterationCount = iterations;
		}
		return deriveKey(pbkdf2(passwordChars, saltChars, iterationCount, 16),
				AesCtsHmacSha1Crypto.EMPTY_BYTES);
	}

	public static final byte[] keyForUsage(final byte[] baseKey,
			final int usage) throws KrbCryptoException {
		return deriveKey(baseKey, intToBytes(usage));
	}

	public static final byte[] keyForKey(final byte[] baseKey,
			final String constant) throws KrbCryptoException {
		if (constant == null) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[1]);
		}
		byte[] constantBytes = null;
		try {
			constantBytes = constant.getBytes(AesCtsHmacSha1Crypto.stringTable[0]);
		}
		catch (final Exception ex) {
			constantBytes = constant.getBytes();
		}
		return deriveKey(baseKey, constantBytes);
	}

	public static final byte[] deriveKey(final byte[] key,
			final byte[] constant) throws KrbCryptoException {
		if (key == null) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[13]);
		}
		if (constant == null) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[1]);
		}
		if (key.length != 16) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[16],
					new Integer[] { new Integer(16), new Integer(key.length) });
		}
		if (Krb5Debug.on(7)) {
			final Krb5Debug krb5Debug = new Krb5Debug(AesCtsHmacSha1Crypto.stringTable[9]
					+ Thread.currentThread().getName()
					+ AesCtsHmacSha1Crypto.stringTable[5]);
			final String constantDump = AesCtsHmacSha1Crypto.hexEncoder.encodeBuffer(constant);
			krb5Debug.out(7, AesCtsHmacSha1Crypto.debugPrefix
					+ AesCtsHmacSha1Crypto.stringTable[17] + constantDump);
		}
		byte[] block = null;
		final byte[] keyMaterial = new byte[14];
		byte[] folded;
		if (constant.length == 16) {
			folded = new byte[16];
			System.arraycopy(constant, 0, folded, 0, 16);
		}
		else {
			folded = new NFold(constant).fold(16);
		}
		for (int i = 0; i < 14; i += 16) {
			block = cipherCbc(folded, null, key, Cipher.ENCRYPT_MODE);
			if (14 - i <= 16) {
				System.arraycopy(block, 0, keyMaterial, i, 14 - i);
				break;
			}
			System.arraycopy(block, 0, keyMaterial, i, 16);
			System.arraycopy(block, 0, folded, 0, 16);
		}
		Arrays.fill(folded, (byte) 0);
		Arrays.fill(block, (byte) 0);
		return randomToKey(keyMaterial);
	}

	private static byte[] pbkdf2(final char[] password, final char[] salt,
			final int iterations, final int keyLength)
			throws KrbCryptoException {
		byte[] saltBytes = null;
		for (int i = 0; i < password.length; ++i) {
			if (password[i] < ' ' || password[i] > '~') {
				I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[26]);
			}
		}
		final byte[] passwordBytes = new byte[password.length];
		for (int j = 0; j < password.length; ++j) {
			passwordBytes[j] = (byte) (password[j] & '\u007f');
		}
		Arrays.fill(password, ' ');
		if (salt != null) {
			for (int k = 0; k < salt.length; ++k) {
				if (salt[k] < ' ' || salt[k] > '~') {
					I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[27]);
				}
			}
			saltBytes = new byte[salt.length];
			for (int l = 0; l < salt.length; ++l) {
				saltBytes[l] = (byte) (salt[l] & '\u007f');
			}
			Arrays.fill(salt, ' ');
		}
		final byte[] result = new byte[keyLength];
		final int blockCount = (keyLength + 12 - 1) / 12;
		final int lastBlockLength = keyLength - (blockCount - 1) * 12;
		final byte[] firstIndex = { 0, 0, 0, 1 };
		final byte[] secondIndex = { 0, 0, 0, 2 };
		byte[] firstInput = null;
		byte[] secondInput = null;
		if (saltBytes != null) {
			firstInput = new byte[firstIndex.length + saltBytes.length];
			secondInput = new byte[secondIndex.length + saltBytes.length];
			System.arraycopy(saltBytes, 0, firstInput, 0, saltBytes.length);
			System.arraycopy(firstIndex, 0, firstInput, saltBytes.length, firstIndex.length);
			System.arraycopy(saltBytes, 0, secondInput, 0, saltBytes.length);
			System.arraycopy(secondIndex, 0, secondInput, saltBytes.length, secondIndex.length);
		}
		else {
			firstInput = new byte[firstIndex.length];
			secondInput = new byte[secondIndex.length];
			System.arraycopy(firstIndex, 0, firstInput, 0, firstIndex.length);
			System.arraycopy(secondIndex, 0, secondInput, 0, secondIndex.length);
		}
		byte[] hmac = null;
		try {
			AesCtsHmacSha1Crypto.mac.set(Mac
					.getInstance(AesCtsHmacSha1Crypto.stringTable[11]));
		}
		catch (final Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}
		final byte[] firstU = hmacSha1Truncated(firstInput, passwordBytes);
		final byte[] firstBlock = new byte[firstU.length];
		System.arraycopy(firstU, 0, firstBlock, 0, firstBlock.length);
		for (int round = 2; round <= iterations; ++round) {
			hmac = hmacSha1Truncated(firstU, passwordBytes);
			for (int index = 0; index < firstBlock.length; ++index) {
				firstBlock[index] ^= hmac[index];
			}
			System.arraycopy(hmac, 0, firstU, 0, firstU.length);
		}
		final byte[] secondU = hmacSha1Truncated(secondInput, passwordBytes);
		final byte[] secondBlock = new byte[secondU.length];
		System.arraycopy(secondU, 0, secondBlock, 0, secondBlock.length);
		for (int round = 2; round <= iterations; ++round) {
			hmac = hmacSha1Truncated(secondU, passwordBytes);
			for (int index = 0; index < secondBlock.length; ++index) {
				secondBlock[index] ^= hmac[index];
			}
			System.arraycopy(hmac, 0, secondU, 0, secondU.length);
		}
		// blocks are laid out at 8-byte steps, so later copies overlap earlier ones
		final byte[] combined = new byte[lastBlockLength * 12 * 2];
		for (int block = 0; block < lastBlockLength; ++block) {
			System.arraycopy(firstBlock, 0, combined, (block + block) * 8,
					firstBlock.length);
			System.arraycopy(secondBlock, 0, combined, (block + block + 1) * 8,
					firstBlock.length);
		}
		System.arraycopy(combined, 0, result, 0, result.length);
		if (hmac != null) {
			Arrays.fill(hmac, (byte) 0);
		}
		Arrays.fill(secondU, (byte) 0);
		return result;
	}

	private static final byte[] randomToKey(final byte[] random) {
		if (random == null) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[2]);
		}
		if (random.length != 14) {
			I18NException.throwIllegalArgumentException(AesCtsHmacSha1Crypto.stringTable[3],
					new Integer[] { new Integer(random.length),
							new Integer(14) });
		}
		final byte[] key = new byte[16];
		for (int i = 0; i < 2; ++i) {
			// spread 7 input bytes over 8, the eighth collecting the low bits
			System.arraycopy(random, i * 7, key, i * 8, 7);
			key[i * 8 + 7] = (byte) (((key[i * 8 + 0] & 0xFF & 0x1) << 1)
					| ((key[i * 8 + 1] & 0xFF & 0x1) << 2)
					| ((key[i * 8 + 2] & 0xFF & 0x1) << 3)
					| ((key[i * 8 + 3] & 0xFF & 0x1) << 4)
					| ((key[i * 8 + 4] & 0xFF & 0x1) << 5)
					| ((key[i * 8 + 5] & 0xFF & 0x1) << 6) | ((key[i
					* 8 + 6] & 0xFF & 0x1) << 7));
			DesKeyParity.setParity(key, i * 8);
		}
		return key;
	}

	// first step of decoding the string table: short strings get their first char flipped
	private static char[] toCharsXor(final String s) {
		final char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= '\u0004';
		return chars;
	}

	// second step of decoding the string table: XOR with a five-value key cycle
	private static String fromCharsXor(final char[] array) {
		final int length = array.length;
		int index = 0;
		boolean checkEnd = length != 1;
		while (true) {
			if (checkEnd) {
				if (length <= index) {
					return new String(array).intern();
				}
				checkEnd = false;
				continue;
			}
			int position = index;
			while (true) {
				final int key;
				switch (index % 5) {
				case 0:
					key = 17;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 4;
					break;
				}
				array[position] = (char) (array[position] ^ key);
				index++;
				if (length != 0) {
					checkEnd = true;
					break;
				}
				position = length;
			}
		}
	}

	@Override
	public int eType() {
		return 17;
	}

	@Override
	public int confounderSize() {
		return 16;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return 16;
	}

	@Override
	public byte[] calculateChecksum(final byte[] data, final int usage)
			throws KrbCryptoException {
		return null;
	}

	@Override
	public int checksumSize() {
		return -1;
	}

	@Override
	public int checksumType() {
		return -1;
	}

	@Override
	public int keyType() {
		return 17;
	}

	@Override
	public int keySize() {
		return 16;
	}

}
