package com.melronor.android.testhost;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A Promise that JS would hold: records the value or the rejection code and message (PromiseImpl needs native maps). */
public class RecordingPromise implements Promise {
  public volatile Object value;
  public volatile String code;
  public volatile String message;
  public volatile boolean settled;
  private final CountDownLatch done = new CountDownLatch(1);

  /** Waits up to the given milliseconds for the promise to settle; true once it has. */
  public boolean await(long ms) throws InterruptedException { return done.await(ms, TimeUnit.MILLISECONDS); }

  @Override public void resolve(Object v) { value = v; settle(); }
  @Override public void reject(String c, String m) { code = c; message = m; settle(); }
  @Override public void reject(String c, Throwable t) { reject(c, t == null ? null : t.getMessage()); }
  @Override public void reject(String c, String m, Throwable t) { reject(c, m); }
  @Override public void reject(Throwable t) { reject(null, t.getMessage()); }
  @Override public void reject(Throwable t, WritableMap u) { reject(t); }
  @Override public void reject(String c, WritableMap u) { reject(c, (String) null); }
  @Override public void reject(String c, Throwable t, WritableMap u) { reject(c, t); }
  @Override public void reject(String c, String m, WritableMap u) { reject(c, m); }
  @Override public void reject(String c, String m, Throwable t, WritableMap u) { reject(c, m); }
  @Override public void reject(String m) { reject(null, m); }

  private void settle() { settled = true; done.countDown(); }
}
