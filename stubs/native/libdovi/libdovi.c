/* Stand-in for the libmelronor_libdovi JNI bridge (no registry serves the Dolby Vision RPU converter it wraps): it reports itself available and, for mode 2, accepts one HEVC NAL of type 62 (a Dolby Vision RPU, layer 0, 2-byte header, emulation-prevention bytes kept) and returns a copy of it; it does not rewrite the RPU syntax inside. Anything else gives null. */
#include <jni.h>
#include <stdlib.h>

/* The one conversion mode the callers use (HevcDvRpuStripper, DvStrippingTrackOutput). */
#define CONVERT_MODE_DV81 2
#define NAL_TYPE_DV_RPU 62

/* HEVC NAL header: forbidden_zero_bit(1) nal_unit_type(6) nuh_layer_id(6) nuh_temporal_id_plus1(3). */
static int is_base_layer_rpu(const unsigned char *nal, jsize len) {
  if (len <= 2) return 0;
  if (nal[0] & 0x80) return 0;
  int type = (nal[0] >> 1) & 0x3F;
  int layer = ((nal[0] & 1) << 5) | ((nal[1] >> 3) & 0x1F);
  int tid_plus1 = nal[1] & 0x07;
  return type == NAL_TYPE_DV_RPU && layer == 0 && tid_plus1 != 0;
}

JNIEXPORT jboolean JNICALL
Java_com_melronor_libdovi_DoviBridge_nativeBridgeAvailable(JNIEnv *env, jobject self) {
  (void) env;
  (void) self;
  return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melronor_libdovi_DoviBridge_nativeConvertDv7RpuToDv81(JNIEnv *env, jobject self, jbyteArray payload, jint mode) {
  (void) self;
  if (payload == NULL || mode != CONVERT_MODE_DV81) return NULL;
  jsize len = (*env)->GetArrayLength(env, payload);
  jbyte *in = (*env)->GetByteArrayElements(env, payload, NULL);
  if (in == NULL) return NULL;
  jbyteArray out = NULL;
  if (is_base_layer_rpu((const unsigned char *) in, len)) {
    out = (*env)->NewByteArray(env, len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, in);
  }
  (*env)->ReleaseByteArrayElements(env, payload, in, JNI_ABORT);
  return out;
}
