/*
 * Stands in for the JS side of a React instance in tests. Every JS-module interface is answered by
 * a proxy that appends "Interface.method[args]" to jsCalls. The event dispatcher is a proxy that
 * keeps each dispatched event in events.
 */
package com.melronor.android.testhost;

import android.content.Context;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A BridgeReactContext that stands in for the JS side: JS-module calls and dispatched view events are recorded. */
public class RecordingReactContext extends BridgeReactContext implements com.facebook.react.uimanager.events.EventDispatcherProvider {
  public final List<String> jsCalls = new ArrayList<>();          // "RCTDeviceEventEmitter.emit[probeEvent, {...}]"
  public final List<Event<?>> events = new ArrayList<>();

  public RecordingReactContext(Context base) { super(base); }

  @SuppressWarnings("unchecked")
  @Override public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface}, (p, m, args) -> {
      // Object methods such as toString are answered without recording; toString gives the
      // interface name.
      if (m.getDeclaringClass() == Object.class) return m.getName().equals("toString") ? jsInterface.getSimpleName() : null;
      jsCalls.add(jsInterface.getSimpleName() + "." + m.getName() + Arrays.deepToString(args));
      return null;
    });
  }

  /**
   * Always reports an active instance, so code that checks it goes on to emit.
   */
  @Override public boolean hasActiveReactInstance() { return true; }

  private final EventDispatcher dispatcher = (EventDispatcher) Proxy.newProxyInstance(
      EventDispatcher.class.getClassLoader(), new Class<?>[] {EventDispatcher.class}, (p, m, args) -> {
        if (m.getName().equals("dispatchEvent")) events.add((Event<?>) args[0]);
        // Methods other than dispatchEvent return a default, so a primitive return is never null.
        return defaultValue(m.getReturnType());
      });

  /** UIManagerHelper.getEventDispatcher(ForReactTag) casts the (unwrapped) context to EventDispatcherProvider in 0.87. */
  @Override public EventDispatcher getEventDispatcher() { return dispatcher; }

  /**
   * Null for object types and void, false, 0L, 0d or 0f for those primitives, and int 0 for the
   * rest.
   */
  static Object defaultValue(Class<?> t) {
    if (!t.isPrimitive() || t == void.class) return null;
    if (t == boolean.class) return false;
    if (t == long.class) return 0L;
    if (t == double.class) return 0d;
    if (t == float.class) return 0f;
    return 0;
  }
}
