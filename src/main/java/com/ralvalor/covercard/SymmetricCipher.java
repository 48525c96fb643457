/*
 * Each public method picks the engine (bare SM4 for ECB, or SM4 wrapped in CBC), the direction and
 * the key or key-plus-IV parameters, and hands them to process. A new engine is built on every
 * call, so calls share no cipher state.
 */
package com.ralvalor.covercard;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 without padding, in ECB and CBC mode, on BouncyCastle's SM4 engine. The data length must be
 * a multiple of 16 bytes; a bad length, key or IV gives null.
 */
public class SymmetricCipher {

    public static byte[] encrypt(byte[] key, byte[] data) {
        return process(new SM4Engine(), true, new KeyParameter(key), data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) {
        return process(new SM4Engine(), false, new KeyParameter(key), data);
    }

    public static byte[] encryptCbc(byte[] key, byte[] data, byte[] iv) {
        return process(CBCBlockCipher.newInstance(new SM4Engine()), true,
                new ParametersWithIV(new KeyParameter(key), iv), data);
    }

    public static byte[] decryptCbc(byte[] key, byte[] data, byte[] iv) {
        return process(CBCBlockCipher.newInstance(new SM4Engine()), false,
                new ParametersWithIV(new KeyParameter(key), iv), data);
    }

    private static byte[] process(BlockCipher cipher, boolean encrypt, CipherParameters params, byte[] data) {
        // The length check comes before init, so a bad length returns null even when the key is
        // invalid. An empty array passes the check; with a valid key it gives an empty result.
        if (data == null || data.length % 16 != 0) {
            return null;
        }
        try {
            cipher.init(encrypt, params);
            byte[] out = new byte[data.length];
            // Processes one 16-byte block per step at the same offset in input and output. For
            // example, 48 bytes are handled at offsets 0, 16 and 32.
            for (int i = 0; i < data.length; i += 16) {
                cipher.processBlock(data, i, out, i);
            }
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
