/*
 * Stand-in for the native library JniAdeptDepp, which drives the Adept DEPP USB port of the
 * test-bench boards. No board and no Adept runtime are here, so this library plays a board:
 *
 * - The connected devices are the comma-separated names in ADEPT_DEVICES (default
 *   "Nexys3,Chimaera2"). deppOpen succeeds only for one of them.
 * - Each device has 256 one-byte DEPP registers in groups of four. For a group base b: registers
 *   b and b+1 hold the low and high byte of an address into the group's own 64 KiB memory, b+2
 *   reads or writes the memory at that address and then advances it by one, and b+3 is a plain
 *   register.
 * - Every transfer while the object's device is not open returns 0.
 * - With ADEPT_TRACE set, each transfer is printed to stderr.
 *
 * A real Adept JNI library of the same name takes this one's place on java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 16
#define GROUPS 64
#define MEMORY_SIZE 65536

typedef struct {
	char name[64];
	int open;
	unsigned char reg[256];
	unsigned char *memory[GROUPS];
} Device;

static Device devices[MAX_DEVICES];
static int nDevices = -1;

static void listDevices(void) {
	const char *env = getenv("ADEPT_DEVICES");
	char list[1024];
	char *name;
	if (nDevices >= 0) return;
	nDevices = 0;
	strncpy(list, env ? env : "Nexys3,Chimaera2", sizeof(list) - 1);
	list[sizeof(list) - 1] = 0;
	for (name = strtok(list, ","); name && nDevices < MAX_DEVICES; name = strtok(NULL, ",")) {
		strncpy(devices[nDevices].name, name, sizeof(devices[nDevices].name) - 1);
		nDevices++;
	}
}

static Device *findDevice(JNIEnv *env, jstring jname) {
	const char *name;
	Device *found = NULL;
	int i;
	if (jname == NULL) return NULL;
	listDevices();
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	for (i = 0; i < nDevices; i++)
		if (strcmp(devices[i].name, name) == 0) found = &devices[i];
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return found;
}

/* The device named by the object's deviceString, if it is open */
static Device *openDevice(JNIEnv *env, jobject obj) {
	jclass c = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, c, "deviceString", "Ljava/lang/String;");
	Device *d = findDevice(env, (jstring)(*env)->GetObjectField(env, obj, f));
	return (d && d->open) ? d : NULL;
}

static void trace(Device *d, const char *op, int reg, const unsigned char *data, int n) {
	int i;
	if (!getenv("ADEPT_TRACE")) return;
	fprintf(stderr, "%s %s", d->name, op);
	if (reg >= 0) fprintf(stderr, " reg=%02x", reg);
	for (i = 0; i < n; i++) fprintf(stderr, " %02x", data[i]);
	fprintf(stderr, "\n");
}

static unsigned char *cell(Device *d, int reg) {
	int base = reg & 0xFC;
	int address = d->reg[base] | (d->reg[base + 1] << 8);
	if (d->memory[base / 4] == NULL) d->memory[base / 4] = calloc(MEMORY_SIZE, 1);
	d->reg[base] = (address + 1) & 0xFF;
	d->reg[base + 1] = ((address + 1) >> 8) & 0xFF;
	return &d->memory[base / 4][address];
}

static void writeRegister(Device *d, int reg, unsigned char value) {
	if ((reg & 3) == 2) *cell(d, reg) = value;
	else d->reg[reg] = value;
}

static unsigned char readRegister(Device *d, int reg) {
	return ((reg & 3) == 2) ? *cell(d, reg) : d->reg[reg];
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_enumerate(JNIEnv *env, jclass c) {
	listDevices();
	return nDevices;
}

JNIEXPORT jstring JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_getEnumeratedDevice(JNIEnv *env, jclass c, jint i) {
	listDevices();
	if (i < 0 || i >= nDevices) return NULL;
	return (*env)->NewStringUTF(env, devices[i].name);
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppOpen(JNIEnv *env, jobject obj, jstring name) {
	Device *d = findDevice(env, name);
	if (d == NULL) return 0;
	d->open = 1;
	return 1;
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppClose(JNIEnv *env, jobject obj) {
	Device *d = openDevice(env, obj);
	if (d) d->open = 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppGetSet(JNIEnv *env, jobject obj, jbyteArray addresses, jbyteArray data) {
	Device *d = openDevice(env, obj);
	jsize i, n;
	jbyte *a, *v;
	if (d == NULL) return 0;
	n = (*env)->GetArrayLength(env, addresses);
	if ((*env)->GetArrayLength(env, data) < n) return 0;
	a = (*env)->GetByteArrayElements(env, addresses, NULL);
	v = (*env)->GetByteArrayElements(env, data, NULL);
	for (i = 0; i < n; i++) v[i] = readRegister(d, (unsigned char)a[i]);
	trace(d, "getSet", (unsigned char)a[0], (unsigned char *)v, n);
	(*env)->ReleaseByteArrayElements(env, addresses, a, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, data, v, 0);
	return 1;
}

/* Reads (write == 0) or writes one register repeatedly */
static jint repeat(JNIEnv *env, jobject obj, jbyte address, jbyteArray data, int write) {
	Device *d = openDevice(env, obj);
	int reg = (unsigned char)address;
	jsize i, n;
	jbyte *v;
	if (d == NULL) return 0;
	n = (*env)->GetArrayLength(env, data);
	v = (*env)->GetByteArrayElements(env, data, NULL);
	for (i = 0; i < n; i++) {
		if (write) writeRegister(d, reg, v[i]);
		else v[i] = readRegister(d, reg);
	}
	trace(d, write ? "putRepeat" : "getRepeat", reg, (unsigned char *)v, n);
	(*env)->ReleaseByteArrayElements(env, data, v, write ? JNI_ABORT : 0);
	return 1;
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppGetRepeat(JNIEnv *env, jobject obj, jbyte address, jbyteArray data) {
	return repeat(env, obj, address, data, 0);
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppPutSet(JNIEnv *env, jobject obj, jbyteArray pairs) {
	Device *d = openDevice(env, obj);
	jsize i, n;
	jbyte *v;
	if (d == NULL) return 0;
	n = (*env)->GetArrayLength(env, pairs);
	v = (*env)->GetByteArrayElements(env, pairs, NULL);
	for (i = 0; i + 1 < n; i += 2) writeRegister(d, (unsigned char)v[i], v[i + 1]);
	trace(d, "putSet", -1, (unsigned char *)v, n);
	(*env)->ReleaseByteArrayElements(env, pairs, v, JNI_ABORT);
	return 1;
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppPutRepeat(JNIEnv *env, jobject obj, jbyte address, jbyteArray data) {
	return repeat(env, obj, address, data, 1);
}
