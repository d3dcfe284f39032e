/*
 * Stand-in for libffmpeg-test-jni.so, the native decoder and renderer behind VideoPlayer. It plays a
 * blank, video-only stream of STREAM_SECONDS: a playback clock that execute starts, pause freezes,
 * seek moves and stop halts. Only the natives that VideoPlayer calls are here.
 */
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include "com_lantenex_videoplayer_VideoPlayer.h"

#define STREAM_SECONDS 600.0

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running;          /* the clock moves */
static double base;          /* position when the clock last started or stopped */
static double started;       /* monotonic time when the clock last started */
static char error[256] = "";

static double now(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* call with lock held */
static double position(void) {
  double pos = running ? base + (now() - started) : base;
  return pos > STREAM_SECONDS ? STREAM_SECONDS : pos;
}

/* call with lock held */
static void set_clock(double pos, int run) {
  base = pos;
  started = now();
  running = run;
}

JNIEXPORT jint JNICALL Java_com_lantenex_videoplayer_VideoPlayer_AVinitializecntxt
  (JNIEnv *env, jclass cls, jstring url, jintArray info) {
  const char *u = (*env)->GetStringUTFChars(env, url, NULL);
  int ok = strncmp(u, "http://", 7) == 0 || strncmp(u, "https://", 8) == 0
      || strncmp(u, "file://", 7) == 0;
  jint values[5] = { 0, 0, 0, 0, 1 }; /* no audio (index 3), video (index 4) */
  pthread_mutex_lock(&lock);
  if (ok) {
    set_clock(0, 0);
    error[0] = '\0';
  } else {
    snprintf(error, sizeof error, "cannot open %s: unsupported protocol", u);
  }
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseStringUTFChars(env, url, u);
  if (!ok) return -1;
  (*env)->SetIntArrayRegion(env, info, 0, 5, values);
  return 0;
}

JNIEXPORT jstring JNICALL Java_com_lantenex_videoplayer_VideoPlayer_getErrorString
  (JNIEnv *env, jobject obj) {
  return (*env)->NewStringUTF(env, error);
}

JNIEXPORT void JNICALL Java_com_lantenex_videoplayer_VideoPlayer_enableCallback
  (JNIEnv *env, jobject obj, jint val) {
  /* a blank stream never fails, so there is no status to report */
}

JNIEXPORT jint JNICALL Java_com_lantenex_videoplayer_VideoPlayer_execute
  (JNIEnv *env, jobject obj, jbyteArray audio) {
  pthread_mutex_lock(&lock);
  set_clock(0, 1);
  pthread_mutex_unlock(&lock);
  return 1;
}

JNIEXPORT void JNICALL Java_com_lantenex_videoplayer_VideoPlayer_initAudioFrequency
  (JNIEnv *env, jobject obj, jint freq) {
}

JNIEXPORT void JNICALL Java_com_lantenex_videoplayer_VideoPlayer_initaudioHBSZ
  (JNIEnv *env, jobject obj, jint size) {
}

JNIEXPORT jint JNICALL Java_com_lantenex_videoplayer_VideoPlayer_executeAudiothrd
  (JNIEnv *env, jobject obj, jbyteArray audio) {
  return 0; /* no audio: the audio loop ends */
}

JNIEXPORT jint JNICALL Java_com_lantenex_videoplayer_VideoPlayer_isaudioPlaying
  (JNIEnv *env, jobject obj) {
  return 0;
}

JNIEXPORT jint JNICALL Java_com_lantenex_videoplayer_VideoPlayer_glrender
  (JNIEnv *env, jclass cls) {
  return 1; /* a blank frame: nothing to draw, keep rendering */
}

JNIEXPORT void JNICALL Java_com_lantenex_videoplayer_VideoPlayer_glresize
  (JNIEnv *env, jclass cls, jint width, jint height) {
}

JNIEXPORT jdouble JNICALL Java_com_lantenex_videoplayer_VideoPlayer_getCurrentPositionInTime
  (JNIEnv *env, jobject obj) {
  pthread_mutex_lock(&lock);
  double pos = position();
  pthread_mutex_unlock(&lock);
  return pos;
}

JNIEXPORT jdouble JNICALL Java_com_lantenex_videoplayer_VideoPlayer_getDuration
  (JNIEnv *env, jobject obj) {
  return STREAM_SECONDS;
}

JNIEXPORT jint JNICALL Java_com_lantenex_videoplayer_VideoPlayer_seek
  (JNIEnv *env, jobject obj, jdouble val) {
  if (val < 0 || val >= STREAM_SECONDS) return -1;
  pthread_mutex_lock(&lock);
  set_clock(val, 1);
  pthread_mutex_unlock(&lock);
  return 1;
}

JNIEXPORT void JNICALL Java_com_lantenex_videoplayer_VideoPlayer_pausealldigital
  (JNIEnv *env, jobject obj, jint homeKey) {
  pthread_mutex_lock(&lock);
  set_clock(position(), 0);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_lantenex_videoplayer_VideoPlayer_resumealldigital
  (JNIEnv *env, jobject obj) {
  pthread_mutex_lock(&lock);
  set_clock(position(), 1);
  pthread_mutex_unlock(&lock);
  return 1;
}

JNIEXPORT void JNICALL Java_com_lantenex_videoplayer_VideoPlayer_stop
  (JNIEnv *env, jobject obj) {
  Java_com_lantenex_videoplayer_VideoPlayer_pausealldigital(env, obj, 0);
}

JNIEXPORT jint JNICALL Java_com_lantenex_videoplayer_VideoPlayer_naClose
  (JNIEnv *env, jobject obj) {
  pthread_mutex_lock(&lock);
  set_clock(0, 0);
  pthread_mutex_unlock(&lock);
  return 0;
}

JNIEXPORT jint JNICALL Java_com_lantenex_videoplayer_VideoPlayer_resetHomekeyflg
  (JNIEnv *env, jobject obj) {
  return 0;
}
