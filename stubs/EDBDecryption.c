/*
 * Stand-in for the maker's native library libEDBDecryption, which can't be had.
 * Decryption.procPrsCryp: the bytes after "+ML" are Base64 of the KSC5601
 * plaintext; returns the decoded bytes, or NULL when they are not valid Base64.
 * nDrugMode is taken and unused.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int b64value(unsigned char c) {
	if (c >= 'A' && c <= 'Z') return c - 'A';
	if (c >= 'a' && c <= 'z') return c - 'a' + 26;
	if (c >= '0' && c <= '9') return c - '0' + 52;
	if (c == '+') return 62;
	if (c == '/') return 63;
	return -1;
}

/* Decodes in[0..len) into out; returns the decoded length, or -1 on bad input. */
static long b64decode(const unsigned char *in, long len, unsigned char *out) {
	long n = 0, i;
	int pad = 0;
	if (len % 4 != 0) return -1;
	if (len > 0 && in[len - 1] == '=') pad++;
	if (pad && in[len - 2] == '=') pad++;
	for (i = 0; i < len; i += 4) {
		int v[4], k;
		for (k = 0; k < 4; k++) {
			int last = i + 4 == len;
			if (last && k >= 4 - pad) v[k] = 0;
			else if ((v[k] = b64value(in[i + k])) < 0) return -1;
		}
		out[n++] = (unsigned char) (v[0] << 2 | v[1] >> 4);
		if (i + 4 < len || pad < 2) out[n++] = (unsigned char) (v[1] << 4 | v[2] >> 2);
		if (i + 4 < len || pad < 1) out[n++] = (unsigned char) (v[2] << 6 | v[3]);
	}
	return n;
}

JNIEXPORT jbyteArray JNICALL Java_com_drararix_bpdec_Decryption_procPrsCryp(
		JNIEnv *env, jobject self, jbyteArray encryptedData, jint nDrugMode) {
	jsize len = (*env)->GetArrayLength(env, encryptedData);
	jbyte *in;
	unsigned char *out;
	long n;
	jbyteArray result = NULL;
	if (len < 3) return NULL;
	in = (*env)->GetByteArrayElements(env, encryptedData, NULL);
	out = malloc(len);
	n = memcmp(in, "+ML", 3) == 0 ? b64decode((unsigned char *) in + 3, len - 3, out) : -1;
	if (n >= 0 && (result = (*env)->NewByteArray(env, (jsize) n)) != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, (jsize) n, (jbyte *) out);
	free(out);
	(*env)->ReleaseByteArrayElements(env, encryptedData, in, JNI_ABORT);
	return result;
}
