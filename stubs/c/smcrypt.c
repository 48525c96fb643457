/*
 * Stand-in for libsmcrypt, the native SM1 library behind com.ralvalor.covercard.CoverCard. No
 * package does SM1, so this is a plain keyed block transform, not SM1: 16-byte blocks, a 16-round
 * Feistel network keyed by the first 16 bytes of the key buffer, in ECB and CBC (16-byte IV).
 * Encrypt and decrypt round-trip. Each function returns 0, or -1 when the length is not a
 * positive multiple of 16 or a buffer is too short.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK 16
#define HALF 8
#define ROUNDS 16

static void feistel(const unsigned char *key, unsigned char *b, int decrypt) {
    unsigned char l[HALF], r[HALF], f[HALF];
    memcpy(l, b, HALF);
    memcpy(r, b + HALF, HALF);
    for (int n = 0; n < ROUNDS; n++) {
        int round = decrypt ? ROUNDS - 1 - n : n;
        for (int j = 0; j < HALF; j++) {
            unsigned char x = r[j] ^ key[(round + j) % BLOCK];
            f[j] = (unsigned char) (((x << 3) | (x >> 5)) + r[(j + 1) % HALF] + round);
        }
        for (int j = 0; j < HALF; j++) {
            unsigned char t = l[j] ^ f[j];
            l[j] = r[j];
            r[j] = t;
        }
    }
    memcpy(b, r, HALF);
    memcpy(b + HALF, l, HALF);
}

static jint crypt(JNIEnv *env, jbyteArray jkey, jbyteArray jiv, jbyteArray jin, jint len,
                  jbyteArray jout, int decrypt) {
    unsigned char key[BLOCK], chain[BLOCK], prev[BLOCK];
    if (len <= 0 || len % BLOCK != 0 || (*env)->GetArrayLength(env, jkey) < BLOCK
            || (*env)->GetArrayLength(env, jin) < len || (*env)->GetArrayLength(env, jout) < len
            || (jiv != NULL && (*env)->GetArrayLength(env, jiv) < BLOCK)) {
        return -1;
    }
    unsigned char *buf = malloc(len);
    (*env)->GetByteArrayRegion(env, jkey, 0, BLOCK, (jbyte *) key);
    (*env)->GetByteArrayRegion(env, jin, 0, len, (jbyte *) buf);
    if (jiv != NULL) {
        (*env)->GetByteArrayRegion(env, jiv, 0, BLOCK, (jbyte *) chain);
    }
    for (int i = 0; i < len; i += BLOCK) {
        unsigned char *b = buf + i;
        if (jiv != NULL && !decrypt) {
            for (int j = 0; j < BLOCK; j++) b[j] ^= chain[j];
        }
        memcpy(prev, b, BLOCK);
        feistel(key, b, decrypt);
        if (jiv != NULL) {
            if (decrypt) {
                for (int j = 0; j < BLOCK; j++) b[j] ^= chain[j];
                memcpy(chain, prev, BLOCK);
            } else {
                memcpy(chain, b, BLOCK);
            }
        }
    }
    (*env)->SetByteArrayRegion(env, jout, 0, len, (jbyte *) buf);
    free(buf);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvalor_covercard_CoverCard_CryptSmEcbEncrypt(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray in, jint len, jbyteArray out) {
    return crypt(env, key, NULL, in, len, out, 0);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_covercard_CoverCard_CryptSmEcbDecrypt(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray in, jint len, jbyteArray out) {
    return crypt(env, key, NULL, in, len, out, 1);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_covercard_CoverCard_CryptSmCbcEncrypt(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray iv, jbyteArray in, jint len,
        jbyteArray out) {
    return crypt(env, key, iv, in, len, out, 0);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_covercard_CoverCard_CryptSmCbcDecrypt(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray iv, jbyteArray in, jint len,
        jbyteArray out) {
    return crypt(env, key, iv, in, len, out, 1);
}
