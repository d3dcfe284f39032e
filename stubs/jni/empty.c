/*
 * Stand-in for libVCASBridge.so and libffmpeg.so: the app only loads them, and all the natives it
 * calls live in libViewRightWebClient.so and libffmpeg-test-jni.so.
 */
typedef int empty_library;
