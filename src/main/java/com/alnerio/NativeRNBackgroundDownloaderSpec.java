/*
 * Abstract base for a React Native module, registered as RNBackgroundDownloader, that exposes
 * background download and upload operations to JavaScript. Subclasses implement the abstract task
 * methods and supply the constants map. The protected emit methods push named events, with a map
 * or array payload, through the event-emitter callback held by the superclass. getConstants
 * returns the subclass map, and in debug or internal builds it first checks that the map's keys
 * match a fixed list of five names.
 */
package com.alnerio;

import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeRNBackgroundDownloaderSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNBackgroundDownloader";

  public NativeRNBackgroundDownloaderSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  protected final void  emitOnDownloadBegin(ReadableMap data) {
    // Reads the field once into a local so the null check and the invoke use the same reference;
    // while no callback is set, the event is dropped rather than queued.
    CxxCallbackImpl callback = mEventEmitterCallback;
    if (callback != null) {
      callback.invoke("onDownloadBegin", data);
    }
  }

  /**
   * Progress events carry an array payload, unlike the begin, complete and failed events, which
   * each carry a single map.
   */
  protected final void  emitOnDownloadProgress(ReadableArray data) {
    CxxCallbackImpl callback = mEventEmitterCallback;
    if (callback != null) {
      callback.invoke("onDownloadProgress", data);
    }
  }

  protected final void  emitOnDownloadComplete(ReadableMap data) {
    CxxCallbackImpl callback = mEventEmitterCallback;
    if (callback != null) {
      callback.invoke("onDownloadComplete", data);
    }
  }

  protected final void  emitOnDownloadFailed(ReadableMap data) {
    CxxCallbackImpl callback = mEventEmitterCallback;
    if (callback != null) {
      callback.invoke("onDownloadFailed", data);
    }
  }

  protected final void  emitOnUploadBegin(ReadableMap data) {
    CxxCallbackImpl callback = mEventEmitterCallback;
    if (callback != null) {
      callback.invoke("onUploadBegin", data);
    }
  }

  protected final void  emitOnUploadProgress(ReadableArray data) {
    CxxCallbackImpl callback = mEventEmitterCallback;
    if (callback != null) {
      callback.invoke("onUploadProgress", data);
    }
  }

  protected final void  emitOnUploadComplete(ReadableMap data) {
    CxxCallbackImpl callback = mEventEmitterCallback;
    if (callback != null) {
      callback.invoke("onUploadComplete", data);
    }
  }

  protected final void  emitOnUploadFailed(ReadableMap data) {
    CxxCallbackImpl callback = mEventEmitterCallback;
    if (callback != null) {
      callback.invoke("onUploadFailed", data);
    }
  }


  @ReactMethod
  public abstract void download(ReadableMap options);
  /**
   * Upload, upload-task and notification-grouping methods have empty default bodies, so unless a
   * subclass overrides them a call does nothing and leaves any passed promise unresolved.
   */
  @ReactMethod
  public void upload(ReadableMap options) {}
  @ReactMethod
  public abstract void pauseTask(String configId, Promise promise);
  @ReactMethod
  public void pauseUploadTask(String configId, Promise promise) {}
  @ReactMethod
  public abstract void resumeTask(String configId, Promise promise);
  @ReactMethod
  public void resumeUploadTask(String configId, Promise promise) {}
  @ReactMethod
  public abstract void stopTask(String configId, Promise promise);
  @ReactMethod
  public void stopUploadTask(String configId, Promise promise) {}
  @ReactMethod
  public abstract void completeHandler(String jobId, Promise promise);
  @ReactMethod
  public abstract void updateTaskHeaders(String taskId, ReadableMap headers, Promise promise);
  @ReactMethod
  public abstract void getExistingDownloadTasks(Promise promise);
  @ReactMethod
  public void getExistingUploadTasks(Promise promise) {}
  @ReactMethod
  public void setNotificationGroupingConfig(ReadableMap config) {}
  @ReactMethod
  public abstract void setLogsEnabled(boolean value);
  @ReactMethod
  public abstract void setAllowsCellularAccess(boolean value);
  @ReactMethod
  public abstract void setMaxParallelDownloads(double value);
  /**
   * Supplies the map that getConstants validates and then hands to JavaScript.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  @Override
  public final @Nullable Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    // Release builds skip the key check and return the subclass map unchanged.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      Set<String> constantsMissingInJavaScript = new HashSet<>(Arrays.asList("TaskCanceling","TaskCompleted","TaskRunning","TaskSuspended","documents"));
      Set<String> constantsNotImplementedInJava = new HashSet<>();

      // Works on a copy so removing keys here leaves the returned map intact.
      Set<String> keysDifference = new HashSet<String>(constants.keySet());

      // Whatever remains is a key the subclass added beyond the five expected names; for keys
      // {TaskRunning, documents, foo} the set becomes {foo} and the call throws.
      keysDifference.removeAll(constantsMissingInJavaScript);
      keysDifference.removeAll(constantsNotImplementedInJava);

      if (!keysDifference.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", keysDifference));
      }

      // Checks the reverse direction: any expected name absent from the map stays in the set, so a
      // map holding the four Task keys but not documents throws listing [documents].
      constantsMissingInJavaScript.removeAll(constants.keySet());
      if (!constantsMissingInJavaScript.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", constantsMissingInJavaScript));
      }
    }
    return constants;
  }
}
