/*
 * Stand-in for libViewRightWebClient.so, the VCAS DRM client, and through it the licence server:
 * the local set-up calls succeed, and the licence server always refuses. Only the natives that
 * VCASService calls are here.
 */
#include "com_lantenex_rogers_streamb_android_services_VCASService.h"

#define VR_SUCCESS 0
#define VR_NOT_ENTITLED 10
#define VR_KEY_FILE_NOT_ENTITLED 32

JNIEXPORT jint JNICALL Java_com_lantenex_rogers_streamb_android_services_VCASService_CheckVCASConnection
  (JNIEnv *env, jclass cls) {
  return VR_NOT_ENTITLED;
}

JNIEXPORT jstring JNICALL Java_com_lantenex_rogers_streamb_android_services_VCASService_GetVersion
  (JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, "VCAS client stand-in 1.0 (the licence server always refuses)");
}

JNIEXPORT jint JNICALL Java_com_lantenex_rogers_streamb_android_services_VCASService_InitializeSSL
  (JNIEnv *env, jclass cls) {
  return VR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_lantenex_rogers_streamb_android_services_VCASService_SetUniqueIdentifier
  (JNIEnv *env, jclass cls, jstring id, jstring vendorData) {
  return VR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_lantenex_rogers_streamb_android_services_VCASService_SetVCASCommunicationHandlerSettings
  (JNIEnv *env, jclass cls, jstring host, jstring storageDirectory, jstring certName) {
  return VR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_lantenex_rogers_streamb_android_services_VCASService_ConnectAndProvisionDevice
  (JNIEnv *env, jclass cls) {
  return VR_NOT_ENTITLED;
}

JNIEXPORT jint JNICALL Java_com_lantenex_rogers_streamb_android_services_VCASService_RetrieveKeyFile
  (JNIEnv *env, jclass cls, jstring keyUrl, jbyteArray keyContents) {
  return VR_KEY_FILE_NOT_ENTITLED; /* no key is written */
}
