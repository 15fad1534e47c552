/*
 * Stand-in for the Dinkey Pro dongle library (libDPJava64.so) that uk.dorratra.dinkeydongle.DinkeyPro
 * loads. It is not the vendor's library: no dongle is ever detected, every call answers 401.
 */
#include <jni.h>

#define NO_DONGLE 401

/* Protection check: writes ret_code 401 into the DRIS record (offset 336 + 4 in the 64-bit layout) and returns it. */
JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyPro_DDProtCheckJava(JNIEnv *env, jclass cls, jbyteArray dris, jbyteArray data)
{
	jbyte code[4] = { NO_DONGLE & 0xff, (NO_DONGLE >> 8) & 0xff, 0, 0 };
	(*env)->SetByteArrayRegion(env, dris, 340, 4, code);
	return NO_DONGLE;
}

JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyPro_DDGetNetUserList(JNIEnv *env, jclass cls, jobject dinkey, jstring licenceName, jint maxnum)
{
	return NO_DONGLE;
}
