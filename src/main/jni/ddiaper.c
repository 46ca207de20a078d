/*
 * libddiaper: the native half of com.pelletia.ddbtsdk.NotifyDataHandle.
 *
 * Byte layouts. Values are little-endian unless said otherwise; i16 is signed (0xFFFF = -1, "no
 * reading"), u16/u32 unsigned.
 *
 * Requests written to the sensor (after the opcode, as BtDev.setUTCTime writes its frame):
 *   getDataPacket        11 01 start:u16 end:u16 rate:u8   send the records start..end, rate per
 *                                                          second (0: no pause)
 *   getStopNotifyPacket  11 00                             stop sending records
 *   getStatePacket       15                                the sensor's current reading
 *
 * Notify packets from the sensor (getDiaperJsonInfo); "type" is the first byte, in decimal:
 *   11 utc               11 utc:u32                   {"type":17,"utc":N}
 *   12 usage count       12 count:u16                 {"type":18,"usageCount":N}
 *   15, 1E state         15 xData:i16 bData:i16       {"type":21,"xData":N,"bData":N}
 *   18..1C, 1F, 20 data  kind dataIndex:u16 bubuID:u16 time:u32 xData:i16 bData:i16 utc:u32
 *                        {"type":25,"dataIndex":N,"bubuID":N,"time":N,"xData":N,"bData":N,"utc":N}
 *   21 battery           21 level:u16                 {"type":33,"battery":N}
 *   22 no utc yet        22                           {"type":34}
 *   23 firmware version  23 version:u16               {"type":35,"version":N}
 *   any other kind, or a packet shorter than its layout: null
 *
 * Firmware image (raw resources diaper_image and plugin_diaper_detector_nosuspend):
 *   "DDFW" version:u16 bodyLength:u32, then the body. getImgVer reads the version from these 10
 *   bytes, -1 when they are short or lack "DDFW".
 * Upgrade frames (setUpgradeSendData), framed as BtAsyncTask frames the upgrade:
 *   start  13 00 00 00
 *   data   13 01 n seq <n image bytes, n <= 16>            seq: data frame number, from 0
 *   end    13 02 04 seq total:u32 big-endian               seq: number of data frames
 *   setUpgradeInitData(image, length, start) keeps the image and returns the frame count: the
 *   start frame, the data frames from number start on and the end frame. After the end frame the
 *   next call gives null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define UPGRADE_PAYLOAD 16

static unsigned u16(const jbyte *p) { return (unsigned char)p[0] | (unsigned char)p[1] << 8; }
static int i16(const jbyte *p) { return (short)u16(p); }
static unsigned long u32(const jbyte *p) { return u16(p) | (unsigned long)u16(p + 2) << 16; }

static jbyteArray newFrame(JNIEnv *env, const unsigned char *bytes, int len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr != NULL)
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)bytes);
    return arr;
}

static int packetJson(const jbyte *d, int len, char *out, size_t size) {
    int kind = (unsigned char)d[0];
    switch (kind) {
    case 0x11:
        if (len < 5) return 0;
        return snprintf(out, size, "{\"type\":%d,\"utc\":%lu}", kind, u32(d + 1));
    case 0x12:
        if (len < 3) return 0;
        return snprintf(out, size, "{\"type\":%d,\"usageCount\":%u}", kind, u16(d + 1));
    case 0x15:
    case 0x1E:
        if (len < 5) return 0;
        return snprintf(out, size, "{\"type\":%d,\"xData\":%d,\"bData\":%d}", kind, i16(d + 1),
                        i16(d + 3));
    case 0x18: case 0x19: case 0x1A: case 0x1B: case 0x1C: case 0x1F: case 0x20:
        if (len < 17) return 0;
        return snprintf(out, size,
                        "{\"type\":%d,\"dataIndex\":%u,\"bubuID\":%u,\"time\":%lu,"
                        "\"xData\":%d,\"bData\":%d,\"utc\":%lu}",
                        kind, u16(d + 1), u16(d + 3), u32(d + 5), i16(d + 9), i16(d + 11),
                        u32(d + 13));
    case 0x21:
        if (len < 3) return 0;
        return snprintf(out, size, "{\"type\":%d,\"battery\":%u}", kind, u16(d + 1));
    case 0x22:
        return snprintf(out, size, "{\"type\":%d}", kind);
    case 0x23:
        if (len < 3) return 0;
        return snprintf(out, size, "{\"type\":%d,\"version\":%u}", kind, u16(d + 1));
    default:
        return 0;
    }
}

JNIEXPORT jstring JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_getDiaperJsonInfo(JNIEnv *env, jobject self,
                                                             jbyteArray data, jint len) {
    char json[256];
    jstring result = NULL;
    if (data == NULL || len <= 0 || len > (*env)->GetArrayLength(env, data))
        return NULL;
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    if (packetJson(d, len, json, sizeof json) > 0)
        result = (*env)->NewStringUTF(env, json);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_getDataPacket(JNIEnv *env, jobject self, jint start,
                                                         jint end, jint rate) {
    unsigned char f[] = {0x11, 0x01, start & 0xFF, (start >> 8) & 0xFF, end & 0xFF,
                         (end >> 8) & 0xFF, rate & 0xFF};
    return newFrame(env, f, sizeof f);
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_getStatePacket(JNIEnv *env, jobject self) {
    unsigned char f[] = {0x15};
    return newFrame(env, f, sizeof f);
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_getStopNotifyPacket(JNIEnv *env, jobject self) {
    unsigned char f[] = {0x11, 0x00};
    return newFrame(env, f, sizeof f);
}

JNIEXPORT jint JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_getImgVer(JNIEnv *env, jobject self, jbyteArray header) {
    jbyte h[10];
    if (header == NULL || (*env)->GetArrayLength(env, header) < 10)
        return -1;
    (*env)->GetByteArrayRegion(env, header, 0, 10, h);
    if (memcmp(h, "DDFW", 4) != 0)
        return -1;
    return u16(h + 4);
}

/* The image being sent and the next frame: -1 start, 0..dataFrames-1 data, dataFrames end. */
static unsigned char *image = NULL;
static int imageLen = 0;
static int dataFrames = 0;
static int firstData = 0;
static int nextFrame = 0;
static int framesLeft = 0;

JNIEXPORT jint JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_setUpgradeInitData(JNIEnv *env, jobject self,
                                                              jbyteArray img, jint length,
                                                              jint start) {
    free(image);
    image = NULL;
    framesLeft = 0;
    if (img == NULL || length <= 0 || length > (*env)->GetArrayLength(env, img))
        return 0;
    dataFrames = (length + UPGRADE_PAYLOAD - 1) / UPGRADE_PAYLOAD;
    if (start < 0 || start > dataFrames)
        return 0;
    image = malloc(length);
    if (image == NULL)
        return 0;
    (*env)->GetByteArrayRegion(env, img, 0, length, (jbyte *)image);
    imageLen = length;
    firstData = start;
    nextFrame = -1;
    framesLeft = dataFrames - start + 2;
    return framesLeft;
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelletia_ddbtsdk_NotifyDataHandle_setUpgradeSendData(JNIEnv *env, jobject self) {
    unsigned char f[4 + UPGRADE_PAYLOAD] = {0x13};
    int len;
    if (framesLeft <= 0)
        return NULL;
    if (nextFrame == -1) {
        len = 4;
        nextFrame = firstData;
    } else if (nextFrame < dataFrames) {
        int n = imageLen - nextFrame * UPGRADE_PAYLOAD;
        if (n > UPGRADE_PAYLOAD)
            n = UPGRADE_PAYLOAD;
        f[1] = 1;
        f[2] = n;
        f[3] = nextFrame;
        memcpy(f + 4, image + nextFrame * UPGRADE_PAYLOAD, n);
        len = 4 + n;
        nextFrame++;
    } else {
        f[1] = 2;
        f[2] = 4;
        f[3] = dataFrames;
        f[4] = (imageLen >> 24) & 0xFF;
        f[5] = (imageLen >> 16) & 0xFF;
        f[6] = (imageLen >> 8) & 0xFF;
        f[7] = imageLen & 0xFF;
        len = 8;
    }
    framesLeft--;
    return newFrame(env, f, len);
}
