// Stand-in for the messenger core's native voice recorder (Opus encoder, crop, waveform) and its
// RNNoise suppressor, which are not here. It writes 16-bit mono PCM in a WAV container instead of
// Ogg Opus; the suppressor passes frames through unchanged. Built by the pom into libtmessages.so.
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    FILE *file;
    int sampleRate;
    long dataBytes;
} Recorder;

static void writeHeader(FILE *f, int sampleRate, long dataBytes) {
    uint32_t v32;
    uint16_t v16;
    fseek(f, 0, SEEK_SET);
    fwrite("RIFF", 1, 4, f);
    v32 = (uint32_t) (36 + dataBytes); fwrite(&v32, 4, 1, f);
    fwrite("WAVEfmt ", 1, 8, f);
    v32 = 16; fwrite(&v32, 4, 1, f);
    v16 = 1; fwrite(&v16, 2, 1, f);
    v16 = 1; fwrite(&v16, 2, 1, f);
    v32 = (uint32_t) sampleRate; fwrite(&v32, 4, 1, f);
    v32 = (uint32_t) sampleRate * 2; fwrite(&v32, 4, 1, f);
    v16 = 2; fwrite(&v16, 2, 1, f);
    v16 = 16; fwrite(&v16, 2, 1, f);
    fwrite("data", 1, 4, f);
    v32 = (uint32_t) dataBytes; fwrite(&v32, 4, 1, f);
    fseek(f, 0, SEEK_END);
}

// Reads the PCM of a file written here; returns its sample rate, or 0.
static int readPcm(const char *path, int16_t **pcm, long *samples) {
    FILE *f = fopen(path, "rb");
    uint8_t header[44];
    int rate;
    long bytes;
    if (f == NULL) return 0;
    if (fread(header, 1, 44, f) != 44 || memcmp(header, "RIFF", 4) != 0) { fclose(f); return 0; }
    memcpy(&rate, header + 24, 4);
    fseek(f, 0, SEEK_END);
    bytes = ftell(f) - 44;
    fseek(f, 44, SEEK_SET);
    *samples = bytes / 2;
    *pcm = malloc(bytes > 0 ? bytes : 1);
    *samples = (long) fread(*pcm, 2, *samples, f);
    fclose(f);
    return rate;
}

static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (c != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

// Copies samples [startMs, endMs) of pcm into f; returns the bytes written.
static long copyRange(FILE *f, const int16_t *pcm, long samples, int rate, long startMs, long endMs) {
    long from = startMs * rate / 1000, to = endMs * rate / 1000;
    if (from < 0) from = 0;
    if (to > samples || endMs <= 0) to = samples;
    if (to <= from) return 0;
    return (long) fwrite(pcm + from, 2, to - from, f) * 2;
}

JNIEXPORT jlong JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nCreate(
        JNIEnv *env, jclass cls, jstring outputPath, jint sampleRate, jstring prefixPath, jlong prefixStartMs, jlong prefixEndMs) {
    const char *out = chars(env, outputPath), *prefix = chars(env, prefixPath);
    Recorder *r = NULL;
    FILE *f = fopen(out, "wb+");
    if (f != NULL) {
        r = calloc(1, sizeof(Recorder));
        r->file = f;
        r->sampleRate = sampleRate;
        writeHeader(f, sampleRate, 0);
        if (prefix != NULL) {
            int16_t *pcm = NULL;
            long samples = 0;
            if (readPcm(prefix, &pcm, &samples)) {
                r->dataBytes = copyRange(f, pcm, samples, sampleRate, prefixStartMs, prefixEndMs);
            }
            free(pcm);
        }
    }
    release(env, outputPath, out);
    release(env, prefixPath, prefix);
    return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nWriteFrame(
        JNIEnv *env, jclass cls, jlong handle, jobject buffer, jint samples) {
    Recorder *r = (Recorder *) (intptr_t) handle;
    void *data = (*env)->GetDirectBufferAddress(env, buffer);
    size_t written;
    if (r == NULL || data == NULL) return 0;
    written = fwrite(data, 2, (size_t) samples, r->file);
    r->dataBytes += (long) written * 2;
    return (jint) written;
}

JNIEXPORT jlong JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nFlush(
        JNIEnv *env, jclass cls, jlong handle) {
    Recorder *r = (Recorder *) (intptr_t) handle;
    if (r == NULL || fflush(r->file) != 0) return -1;
    return 44 + r->dataBytes;
}

JNIEXPORT jboolean JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nFinish(
        JNIEnv *env, jclass cls, jlong handle) {
    Recorder *r = (Recorder *) (intptr_t) handle;
    int ok;
    if (r == NULL) return JNI_FALSE;
    writeHeader(r->file, r->sampleRate, r->dataBytes);
    ok = fclose(r->file) == 0;
    free(r);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nDestroy(
        JNIEnv *env, jclass cls, jlong handle) {
    Recorder *r = (Recorder *) (intptr_t) handle;
    if (r == NULL) return;
    fclose(r->file);
    free(r);
}

JNIEXPORT jboolean JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nCropOpusFile(
        JNIEnv *env, jclass cls, jstring sourcePath, jstring destinationPath, jlong startMs, jlong endMs) {
    const char *src = chars(env, sourcePath), *dst = chars(env, destinationPath);
    int16_t *pcm = NULL;
    long samples = 0, bytes;
    int rate = readPcm(src, &pcm, &samples);
    FILE *f = rate ? fopen(dst, "wb") : NULL;
    jboolean ok = JNI_FALSE;
    if (f != NULL) {
        writeHeader(f, rate, 0);
        bytes = copyRange(f, pcm, samples, rate, startMs, endMs);
        writeHeader(f, rate, bytes);
        ok = fclose(f) == 0 && bytes > 0;
    }
    free(pcm);
    release(env, sourcePath, src);
    release(env, destinationPath, dst);
    return ok;
}

// 100 bars, each the peak of its slice scaled to 0..31.
JNIEXPORT jbyteArray JNICALL Java_org_telegram_utils_recorder_audio_AudioRecorderNative_nGetWaveform(
        JNIEnv *env, jclass cls, jstring filePath) {
    const char *path = chars(env, filePath);
    int16_t *pcm = NULL;
    long samples = 0, i, j;
    jbyte bars[100];
    jbyteArray result = NULL;
    if (readPcm(path, &pcm, &samples) && samples > 0) {
        for (i = 0; i < 100; i++) {
            int peak = 0;
            for (j = i * samples / 100; j < (i + 1) * samples / 100; j++) {
                int v = abs(pcm[j]);
                if (v > peak) peak = v;
            }
            bars[i] = (jbyte) (peak * 31 / 32768);
        }
        result = (*env)->NewByteArray(env, 100);
        (*env)->SetByteArrayRegion(env, result, 0, 100, bars);
    }
    free(pcm);
    release(env, filePath, path);
    return result;
}

JNIEXPORT jlong JNICALL Java_org_telegram_utils_recorder_audio_AudioNoiseSuppressor_nCreate(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT jboolean JNICALL Java_org_telegram_utils_recorder_audio_AudioNoiseSuppressor_nProcess(
        JNIEnv *env, jclass cls, jlong handle, jobject frame, jint samples) {
    return handle != 0 && (*env)->GetDirectBufferAddress(env, frame) != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_recorder_audio_AudioNoiseSuppressor_nDestroy(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}
