/* Stand-in for libmelronor_p2p, the native P2P streaming engine behind com.melronor.p2p.P2pNative: it answers each call from its arguments and opens no connection. */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_STREAMS 64
static int started;
static long next_id;
static char streams[MAX_STREAMS][32]; /* ids of the open streams; "" = free slot */

/* The string value of "key" in a flat JSON object, or NULL. */
static int json_string(const char *json, const char *key, char *out, size_t n) {
  char pat[64];
  snprintf(pat, sizeof pat, "\"%s\"", key);
  const char *p = strstr(json, pat);
  if (!p) return 0;
  p = strchr(p + strlen(pat), ':');
  if (!p) return 0;
  while (*++p == ' ') {}
  if (*p != '"') return 0;
  size_t i = 0;
  for (p++; *p && *p != '"' && i + 1 < n; p++) out[i++] = *p == '\\' && p[1] ? *++p : *p;
  out[i] = 0;
  return 1;
}

static long json_number(const char *json, const char *key) {
  char pat[64];
  snprintf(pat, sizeof pat, "\"%s\"", key);
  const char *p = strstr(json, pat);
  if (!p || !(p = strchr(p + strlen(pat), ':'))) return 0;
  return strtol(p + 1, NULL, 10);
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static int find(const char *id) {
  for (int i = 0; i < MAX_STREAMS; i++) if (streams[i][0] && strcmp(streams[i], id) == 0) return i;
  return -1;
}

static long open_count(void) {
  long n = 0;
  for (int i = 0; i < MAX_STREAMS; i++) n += streams[i][0] != 0;
  return n;
}

/* Deletes the files under dir, returning the bytes they held. */
static long clear_dir(const char *dir) {
  DIR *d = opendir(dir);
  if (!d) return 0;
  long freed = 0;
  struct dirent *e;
  char path[4096];
  struct stat st;
  while ((e = readdir(d))) {
    if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
    snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
    if (lstat(path, &st) != 0) continue;
    if (S_ISDIR(st.st_mode)) { freed += clear_dir(path); rmdir(path); }
    else if (unlink(path) == 0) freed += st.st_size;
  }
  closedir(d);
  return freed;
}

JNIEXPORT jstring JNICALL Java_com_melronor_p2p_P2pNative_start(JNIEnv *env, jclass c, jstring config) {
  const char *json = (*env)->GetStringUTFChars(env, config, NULL);
  char dir[1024];
  int ok = json_string(json, "cache_dir", dir, sizeof dir);
  (*env)->ReleaseStringUTFChars(env, config, json);
  if (!ok) return str(env, "{\"error\":\"bad_config\"}");
  mkdir(dir, 0700);
  started = 1;
  return str(env, "{\"started\":true}");
}

JNIEXPORT void JNICALL Java_com_melronor_p2p_P2pNative_shutdown(JNIEnv *env, jclass c) {
  memset(streams, 0, sizeof streams);
  started = 0;
}

JNIEXPORT jstring JNICALL Java_com_melronor_p2p_P2pNative_options(JNIEnv *env, jclass c, jstring caps) {
  const char *json = (*env)->GetStringUTFChars(env, caps, NULL);
  long cores = json_number(json, "cpu_cores"), ram = json_number(json, "total_ram");
  int low = strstr(json, "\"low_ram_flag\":true") != NULL;
  (*env)->ReleaseStringUTFChars(env, caps, json);
  char out[200];
  snprintf(out, sizeof out, "{\"max_peers\":%ld,\"profiles\":[\"%s\"]}",
           low ? 8 : (cores > 0 ? cores : 1) * 16, low || ram < (2L << 30) ? "lite" : "standard");
  return str(env, out);
}

JNIEXPORT jstring JNICALL Java_com_melronor_p2p_P2pNative_open(JNIEnv *env, jclass c, jstring request) {
  const char *json = (*env)->GetStringUTFChars(env, request, NULL);
  int ok = json[0] == '{';
  (*env)->ReleaseStringUTFChars(env, request, json);
  if (!started) return str(env, "{\"error\":\"not_started\"}");
  if (!ok) return str(env, "{\"error\":\"bad_request\"}");
  int slot = 0;
  while (slot < MAX_STREAMS && streams[slot][0]) slot++;
  if (slot == MAX_STREAMS) return str(env, "{\"error\":\"too_many_streams\"}");
  snprintf(streams[slot], sizeof streams[slot], "s%ld", ++next_id);
  char out[64];
  snprintf(out, sizeof out, "{\"id\":\"%s\"}", streams[slot]);
  return str(env, out);
}

JNIEXPORT jstring JNICALL Java_com_melronor_p2p_P2pNative_status(JNIEnv *env, jclass c, jstring id) {
  const char *s = (*env)->GetStringUTFChars(env, id, NULL);
  char out[128];
  snprintf(out, sizeof out, "{\"id\":\"%.40s\",\"state\":\"%s\"}", s, find(s) >= 0 ? "open" : "closed");
  (*env)->ReleaseStringUTFChars(env, id, s);
  return str(env, out);
}

JNIEXPORT jboolean JNICALL Java_com_melronor_p2p_P2pNative_close(JNIEnv *env, jclass c, jstring id) {
  const char *s = (*env)->GetStringUTFChars(env, id, NULL);
  int i = find(s);
  (*env)->ReleaseStringUTFChars(env, id, s);
  if (i < 0) return JNI_FALSE;
  streams[i][0] = 0;
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_melronor_p2p_P2pNative_closeAll(JNIEnv *env, jclass c) {
  memset(streams, 0, sizeof streams);
}

JNIEXPORT jlong JNICALL Java_com_melronor_p2p_P2pNative_clearCache(JNIEnv *env, jclass c, jstring dir) {
  const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
  long freed = clear_dir(s);
  (*env)->ReleaseStringUTFChars(env, dir, s);
  return freed;
}

JNIEXPORT jlong JNICALL Java_com_melronor_p2p_P2pNative_activeSources(JNIEnv *env, jclass c) {
  return open_count();
}
