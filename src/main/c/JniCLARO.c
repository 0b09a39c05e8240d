/*
 * Configuration images of the CLARO front-end chips, sent over SPI by EcControl.
 *
 * 16 chips, each a 16-byte image; bit k of an image is bit k%8 of byte k/8.
 * Channel c (0-7) holds 12 bits from bit 12c: threshold 6 bits, attenuation 2, input enable 1,
 * hysteresis enable 1, threshold offset 1, test-pulse disable 1. Byte 12 holds the chip-wide
 * settings: mux 3 bits, SEU enable, internal correction, aux test pulse, test-pulse enable, SEU
 * reset. Bytes 13-15 stay 0.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define NCHIPS 16
#define NREGISTERS 16
#define NCHANNELS 8
#define CHANNEL_BITS 12
#define GLOBAL_BIT (12 * 8)

typedef unsigned char Chip[NREGISTERS];

/* Each JniCLARO object keeps its own 16 images: a table of the objects seen, found with
 * IsSameObject; the slot of an object that was collected is taken by the next new one. */
struct claro {
	jweak obj;
	Chip image[NCHIPS];
	struct claro *next;
};

static struct claro *claros;

static Chip *images(JNIEnv *env, jobject obj) {
	struct claro *c, *slot = NULL;
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->MonitorEnter(env, cls);
	for (c = claros; c; c = c->next) {
		if ((*env)->IsSameObject(env, c->obj, obj)) break;
		if (!slot && (*env)->IsSameObject(env, c->obj, NULL)) slot = c;
	}
	if (!c) {
		if (slot) (*env)->DeleteWeakGlobalRef(env, slot->obj);
		else {
			slot = calloc(1, sizeof *slot);
			slot->next = claros;
			claros = slot;
		}
		memset(slot->image, 0, sizeof slot->image);
		slot->obj = (*env)->NewWeakGlobalRef(env, obj);
		c = slot;
	}
	(*env)->MonitorExit(env, cls);
	return c->image;
}

/* Store val, masked to width bits, at bit position bit of the chip's image */
static void setField(Chip *image, int chip, int bit, int width, int val) {
	int i;
	if (chip < 0 || chip >= NCHIPS) return;
	for (i = 0; i < width; i++, bit++) {
		if ((val >> i) & 1) image[chip][bit / 8] |= (1 << (bit % 8));
		else image[chip][bit / 8] &= ~(1 << (bit % 8));
	}
}

static void setChannelField(Chip *image, int channel, int pos, int width, int val, int chip) {
	if (channel < 0 || channel >= NCHANNELS) return;
	setField(image, chip, CHANNEL_BITS * channel + pos, width, val);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_getRegisterArray___3II(JNIEnv *env, jobject obj, jintArray array, jint chip) {
	jint values[NREGISTERS];
	int i;
	if (chip < 0 || chip >= NCHIPS) return;
	for (i = 0; i < NREGISTERS; i++) values[i] = images(env, obj)[chip][i];
	(*env)->SetIntArrayRegion(env, array, 0, NREGISTERS, values);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_getRegisterArray__I_3BII(JNIEnv *env, jobject obj, jint chip, jbyteArray buf, jint n, jint offset) {
	if (chip < 0 || chip >= NCHIPS || offset < 0 || n < 0 || offset + n > NREGISTERS) return;
	(*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)&images(env, obj)[chip][offset]);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_putRegisterArray(JNIEnv *env, jobject obj, jbyteArray bytes) {
	jsize n = (*env)->GetArrayLength(env, bytes);
	if (n > NCHIPS * NREGISTERS) n = NCHIPS * NREGISTERS;
	(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)images(env, obj));
}

JNIEXPORT jint JNICALL Java_cbsw_lhcb_JniCLARO_getNregisters(JNIEnv *env, jobject obj) {
	return NREGISTERS;
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1threshold(JNIEnv *env, jobject obj, jint channel, jint val, jint chip) {
	setChannelField(images(env, obj), channel, 0, 6, val, chip);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1attenuation(JNIEnv *env, jobject obj, jint channel, jint val, jint chip) {
	setChannelField(images(env, obj), channel, 6, 2, val, chip);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1inputEnabled(JNIEnv *env, jobject obj, jint channel, jint val, jint chip) {
	setChannelField(images(env, obj), channel, 8, 1, val, chip);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1hysteresisEnabled(JNIEnv *env, jobject obj, jint channel, jint val, jint chip) {
	setChannelField(images(env, obj), channel, 9, 1, val, chip);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1thresholdOffset(JNIEnv *env, jobject obj, jint channel, jint val, jint chip) {
	setChannelField(images(env, obj), channel, 10, 1, val, chip);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1TPDisabled(JNIEnv *env, jobject obj, jint channel, jint val, jint chip) {
	setChannelField(images(env, obj), channel, 11, 1, val, chip);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1mux(JNIEnv *env, jobject obj, jint val, jint chip) {
	setField(images(env, obj), chip, GLOBAL_BIT, 3, val);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1SEUEn(JNIEnv *env, jobject obj, jint val, jint chip) {
	setField(images(env, obj), chip, GLOBAL_BIT + 3, 1, val);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1internCorr(JNIEnv *env, jobject obj, jint val, jint chip) {
	setField(images(env, obj), chip, GLOBAL_BIT + 4, 1, val);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1auxTP(JNIEnv *env, jobject obj, jint val, jint chip) {
	setField(images(env, obj), chip, GLOBAL_BIT + 5, 1, val);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1TPEn(JNIEnv *env, jobject obj, jint val, jint chip) {
	setField(images(env, obj), chip, GLOBAL_BIT + 6, 1, val);
}

JNIEXPORT void JNICALL Java_cbsw_lhcb_JniCLARO_set_1SEUreset(JNIEnv *env, jobject obj, jint val, jint chip) {
	setField(images(env, obj), chip, GLOBAL_BIT + 7, 1, val);
}
