/*
 * Dispatches prop updates and commands for many view managers through one class. The constructor
 * fixes a manager and a numeric classId. Each setProperty or receiveCommand call first switches on
 * classId to choose the manager type, then on the prop or command name to choose a setter. Raw
 * Object values are converted inline: null booleans and numbers get a per-prop default, colors go
 * through ColorPropConverter with the view's Context, and values of uncertain shape are wrapped in
 * DynamicFromObject. Any classId or name without a case is forwarded to the superclass, and the
 * only state is the final classId plus the manager the superclass holds.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.views.debuggingoverlay.DebuggingOverlayManager;
import com.facebook.react.views.drawer.ReactDrawerLayoutManager;
import com.facebook.react.views.modal.ReactModalHostManager;
import com.facebook.react.views.progressbar.ReactProgressBarViewManager;
import com.facebook.react.views.swiperefresh.SwipeRefreshLayoutManager;
import com.facebook.react.views.switchview.ReactSwitchManager;
import com.github.penfeizhou.animation.io.ByteBufferWriter;
import com.swmansion.rnscreens.ScreenStackHeaderConfigViewManager;
import com.swmansion.rnscreens.ScreenStackHeaderSubviewManager;
import com.swmansion.rnscreens.ScreenStackViewManager;
import com.swmansion.rnscreens.ScreenViewManager;
import com.swmansion.rnscreens.SearchBarManager;
import com.swmansion.rnscreens.gamma.modals.formsheet.FormSheetHostViewManager;
import com.swmansion.rnscreens.gamma.scrollviewmarker.ScrollViewMarkerViewManager;
import com.swmansion.rnscreens.gamma.stack.header.config.StackHeaderConfigViewManager;
import com.swmansion.rnscreens.gamma.stack.header.subview.StackHeaderSubviewViewManager;
import com.swmansion.rnscreens.gamma.stack.screen.StackScreenViewManager;
import com.swmansion.rnscreens.gamma.tabs.host.TabsHostViewManager;
import com.swmansion.rnscreens.gamma.tabs.screen.TabsScreenViewManager;
import com.swmansion.rnscreens.safearea.SafeAreaViewManager;

/**
 * One instance serves exactly one view manager. The classId given at construction must match that
 * manager's runtime type, because every case casts the manager to a concrete class or interface,
 * and a mismatch throws ClassCastException on the first prop or command that reaches the case.
 * Supporting another manager means choosing a classId and adding a case to setProperty,
 * receiveCommand, or both.
 */
public final class RNSScreenManagerDelegate extends ByteBufferWriter {
  // Selects which view manager's props and commands this delegate dispatches.
  public final int classId;

  /**
   * The manager is handed to the superclass constructor rather than stored in a field of this
   * class. All dispatch code later reads it back through the inherited byteBuffer field and casts
   * it to BaseViewManager.
   */
  public RNSScreenManagerDelegate(BaseViewManager viewManager, int classId) {
    // Nothing here checks that viewManager matches classId, so a mismatch only shows up later, as
    // a ClassCastException inside a dispatch case.
    super(viewManager);
    // classId is final and is read only by the two outer switch statements, so the routing chosen
    // here cannot change for the life of the instance.
    this.classId = classId;
  }

  /**
   * Called from setProperty for classId 24. Names with no case go to super.setProperty, which is
   * the superclass implementation, so control never re-enters this class's own switch and there is
   * no recursion.
   */
  private void setStackScreenProperty(View view, String propName, Object value) {
    // The manager is re-read from the inherited field and cast on every call rather than cached.
    // The casts in each case narrow it to StackScreenViewManager.
    BaseViewManager viewManager = (BaseViewManager) byteBuffer;
    switch (propName) {
      // A null value maps to false. A non-null value must be a Boolean, because the (boolean) cast
      // unboxes and throws ClassCastException for any other type.
      case "preventNativeDismiss":((StackScreenViewManager)viewManager).setPreventNativeDismiss(view, value == null ? false : (boolean) value);break;
      // screenKey spells out its null branch, but the effect matches a plain cast: null passes
      // through as a null String.
      case "screenKey":((StackScreenViewManager)viewManager).setScreenKey(view, value == null ? null : (String) value);break;
      // activityMode is cast without a null check. Casting null to String yields null, so the
      // setter receives null when the prop is cleared.
      case "activityMode":((StackScreenViewManager)viewManager).setActivityMode(view, (String) value);break;
      default:
        // Names not listed above, including props that every view shares, are forwarded unchanged
        // to the superclass.
        super.setProperty(view, propName, value);
    }
  }

  /**
   * Called for classId 25, with the same fallback rule as the other helpers: unmatched names go to
   * super.setProperty.
   */
  private void setTabsHostProperty(View view, String propName, Object value) {
    BaseViewManager viewManager = (BaseViewManager) byteBuffer;
    switch (propName) {
      // All three booleans of this manager default to false on null. That keeps the (boolean)
      // unboxing from meeting null, which would throw NullPointerException.
      case "rejectStaleNavStateUpdates":((TabsHostViewManager)viewManager).setRejectStaleNavStateUpdates(view, value == null ? false : (boolean) value);break;
      case "tabBarHidden":((TabsHostViewManager)viewManager).setTabBarHidden(view, value == null ? false : (boolean) value);break;
      // Colors are not cast directly. ColorPropConverter.getColor turns the raw value into the
      // color argument the setter takes, and uses the view's own Context for any lookup it needs.
      case "nativeContainerBackgroundColor":((TabsHostViewManager)viewManager).setNativeContainerBackgroundColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
      case "tabBarRespectsIMEInsets":((TabsHostViewManager)viewManager).setTabBarRespectsIMEInsets(view, value == null ? false : (boolean) value);break;
      case "colorScheme":((TabsHostViewManager)viewManager).setColorScheme(view, (String) value);break;
      // navStateRequest is passed through as a ReadableMap without any of its keys being read
      // here. The setter owns all checks on its contents, and null passes as null.
      case "navStateRequest":((TabsHostViewManager)viewManager).setNavStateRequest(view, (ReadableMap) value);break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  /**
   * Called for classId 26. Every prop except preventNativeSelection is a String or ReadableMap
   * cast with no default, so clearing any of them calls the setter with null.
   */
  private void setTabsScreenProperty(View view, String propName, Object value) {
    BaseViewManager viewManager = (BaseViewManager) byteBuffer;
    switch (propName) {
      case "iconTinting":((TabsScreenViewManager)viewManager).setIconTinting(view, (String) value);break;
      case "specialEffects":((TabsScreenViewManager)viewManager).setSpecialEffects(view, (ReadableMap) value);break;
      case "tabBarItemAccessibilityLabel":((TabsScreenViewManager)viewManager).setTabBarItemAccessibilityLabel(view, (String) value);break;
      case "selectedDrawableIconResourceName":((TabsScreenViewManager)viewManager).setSelectedDrawableIconResourceName(view, (String) value);break;
      case "drawableIconResourceName":((TabsScreenViewManager)viewManager).setDrawableIconResourceName(view, (String) value);break;
      case "standardAppearance":((TabsScreenViewManager)viewManager).setStandardAppearance(view, (ReadableMap) value);break;
      case "title":((TabsScreenViewManager)viewManager).setTitle(view, (String) value);break;
      case "screenKey":((TabsScreenViewManager)viewManager).setScreenKey(view, (String) value);break;
      case "selectedIconTinting":((TabsScreenViewManager)viewManager).setSelectedIconTinting(view, (String) value);break;
      case "badgeValue":((TabsScreenViewManager)viewManager).setBadgeValue(view, (String) value);break;
      // preventNativeSelection is the only primitive prop of this manager. Null becomes false
      // before unboxing, which avoids the NullPointerException a bare (boolean) cast of null would
      // raise.
      case "preventNativeSelection":((TabsScreenViewManager)viewManager).setPreventNativeSelection(view, value == null ? false : (boolean) value);break;
      case "selectedImageIconResource":((TabsScreenViewManager)viewManager).setSelectedImageIconResource(view, (ReadableMap) value);break;
      case "tabBarItemTestID":((TabsScreenViewManager)viewManager).setTabBarItemTestID(view, (String) value);break;
      case "imageIconResource":((TabsScreenViewManager)viewManager).setImageIconResource(view, (ReadableMap) value);break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  /**
   * Called for classId 27. Apart from opacity, every setter is reached through a cast to
   * RNSVGCircleManagerInterface, so the manager must be an instance of that type as well as a
   * BaseViewManager.
   */
  private void setCircleProperty(View view, String propName, Object value) {
    BaseViewManager viewManager = (BaseViewManager) byteBuffer;
    switch (propName) {
      case "filter":((RNSVGCircleManagerInterface)viewManager).setFilter(view, (String)value);break;
      // opacity goes to BaseViewManager.setOpacity with no narrowing cast, so this case works for
      // any manager. Null means 1f, and a Double such as 0.25 is narrowed to 0.25f.
      case "opacity":viewManager.setOpacity(view, value == null ? 1f : ((Double) value).floatValue());break;
      // matrix and propList arrive as ReadableArray and are passed as references. An empty or null
      // array reaches the setter as is.
      case "matrix":((RNSVGCircleManagerInterface)viewManager).setMatrix(view, (ReadableArray) value);break;
      case "propList":((RNSVGCircleManagerInterface)viewManager).setPropList(view, (ReadableArray) value);break;
      case "markerEnd":((RNSVGCircleManagerInterface)viewManager).setMarkerEnd(view, (String) value);break;
      case "markerMid":((RNSVGCircleManagerInterface)viewManager).setMarkerMid(view, (String) value);break;
      // Values that may come in more than one shape are wrapped in DynamicFromObject. This lets
      // the setter inspect the type at run time instead of this code committing to one cast.
      case "stroke":((RNSVGCircleManagerInterface)viewManager).setStroke(view, new DynamicFromObject(value));break;
      // Enum-like numeric props arrive as Double and are truncated by intValue(), so 1.0 gives 1.
      // On null, fillRule defaults to 1, while clipRule, vectorEffect, strokeLinecap and
      // strokeLinejoin default to 0, so each default must be kept per prop.
      case "fillRule":((RNSVGCircleManagerInterface)viewManager).setFillRule(view, value == null ? 1 : ((Double) value).intValue());break;
      // strokeOpacity and fillOpacity default to 1f on null, while strokeDashoffset and
      // strokeMiterlimit default to 0f. All four are narrowed from double to float, so 0.1 becomes
      // the nearest float rather than exactly 0.1.
      case "strokeOpacity":((RNSVGCircleManagerInterface)viewManager).setStrokeOpacity(view, value == null ? 1f : ((Double) value).floatValue());break;
      case "pointerEvents":((RNSVGCircleManagerInterface)viewManager).setPointerEvents(view, (String)value);break;
      case "fillOpacity":((RNSVGCircleManagerInterface)viewManager).setFillOpacity(view, value == null ? 1f : ((Double) value).floatValue());break;
      case "strokeDashoffset":((RNSVGCircleManagerInterface)viewManager).setStrokeDashoffset(view, value == null ? 0f : ((Double) value).floatValue());break;
      // r, cx and cy are wrapped rather than cast. Whatever type the value has, number or
      // otherwise, reaches the setter for it to interpret.
      case "r":((RNSVGCircleManagerInterface)viewManager).setR(view, new DynamicFromObject(value));break;
      case "cx":((RNSVGCircleManagerInterface)viewManager).setCx(view, new DynamicFromObject(value));break;
      case "cy":((RNSVGCircleManagerInterface)viewManager).setCy(view, new DynamicFromObject(value));break;
      case "fill":((RNSVGCircleManagerInterface)viewManager).setFill(view, new DynamicFromObject(value));break;
      case "mask":((RNSVGCircleManagerInterface)viewManager).setMask(view, (String)value);break;
      case "name":((RNSVGCircleManagerInterface)viewManager).setName(view, (String)value);break;
      case "strokeMiterlimit":((RNSVGCircleManagerInterface)viewManager).setStrokeMiterlimit(view, value == null ? 0f : ((Double) value).floatValue());break;
      case "color":((RNSVGCircleManagerInterface)viewManager).setColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
      case "vectorEffect":((RNSVGCircleManagerInterface)viewManager).setVectorEffect(view, value == null ? 0 : ((Double) value).intValue());break;
      case "markerStart":((RNSVGCircleManagerInterface)viewManager).setMarkerStart(view, (String) value);break;
      // strokeDasharray and strokeWidth are wrapped the same way, so neither one forces the value
      // into an array or a float here.
      case "strokeDasharray":((RNSVGCircleManagerInterface)viewManager).setStrokeDasharray(view, new DynamicFromObject(value));break;
      case "clipPath":((RNSVGCircleManagerInterface)viewManager).setClipPath(view, (String) value);break;
      case "clipRule":((RNSVGCircleManagerInterface)viewManager).setClipRule(view, value == null ? 0 : ((Double) value).intValue());break;
      case "strokeLinecap":((RNSVGCircleManagerInterface)viewManager).setStrokeLinecap(view, value == null ? 0 : ((Double) value).intValue());break;
      case "display":((RNSVGCircleManagerInterface)viewManager).setDisplay(view, (String) value);break;
      case "strokeLinejoin":((RNSVGCircleManagerInterface)viewManager).setStrokeLinejoin(view, value == null ? 0 : ((Double) value).intValue());break;
      // responsible defaults to false on null. As with every boolean in this class, a non-Boolean
      // value fails the cast.
      case "responsible":((RNSVGCircleManagerInterface)viewManager).setResponsible(view, value == null ? false : (boolean) value);break;
      case "strokeWidth":((RNSVGCircleManagerInterface)viewManager).setStrokeWidth(view, new DynamicFromObject(value));break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  /**
   * Called for classId 28. Its cases repeat the circle cases with RNSVGClipPathManagerInterface as
   * the cast target, and add font, fontSize and fontWeight. r, cx and cy have no case here, so
   * those names fall through to the superclass.
   */
  private void setClipPathProperty(View view, String propName, Object value) {
    BaseViewManager viewManager = (BaseViewManager) byteBuffer;
    switch (propName) {
      case "filter":((RNSVGClipPathManagerInterface)viewManager).setFilter(view, (String)value);break;
      case "opacity":viewManager.setOpacity(view, value == null ? 1f : ((Double) value).floatValue());break;
      case "matrix":((RNSVGClipPathManagerInterface)viewManager).setMatrix(view, (ReadableArray) value);break;
      case "propList":((RNSVGClipPathManagerInterface)viewManager).setPropList(view, (ReadableArray) value);break;
      case "markerEnd":((RNSVGClipPathManagerInterface)viewManager).setMarkerEnd(view, (String) value);break;
      case "markerMid":((RNSVGClipPathManagerInterface)viewManager).setMarkerMid(view, (String) value);break;
      case "stroke":((RNSVGClipPathManagerInterface)viewManager).setStroke(view, new DynamicFromObject(value));break;
      // fontWeight is wrapped rather than cast, so the setter sees the original type of the value
      // in whatever shape the caller sent.
      case "fontWeight":((RNSVGClipPathManagerInterface)viewManager).setFontWeight(view, new DynamicFromObject(value));break;
      case "fillRule":((RNSVGClipPathManagerInterface)viewManager).setFillRule(view, value == null ? 1 : ((Double) value).intValue());break;
      case "strokeOpacity":((RNSVGClipPathManagerInterface)viewManager).setStrokeOpacity(view, value == null ? 1f : ((Double) value).floatValue());break;
      case "pointerEvents":((RNSVGClipPathManagerInterface)viewManager).setPointerEvents(view, (String)value);break;
      case "fillOpacity":((RNSVGClipPathManagerInterface)viewManager).setFillOpacity(view, value == null ? 1f : ((Double) value).floatValue());break;
      case "strokeDashoffset":((RNSVGClipPathManagerInterface)viewManager).setStrokeDashoffset(view, value == null ? 0f : ((Double) value).floatValue());break;
      case "fill":((RNSVGClipPathManagerInterface)viewManager).setFill(view, new DynamicFromObject(value));break;
      // font and fontSize are wrapped as well, so no numeric default is chosen here for a cleared
      // font size. The setter receives the DynamicFromObject around null.
      case "font":((RNSVGClipPathManagerInterface)viewManager).setFont(view, new DynamicFromObject(value));break;
      case "mask":((RNSVGClipPathManagerInterface)viewManager).setMask(view, (String)value);break;
      case "name":((RNSVGClipPathManagerInterface)viewManager).setName(view, (String)value);break;
      case "strokeMiterlimit":((RNSVGClipPathManagerInterface)viewManager).setStrokeMiterlimit(view, value == null ? 0f : ((Double) value).floatValue());break;
      case "color":((RNSVGClipPathManagerInterface)viewManager).setColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
      case "vectorEffect":((RNSVGClipPathManagerInterface)viewManager).setVectorEffect(view, value == null ? 0 : ((Double) value).intValue());break;
      case "markerStart":((RNSVGClipPathManagerInterface)viewManager).setMarkerStart(view, (String) value);break;
      case "fontSize":((RNSVGClipPathManagerInterface)viewManager).setFontSize(view, new DynamicFromObject(value));break;
      case "strokeDasharray":((RNSVGClipPathManagerInterface)viewManager).setStrokeDasharray(view, new DynamicFromObject(value));break;
      case "clipPath":((RNSVGClipPathManagerInterface)viewManager).setClipPath(view, (String) value);break;
      case "clipRule":((RNSVGClipPathManagerInterface)viewManager).setClipRule(view, value == null ? 0 : ((Double) value).intValue());break;
      case "strokeLinecap":((RNSVGClipPathManagerInterface)viewManager).setStrokeLinecap(view, value == null ? 0 : ((Double) value).intValue());break;
      case "display":((RNSVGClipPathManagerInterface)viewManager).setDisplay(view, (String) value);break;
      case "strokeLinejoin":((RNSVGClipPathManagerInterface)viewManager).setStrokeLinejoin(view, value == null ? 0 : ((Double) value).intValue());break;
      case "responsible":((RNSVGClipPathManagerInterface)viewManager).setResponsible(view, value == null ? false : (boolean) value);break;
      case "strokeWidth":((RNSVGClipPathManagerInterface)viewManager).setStrokeWidth(view, new DynamicFromObject(value));break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  /**
   * Called for classId 29, with a smaller set than the other two RNSVG helpers. fill, stroke,
   * filter and propList have no case, so those names reach super.setProperty if sent for this
   * manager.
   */
  private void setDefsProperty(View view, String propName, Object value) {
    BaseViewManager viewManager = (BaseViewManager) byteBuffer;
    switch (propName) {
      // As in the other RNSVG helpers, opacity uses the BaseViewManager setter directly, with 1f
      // on null.
      case "opacity":viewManager.setOpacity(view, value == null ? 1f : ((Double) value).floatValue());break;
      case "matrix":((RNSVGDefsManagerInterface)viewManager).setMatrix(view, (ReadableArray) value);break;
      case "markerEnd":((RNSVGDefsManagerInterface)viewManager).setMarkerEnd(view, (String) value);break;
      case "markerMid":((RNSVGDefsManagerInterface)viewManager).setMarkerMid(view, (String) value);break;
      case "pointerEvents":((RNSVGDefsManagerInterface)viewManager).setPointerEvents(view, (String)value);break;
      case "mask":((RNSVGDefsManagerInterface)viewManager).setMask(view, (String)value);break;
      case "name":((RNSVGDefsManagerInterface)viewManager).setName(view, (String)value);break;
      case "markerStart":((RNSVGDefsManagerInterface)viewManager).setMarkerStart(view, (String) value);break;
      case "clipPath":((RNSVGDefsManagerInterface)viewManager).setClipPath(view, (String) value);break;
      // clipRule is the only numeric prop besides opacity for this manager. Null maps to 0, and
      // 1.0 maps to 1 through intValue().
      case "clipRule":((RNSVGDefsManagerInterface)viewManager).setClipRule(view, value == null ? 0 : ((Double) value).intValue());break;
      case "display":((RNSVGDefsManagerInterface)viewManager).setDisplay(view, (String) value);break;
      case "responsible":((RNSVGDefsManagerInterface)viewManager).setResponsible(view, value == null ? false : (boolean) value);break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  /**
   * Entry point for every prop update: the outer switch picks the manager type from classId, and
   * the inner switch picks the setter by name. Each inner block is followed by break. Without it,
   * a handled name would fall through into the next classId's inner switch and cast the manager to
   * the wrong type.
   */
  @Override
  public void setProperty(View view, String propName, Object value) {
    // Read once per call. Only the case matching classId runs, so only one narrowing cast is
    // attempted per update.
    BaseViewManager viewManager = (BaseViewManager) byteBuffer;
    // Any classId without a case, for example 5, goes straight to the default branch and
    // super.setProperty. Class 5 is handled only for commands, in receiveCommand.
    switch (classId) {
      // classId 0 dispatches to ScreenViewManager. Not all booleans default to false:
      // gestureEnabled, synchronousShadowStateUpdatesEnabled, sheetDefaultResizeAnimationEnabled,
      // fullScreenSwipeShadowEnabled and the last two flags of this block are sent as true when
      // null.
      case 0:
      switch (propName) {
        case "gestureEnabled":((ScreenViewManager)viewManager).setGestureEnabled(view, value == null ? true : (boolean) value);break;
        case "swipeDirection":((ScreenViewManager)viewManager).setSwipeDirection(view, (String) value);break;
        case "screenOrientation":((ScreenViewManager)viewManager).setScreenOrientation(view, (String) value);break;
        case "stackPresentation":((ScreenViewManager)viewManager).setStackPresentation(view, (String) value);break;
        case "stackAnimation":((ScreenViewManager)viewManager).setStackAnimation(view, (String) value);break;
        // transitionDuration defaults to 500 on null. A Double such as 350.9 is truncated by
        // intValue() to 350, not rounded.
        case "transitionDuration":((ScreenViewManager)viewManager).setTransitionDuration(view, value == null ? 500 : ((Double) value).intValue());break;
        case "replaceAnimation":((ScreenViewManager)viewManager).setReplaceAnimation(view, (String) value);break;
        // screenId replaces null with an empty String before the call, so its setter never
        // receives null. The other String props in this block pass null through when cleared.
        case "screenId":((ScreenViewManager)viewManager).setScreenId(view, value == null ? "" : (String) value);break;
        // fullScreenSwipeEnabled is read as a String despite its name, so the value must arrive as
        // a string. A Boolean would fail the cast.
        case "fullScreenSwipeEnabled":((ScreenViewManager)viewManager).setFullScreenSwipeEnabled(view, (String) value);break;
        case "customAnimationOnSwipe":((ScreenViewManager)viewManager).setCustomAnimationOnSwipe(view, value == null ? false : (boolean) value);break;
        case "gestureResponseDistance":((ScreenViewManager)viewManager).setGestureResponseDistance(view, (ReadableMap) value);break;
        case "nativeBackButtonDismissalEnabled":((ScreenViewManager)viewManager).setNativeBackButtonDismissalEnabled(view, value == null ? false : (boolean) value);break;
        case "navigationBarColor":((ScreenViewManager)viewManager).setNavigationBarColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "statusBarStyle":((ScreenViewManager)viewManager).setStatusBarStyle(view, (String) value);break;
        case "statusBarAnimation":((ScreenViewManager)viewManager).setStatusBarAnimation(view, (String) value);break;
        case "statusBarTranslucent":((ScreenViewManager)viewManager).setStatusBarTranslucent(view, value == null ? false : (boolean) value);break;
        case "statusBarColor":((ScreenViewManager)viewManager).setStatusBarColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "statusBarHidden":((ScreenViewManager)viewManager).setStatusBarHidden(view, value == null ? false : (boolean) value);break;
        case "topScrollEdgeEffect":((ScreenViewManager)viewManager).setTopScrollEdgeEffect(view, (String) value);break;
        case "leftScrollEdgeEffect":((ScreenViewManager)viewManager).setLeftScrollEdgeEffect(view, (String) value);break;
        case "rightScrollEdgeEffect":((ScreenViewManager)viewManager).setRightScrollEdgeEffect(view, (String) value);break;
        case "bottomScrollEdgeEffect":((ScreenViewManager)viewManager).setBottomScrollEdgeEffect(view, (String) value);break;
        case "navigationBarTranslucent":((ScreenViewManager)viewManager).setNavigationBarTranslucent(view, value == null ? false : (boolean) value);break;
        case "navigationBarHidden":((ScreenViewManager)viewManager).setNavigationBarHidden(view, value == null ? false : (boolean) value);break;
        case "preventNativeDismiss":((ScreenViewManager)viewManager).setPreventNativeDismiss(view, value == null ? false : (boolean) value);break;
        // activityState keeps fractional values as a float instead of truncating to int, so 1.5
        // stays 1.5f. Null becomes -1f.
        case "activityState":((ScreenViewManager)viewManager).setActivityState(view, value == null ? -1f : ((Double) value).floatValue());break;
        case "synchronousShadowStateUpdatesEnabled":((ScreenViewManager)viewManager).setSynchronousShadowStateUpdatesEnabled(view, value == null ? true : (boolean) value);break;
        case "homeIndicatorHidden":((ScreenViewManager)viewManager).setHomeIndicatorHidden(view, value == null ? false : (boolean) value);break;
        // sheetAllowedDetents passes the array reference through unchanged, and the setter reads
        // its elements.
        case "sheetAllowedDetents":((ScreenViewManager)viewManager).setSheetAllowedDetents(view, (ReadableArray) value);break;
        // The sheet numbers use different null defaults: sheetLargestUndimmedDetent -1,
        // sheetInitialDetent 0, sheetElevation 24 and sheetCornerRadius -1f. Each is truncated or
        // narrowed from Double, so an elevation of 12.8 becomes 12.
        case "sheetLargestUndimmedDetent":((ScreenViewManager)viewManager).setSheetLargestUndimmedDetent(view, value == null ? -1 : ((Double) value).intValue());break;
        case "sheetGrabberVisible":((ScreenViewManager)viewManager).setSheetGrabberVisible(view, value == null ? false : (boolean) value);break;
        case "sheetInitialDetent":((ScreenViewManager)viewManager).setSheetInitialDetent(view, value == null ? 0 : ((Double) value).intValue());break;
        case "sheetExpandsWhenScrolledToEdge":((ScreenViewManager)viewManager).setSheetExpandsWhenScrolledToEdge(view, value == null ? false : (boolean) value);break;
        case "sheetElevation":((ScreenViewManager)viewManager).setSheetElevation(view, value == null ? 24 : ((Double) value).intValue());break;
        case "sheetShouldOverflowTopInset":((ScreenViewManager)viewManager).setSheetShouldOverflowTopInset(view, value == null ? false : (boolean) value);break;
        case "sheetCornerRadius":((ScreenViewManager)viewManager).setSheetCornerRadius(view, value == null ? -1f : ((Double) value).floatValue());break;
        case "sheetDefaultResizeAnimationEnabled":((ScreenViewManager)viewManager).setSheetDefaultResizeAnimationEnabled(view, value == null ? true : (boolean) value);break;
        case "fullScreenSwipeShadowEnabled":((ScreenViewManager)viewManager).setFullScreenSwipeShadowEnabled(view, value == null ? true : (boolean) value);break;
        case "hideKeyboardOnSwipe":((ScreenViewManager)viewManager).setHideKeyboardOnSwipe(view, value == null ? false : (boolean) value);break;
        // The last two flags also default to true on null, so an absent value is sent to the
        // setter as enabled.
        case "androidResetScreenShadowStateOnOrientationChangeEnabled":((ScreenViewManager)viewManager).setAndroidResetScreenShadowStateOnOrientationChangeEnabled(view, value == null ? true : (boolean) value);break;
        case "iosOrientationInheritanceFixEnabled":((ScreenViewManager)viewManager).setIosOrientationInheritanceFixEnabled(view, value == null ? true : (boolean) value);break;
        default:
          // ScreenViewManager names outside this list, including props common to all views, are
          // left to the superclass.
          super.setProperty(view, propName, value);
      };break;
      // classId 1 targets ReactDrawerLayoutManager. Its two commands are handled in receiveCommand
      // under the same id.
      case 1:
      switch (propName) {
        case "statusBarBackgroundColor":((ReactDrawerLayoutManager)viewManager).setStatusBarBackgroundColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "drawerBackgroundColor":((ReactDrawerLayoutManager)viewManager).setDrawerBackgroundColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "keyboardDismissMode":((ReactDrawerLayoutManager)viewManager).setKeyboardDismissMode(view, (String) value);break;
        case "drawerLockMode":((ReactDrawerLayoutManager)viewManager).setDrawerLockMode(view, (String) value);break;
        // drawerWidth is the one numeric prop in the class without a substitute for null. A Double
        // such as 300.0 becomes 300.0f, while null is passed on unchanged, which leaves the
        // cleared case to the setter.
        case "drawerWidth":((ReactDrawerLayoutManager)viewManager).setDrawerWidth(view, value != null ? ((Double) value).floatValue() : null);break;
        case "drawerPosition":((ReactDrawerLayoutManager)viewManager).setDrawerPosition(view, (String) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 2, ReactProgressBarViewManager. progress keeps full double precision with 0d as
      // the null default, and animating is sent as true when null.
      case 2:
      switch (propName) {
        // testID is the only prop in this block that turns null into a non-null String.
        case "testID":((ReactProgressBarViewManager)viewManager).setTestID(view, value == null ? "" : (String) value);break;
        case "styleAttr":((ReactProgressBarViewManager)viewManager).setStyleAttr(view, (String) value);break;
        case "typeAttr":((ReactProgressBarViewManager)viewManager).setTypeAttr(view, (String) value);break;
        case "color":((ReactProgressBarViewManager)viewManager).setColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "progress":((ReactProgressBarViewManager)viewManager).setProgress(view, value == null ? 0d : ((Double) value).doubleValue());break;
        case "animating":((ReactProgressBarViewManager)viewManager).setAnimating(view, value == null ? true : (boolean) value);break;
        case "indeterminate":((ReactProgressBarViewManager)viewManager).setIndeterminate(view, value == null ? false : (boolean) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 3, SwipeRefreshLayoutManager, whose setNativeRefreshing command is dispatched in
      // receiveCommand. When null, enabled defaults to true and refreshing to false.
      case 3:
      switch (propName) {
        case "size":((SwipeRefreshLayoutManager)viewManager).setSize(view, (String) value);break;
        // progressViewOffset is narrowed to float with 0f on null, so 64.0 arrives as 64.0f. Any
        // unit conversion is left to the setter.
        case "progressViewOffset":((SwipeRefreshLayoutManager)viewManager).setProgressViewOffset(view, value == null ? 0f : ((Double) value).floatValue());break;
        // colors is passed as the raw ReadableArray, and converting its entries is left to the
        // setter. Single color props, by contrast, go through ColorPropConverter here.
        case "colors":((SwipeRefreshLayoutManager)viewManager).setColors(view, (ReadableArray) value);break;
        case "enabled":((SwipeRefreshLayoutManager)viewManager).setEnabled(view, value == null ? true : (boolean) value);break;
        case "progressBackgroundColor":((SwipeRefreshLayoutManager)viewManager).setProgressBackgroundColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "refreshing":((SwipeRefreshLayoutManager)viewManager).setRefreshing(view, value == null ? false : (boolean) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 4, ReactSwitchManager. Five color props go through ColorPropConverter. Of the four
      // booleans, on, disabled and value default to false, while a null enabled is sent as true.
      case 4:
      switch (propName) {
        case "trackColorForFalse":((ReactSwitchManager)viewManager).setTrackColorForFalse(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "thumbColor":((ReactSwitchManager)viewManager).setThumbColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "trackColorForTrue":((ReactSwitchManager)viewManager).setTrackColorForTrue(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "trackTintColor":((ReactSwitchManager)viewManager).setTrackTintColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "thumbTintColor":((ReactSwitchManager)viewManager).setThumbTintColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "on":((ReactSwitchManager)viewManager).setOn(view, value == null ? false : (boolean) value);break;
        case "disabled":((ReactSwitchManager)viewManager).setDisabled(view, value == null ? false : (boolean) value);break;
        case "value":((ReactSwitchManager)viewManager).setValue(view, value == null ? false : (boolean) value);break;
        case "enabled":((ReactSwitchManager)viewManager).setEnabled(view, value == null ? true : (boolean) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 6, ReactModalHostManager. The outer switch has no case 5, because that id is
      // routed only in receiveCommand.
      case 6:
      switch (propName) {
        case "animationType":((ReactModalHostManager)viewManager).setAnimationType(view, (String) value);break;
        case "transparent":((ReactModalHostManager)viewManager).setTransparent(view, value == null ? false : (boolean) value);break;
        case "hardwareAccelerated":((ReactModalHostManager)viewManager).setHardwareAccelerated(view, value == null ? false : (boolean) value);break;
        case "supportedOrientations":((ReactModalHostManager)viewManager).setSupportedOrientations(view, (ReadableArray) value);break;
        case "allowSwipeDismissal":((ReactModalHostManager)viewManager).setAllowSwipeDismissal(view, value == null ? false : (boolean) value);break;
        // identifier is truncated from Double to int with 0 on null, so 3.0 becomes 3.
        case "identifier":((ReactModalHostManager)viewManager).setIdentifier(view, value == null ? 0 : ((Double) value).intValue());break;
        case "statusBarTranslucent":((ReactModalHostManager)viewManager).setStatusBarTranslucent(view, value == null ? false : (boolean) value);break;
        case "visible":((ReactModalHostManager)viewManager).setVisible(view, value == null ? false : (boolean) value);break;
        case "presentationStyle":((ReactModalHostManager)viewManager).setPresentationStyle(view, (String) value);break;
        case "navigationBarTranslucent":((ReactModalHostManager)viewManager).setNavigationBarTranslucent(view, value == null ? false : (boolean) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 7 casts to RNGestureHandlerButtonManagerInterface. Border radii are wrapped in
      // DynamicFromObject, border widths are narrowed to float with 0f on null, and every border
      // color goes through ColorPropConverter.
      case 7:
      switch (propName) {
        case "exclusive":((RNGestureHandlerButtonManagerInterface)viewManager).setExclusive(view, value == null ? true : (boolean) value);break;
        case "foreground":((RNGestureHandlerButtonManagerInterface)viewManager).setForeground(view, value == null ? false : (boolean) value);break;
        case "borderless":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderless(view, value == null ? false : (boolean) value);break;
        case "rippleColor":((RNGestureHandlerButtonManagerInterface)viewManager).setRippleColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "rippleRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setRippleRadius(view, value == null ? 0 : ((Double) value).intValue());break;
        case "underlayColor":((RNGestureHandlerButtonManagerInterface)viewManager).setUnderlayColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        // The radius props keep their original type through DynamicFromObject, so a number and a
        // non-number form both reach the setter. Only the widths are forced to float here.
        case "borderRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderRadius(view, new DynamicFromObject(value));break;
        case "borderWidth":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderWidth(view, value == null ? 0f : ((Double) value).floatValue());break;
        case "borderColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "borderTopLeftRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderTopLeftRadius(view, new DynamicFromObject(value));break;
        case "borderTopRightRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderTopRightRadius(view, new DynamicFromObject(value));break;
        case "borderTopStartRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderTopStartRadius(view, new DynamicFromObject(value));break;
        case "borderTopEndRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderTopEndRadius(view, new DynamicFromObject(value));break;
        case "borderBottomLeftRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderBottomLeftRadius(view, new DynamicFromObject(value));break;
        case "borderBottomRightRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderBottomRightRadius(view, new DynamicFromObject(value));break;
        case "borderBottomStartRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderBottomStartRadius(view, new DynamicFromObject(value));break;
        case "borderBottomEndRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderBottomEndRadius(view, new DynamicFromObject(value));break;
        case "borderStartStartRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderStartStartRadius(view, new DynamicFromObject(value));break;
        case "borderStartEndRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderStartEndRadius(view, new DynamicFromObject(value));break;
        case "borderEndStartRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderEndStartRadius(view, new DynamicFromObject(value));break;
        case "borderEndEndRadius":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderEndEndRadius(view, new DynamicFromObject(value));break;
        case "borderLeftWidth":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderLeftWidth(view, value == null ? 0f : ((Double) value).floatValue());break;
        case "borderRightWidth":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderRightWidth(view, value == null ? 0f : ((Double) value).floatValue());break;
        case "borderTopWidth":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderTopWidth(view, value == null ? 0f : ((Double) value).floatValue());break;
        case "borderBottomWidth":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderBottomWidth(view, value == null ? 0f : ((Double) value).floatValue());break;
        case "borderStartWidth":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderStartWidth(view, value == null ? 0f : ((Double) value).floatValue());break;
        case "borderEndWidth":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderEndWidth(view, value == null ? 0f : ((Double) value).floatValue());break;
        case "borderLeftColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderLeftColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "borderRightColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderRightColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "borderTopColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderTopColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "borderBottomColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderBottomColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "borderStartColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderStartColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "borderEndColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderEndColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "borderBlockColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderBlockColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "borderBlockEndColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderBlockEndColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "borderBlockStartColor":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderBlockStartColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        // borderStyle and overflow are the only String props here with literal defaults, "solid"
        // and "visible", so their setters never receive null.
        case "borderStyle":((RNGestureHandlerButtonManagerInterface)viewManager).setBorderStyle(view, value == null ? "solid" : (String) value);break;
        case "overflow":((RNGestureHandlerButtonManagerInterface)viewManager).setOverflow(view, value == null ? "visible" : (String) value);break;
        case "needsOffscreenAlphaCompositing":((RNGestureHandlerButtonManagerInterface)viewManager).setNeedsOffscreenAlphaCompositing(view, value == null ? false : (boolean) value);break;
        case "enabled":((RNGestureHandlerButtonManagerInterface)viewManager).setEnabled(view, value == null ? true : (boolean) value);break;
        case "hasLongPressHandler":((RNGestureHandlerButtonManagerInterface)viewManager).setHasLongPressHandler(view, value == null ? false : (boolean) value);break;
        case "touchSoundDisabled":((RNGestureHandlerButtonManagerInterface)viewManager).setTouchSoundDisabled(view, value == null ? false : (boolean) value);break;
        // moduleId uses -1 as the null default here and in classes 8 and 9, so all three managers
        // see the same value when it is cleared.
        case "moduleId":((RNGestureHandlerButtonManagerInterface)viewManager).setModuleId(view, value == null ? -1 : ((Double) value).intValue());break;
        // Opacity and scale defaults differ. Default and active opacity and scale fall back to 1f,
        // the underlay opacities to 0f, and the three hover values to -1f, which lies outside the
        // 0 to 1 range of an opacity.
        case "defaultScale":((RNGestureHandlerButtonManagerInterface)viewManager).setDefaultScale(view, value == null ? 1f : ((Double) value).floatValue());break;
        case "activeOpacity":((RNGestureHandlerButtonManagerInterface)viewManager).setActiveOpacity(view, value == null ? 1f : ((Double) value).floatValue());break;
        case "activeUnderlayOpacity":((RNGestureHandlerButtonManagerInterface)viewManager).setActiveUnderlayOpacity(view, value == null ? 0f : ((Double) value).floatValue());break;
        case "activeScale":((RNGestureHandlerButtonManagerInterface)viewManager).setActiveScale(view, value == null ? 1f : ((Double) value).floatValue());break;
        case "defaultOpacity":((RNGestureHandlerButtonManagerInterface)viewManager).setDefaultOpacity(view, value == null ? 1f : ((Double) value).floatValue());break;
        case "defaultUnderlayOpacity":((RNGestureHandlerButtonManagerInterface)viewManager).setDefaultUnderlayOpacity(view, value == null ? 0f : ((Double) value).floatValue());break;
        case "hoverOpacity":((RNGestureHandlerButtonManagerInterface)viewManager).setHoverOpacity(view, value == null ? -1f : ((Double) value).floatValue());break;
        case "hoverUnderlayOpacity":((RNGestureHandlerButtonManagerInterface)viewManager).setHoverUnderlayOpacity(view, value == null ? -1f : ((Double) value).floatValue());break;
        case "hoverScale":((RNGestureHandlerButtonManagerInterface)viewManager).setHoverScale(view, value == null ? -1f : ((Double) value).floatValue());break;
        // Animation durations are truncated to int. Tap and hover in-durations default to 50 and
        // out-durations to 100, while both long-press values default to -1.
        case "tapAnimationInDuration":((RNGestureHandlerButtonManagerInterface)viewManager).setTapAnimationInDuration(view, value == null ? 50 : ((Double) value).intValue());break;
        case "tapAnimationOutDuration":((RNGestureHandlerButtonManagerInterface)viewManager).setTapAnimationOutDuration(view, value == null ? 100 : ((Double) value).intValue());break;
        case "hoverAnimationInDuration":((RNGestureHandlerButtonManagerInterface)viewManager).setHoverAnimationInDuration(view, value == null ? 50 : ((Double) value).intValue());break;
        case "hoverAnimationOutDuration":((RNGestureHandlerButtonManagerInterface)viewManager).setHoverAnimationOutDuration(view, value == null ? 100 : ((Double) value).intValue());break;
        case "longPressDuration":((RNGestureHandlerButtonManagerInterface)viewManager).setLongPressDuration(view, value == null ? -1 : ((Double) value).intValue());break;
        case "longPressAnimationOutDuration":((RNGestureHandlerButtonManagerInterface)viewManager).setLongPressAnimationOutDuration(view, value == null ? -1 : ((Double) value).intValue());break;
        case "gestureTestID":((RNGestureHandlerButtonManagerInterface)viewManager).setGestureTestID(view, (String) value);break;
        case "cancelOnLeave":((RNGestureHandlerButtonManagerInterface)viewManager).setCancelOnLeave(view, value == null ? true : (boolean) value);break;
        // handlerTag keeps double precision with 0d on null, unlike moduleId, which is truncated
        // to int.
        case "handlerTag":((RNGestureHandlerButtonManagerInterface)viewManager).setHandlerTag(view, value == null ? 0d : ((Double) value).doubleValue());break;
        case "pointerEvents":((RNGestureHandlerButtonManagerInterface)viewManager).setPointerEvents(view, (String)value);break;
        // gestureHitSlop is passed as a ReadableMap, and its keys are read by the setter, not
        // here.
        case "gestureHitSlop":((RNGestureHandlerButtonManagerInterface)viewManager).setGestureHitSlop(view, (ReadableMap) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 8 casts to RNGestureHandlerDetectorManagerInterface. handlerTags and
      // virtualChildren are passed through as arrays, unchanged.
      case 8:
      switch (propName) {
        case "pointerEvents":((RNGestureHandlerDetectorManagerInterface)viewManager).setPointerEvents(view, (String)value);break;
        case "handlerTags":((RNGestureHandlerDetectorManagerInterface)viewManager).setHandlerTags(view, (ReadableArray) value);break;
        case "virtualChildren":((RNGestureHandlerDetectorManagerInterface)viewManager).setVirtualChildren(view, (ReadableArray) value);break;
        case "moduleId":((RNGestureHandlerDetectorManagerInterface)viewManager).setModuleId(view, value == null ? -1 : ((Double) value).intValue());break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 9 handles only two props, and unstable_forceActive defaults to false on null.
      case 9:
      switch (propName) {
        case "unstable_forceActive":((RNGestureHandlerRootViewManagerInterface)viewManager).setUnstable_forceActive(view, value == null ? false : (boolean) value);break;
        case "moduleId":((RNGestureHandlerRootViewManagerInterface)viewManager).setModuleId(view, value == null ? -1 : ((Double) value).intValue());break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 11, FormSheetHostViewManager. On null, largestUndimmedDetentIndex becomes -1,
      // initialDetentIndex 0 and preferredCornerRadius -1f, the same defaults as the matching
      // sheet props of classId 0.
      case 11:
      switch (propName) {
        case "detents":((FormSheetHostViewManager)viewManager).setDetents(view, (ReadableArray) value);break;
        case "largestUndimmedDetentIndex":((FormSheetHostViewManager)viewManager).setLargestUndimmedDetentIndex(view, value == null ? -1 : ((Double) value).intValue());break;
        case "preferredCornerRadius":((FormSheetHostViewManager)viewManager).setPreferredCornerRadius(view, value == null ? -1f : ((Double) value).floatValue());break;
        case "isOpen":((FormSheetHostViewManager)viewManager).setIsOpen(view, value == null ? false : (boolean) value);break;
        // prefersScrollingExpandsWhenScrolledToEdge defaults to true here, whereas the matching
        // sheetExpandsWhenScrolledToEdge of classId 0 defaults to false.
        case "prefersScrollingExpandsWhenScrolledToEdge":((FormSheetHostViewManager)viewManager).setPrefersScrollingExpandsWhenScrolledToEdge(view, value == null ? true : (boolean) value);break;
        case "prefersGrabberVisible":((FormSheetHostViewManager)viewManager).setPrefersGrabberVisible(view, value == null ? false : (boolean) value);break;
        case "nativeContainerBackgroundColor":((FormSheetHostViewManager)viewManager).setNativeContainerBackgroundColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "preventNativeDismiss":((FormSheetHostViewManager)viewManager).setPreventNativeDismiss(view, value == null ? false : (boolean) value);break;
        case "initialDetentIndex":((FormSheetHostViewManager)viewManager).setInitialDetentIndex(view, value == null ? 0 : ((Double) value).intValue());break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 12, SafeAreaViewManager. edges is a map handed to the setter unchanged.
      case 12:
      switch (propName) {
        case "edges":((SafeAreaViewManager)viewManager).setEdges(view, (ReadableMap) value);break;
        case "insetType":((SafeAreaViewManager)viewManager).setInsetType(view, (String) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 16, ScreenStackHeaderConfigViewManager. The inset flags do not share one default:
      // left, right and bottom are true on null, while top is false.
      case 16:
      switch (propName) {
        case "consumeLeftInset":((ScreenStackHeaderConfigViewManager)viewManager).setConsumeLeftInset(view, value == null ? true : (boolean) value);break;
        case "consumeTopInset":((ScreenStackHeaderConfigViewManager)viewManager).setConsumeTopInset(view, value == null ? false : (boolean) value);break;
        case "consumeRightInset":((ScreenStackHeaderConfigViewManager)viewManager).setConsumeRightInset(view, value == null ? true : (boolean) value);break;
        case "consumeBottomInset":((ScreenStackHeaderConfigViewManager)viewManager).setConsumeBottomInset(view, value == null ? true : (boolean) value);break;
        case "synchronousShadowStateUpdatesEnabled":((ScreenStackHeaderConfigViewManager)viewManager).setSynchronousShadowStateUpdatesEnabled(view, value == null ? true : (boolean) value);break;
        // The bar button item lists are passed as ReadableArray, and the setter reads their
        // entries.
        case "headerLeftBarButtonItems":((ScreenStackHeaderConfigViewManager)viewManager).setHeaderLeftBarButtonItems(view, (ReadableArray) value);break;
        case "headerRightBarButtonItems":((ScreenStackHeaderConfigViewManager)viewManager).setHeaderRightBarButtonItems(view, (ReadableArray) value);break;
        case "topInsetEnabled":((ScreenStackHeaderConfigViewManager)viewManager).setTopInsetEnabled(view, value == null ? false : (boolean) value);break;
        case "backTitle":((ScreenStackHeaderConfigViewManager)viewManager).setBackTitle(view, (String) value);break;
        // Font sizes are truncated to int with 0 on null, so 17.5 becomes 17. titleFontWeight and
        // largeTitleFontWeight stay Strings.
        case "backTitleFontSize":((ScreenStackHeaderConfigViewManager)viewManager).setBackTitleFontSize(view, value == null ? 0 : ((Double) value).intValue());break;
        case "backTitleFontFamily":((ScreenStackHeaderConfigViewManager)viewManager).setBackTitleFontFamily(view, (String) value);break;
        case "backTitleVisible":((ScreenStackHeaderConfigViewManager)viewManager).setBackTitleVisible(view, value == null ? true : (boolean) value);break;
        case "color":((ScreenStackHeaderConfigViewManager)viewManager).setColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "title":((ScreenStackHeaderConfigViewManager)viewManager).setTitle(view, (String) value);break;
        case "titleFontSize":((ScreenStackHeaderConfigViewManager)viewManager).setTitleFontSize(view, value == null ? 0 : ((Double) value).intValue());break;
        case "titleColor":((ScreenStackHeaderConfigViewManager)viewManager).setTitleColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "titleFontFamily":((ScreenStackHeaderConfigViewManager)viewManager).setTitleFontFamily(view, (String) value);break;
        case "titleFontWeight":((ScreenStackHeaderConfigViewManager)viewManager).setTitleFontWeight(view, (String) value);break;
        case "backgroundColor":((ScreenStackHeaderConfigViewManager)viewManager).setBackgroundColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "direction":((ScreenStackHeaderConfigViewManager)viewManager).setDirection(view, (String) value);break;
        case "translucent":((ScreenStackHeaderConfigViewManager)viewManager).setTranslucent(view, value == null ? false : (boolean) value);break;
        case "hidden":((ScreenStackHeaderConfigViewManager)viewManager).setHidden(view, value == null ? false : (boolean) value);break;
        case "hideShadow":((ScreenStackHeaderConfigViewManager)viewManager).setHideShadow(view, value == null ? false : (boolean) value);break;
        case "hideBackButton":((ScreenStackHeaderConfigViewManager)viewManager).setHideBackButton(view, value == null ? false : (boolean) value);break;
        case "backButtonInCustomView":((ScreenStackHeaderConfigViewManager)viewManager).setBackButtonInCustomView(view, value == null ? false : (boolean) value);break;
        case "blurEffect":((ScreenStackHeaderConfigViewManager)viewManager).setBlurEffect(view, (String) value);break;
        case "userInterfaceStyle":((ScreenStackHeaderConfigViewManager)viewManager).setUserInterfaceStyle(view, (String) value);break;
        case "backButtonDisplayMode":((ScreenStackHeaderConfigViewManager)viewManager).setBackButtonDisplayMode(view, (String) value);break;
        case "disableBackButtonMenu":((ScreenStackHeaderConfigViewManager)viewManager).setDisableBackButtonMenu(view, value == null ? false : (boolean) value);break;
        case "largeTitle":((ScreenStackHeaderConfigViewManager)viewManager).setLargeTitle(view, value == null ? false : (boolean) value);break;
        case "legacyTopInsetBehavior":((ScreenStackHeaderConfigViewManager)viewManager).setLegacyTopInsetBehavior(view, value == null ? false : (boolean) value);break;
        case "largeTitleFontSize":((ScreenStackHeaderConfigViewManager)viewManager).setLargeTitleFontSize(view, value == null ? 0 : ((Double) value).intValue());break;
        case "largeTitleHideShadow":((ScreenStackHeaderConfigViewManager)viewManager).setLargeTitleHideShadow(view, value == null ? false : (boolean) value);break;
        case "largeTitleColor":((ScreenStackHeaderConfigViewManager)viewManager).setLargeTitleColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "largeTitleBackgroundColor":((ScreenStackHeaderConfigViewManager)viewManager).setLargeTitleBackgroundColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "largeTitleFontFamily":((ScreenStackHeaderConfigViewManager)viewManager).setLargeTitleFontFamily(view, (String) value);break;
        case "largeTitleFontWeight":((ScreenStackHeaderConfigViewManager)viewManager).setLargeTitleFontWeight(view, (String) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 17, ScreenStackHeaderSubviewManager. synchronousShadowStateUpdatesEnabled defaults
      // to true, matching the same prop in classes 0 and 16.
      case 17:
      switch (propName) {
        case "type":((ScreenStackHeaderSubviewManager)viewManager).setType(view, (String) value);break;
        case "hidesSharedBackground":((ScreenStackHeaderSubviewManager)viewManager).setHidesSharedBackground(view, value == null ? false : (boolean) value);break;
        case "synchronousShadowStateUpdatesEnabled":((ScreenStackHeaderSubviewManager)viewManager).setSynchronousShadowStateUpdatesEnabled(view, value == null ? true : (boolean) value);break;
        case "visibilityPriority":((ScreenStackHeaderSubviewManager)viewManager).setVisibilityPriority(view, (String) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 18 handles one prop; every other name for ScreenStackViewManager goes to the
      // superclass.
      case 18:
      switch (propName) {
        case "nativeContainerBackgroundColor":((ScreenStackViewManager)viewManager).setNativeContainerBackgroundColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 19 accepts the same four scroll edge effect names as classId 0, each as a String
      // passed through unchanged.
      case 19:
      switch (propName) {
        case "topScrollEdgeEffect":((ScrollViewMarkerViewManager)viewManager).setTopScrollEdgeEffect(view, (String) value);break;
        case "leftScrollEdgeEffect":((ScrollViewMarkerViewManager)viewManager).setLeftScrollEdgeEffect(view, (String) value);break;
        case "rightScrollEdgeEffect":((ScrollViewMarkerViewManager)viewManager).setRightScrollEdgeEffect(view, (String) value);break;
        case "bottomScrollEdgeEffect":((ScrollViewMarkerViewManager)viewManager).setBottomScrollEdgeEffect(view, (String) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 20, SearchBarManager, which also owns six commands in receiveCommand.
      // hideWhenScrolling, shouldShowHintSearchIcon and allowToolbarIntegration default to true on
      // null. obscureBackground and hideNavigationBar are read as Strings, not booleans.
      case 20:
      switch (propName) {
        case "hideWhenScrolling":((SearchBarManager)viewManager).setHideWhenScrolling(view, value == null ? true : (boolean) value);break;
        case "obscureBackground":((SearchBarManager)viewManager).setObscureBackground(view, (String) value);break;
        case "cancelButtonText":((SearchBarManager)viewManager).setCancelButtonText(view, (String) value);break;
        case "inputType":((SearchBarManager)viewManager).setInputType(view, (String) value);break;
        case "barTintColor":((SearchBarManager)viewManager).setBarTintColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "textColor":((SearchBarManager)viewManager).setTextColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "headerIconColor":((SearchBarManager)viewManager).setHeaderIconColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "hintTextColor":((SearchBarManager)viewManager).setHintTextColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "hideNavigationBar":((SearchBarManager)viewManager).setHideNavigationBar(view, (String) value);break;
        case "shouldShowHintSearchIcon":((SearchBarManager)viewManager).setShouldShowHintSearchIcon(view, value == null ? true : (boolean) value);break;
        case "autoCapitalize":((SearchBarManager)viewManager).setAutoCapitalize(view, (String) value);break;
        case "placeholder":((SearchBarManager)viewManager).setPlaceholder(view, (String) value);break;
        case "placement":((SearchBarManager)viewManager).setPlacement(view, (String) value);break;
        case "autoFocus":((SearchBarManager)viewManager).setAutoFocus(view, value == null ? false : (boolean) value);break;
        case "allowToolbarIntegration":((SearchBarManager)viewManager).setAllowToolbarIntegration(view, value == null ? true : (boolean) value);break;
        case "tintColor":((SearchBarManager)viewManager).setTintColor(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "disableBackButtonOverride":((SearchBarManager)viewManager).setDisableBackButtonOverride(view, value == null ? false : (boolean) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 21, StackHeaderConfigViewManager. All scroll flags default to false on null.
      // toolbarMenu is wrapped in DynamicFromObject so the setter gets it in whatever shape was
      // sent, and the updateToolbarMenuElements command for this id is in receiveCommand.
      case 21:
      switch (propName) {
        case "transparent":((StackHeaderConfigViewManager)viewManager).setTransparent(view, value == null ? false : (boolean) value);break;
        case "backButtonHidden":((StackHeaderConfigViewManager)viewManager).setBackButtonHidden(view, value == null ? false : (boolean) value);break;
        case "scrollFlagSnap":((StackHeaderConfigViewManager)viewManager).setScrollFlagSnap(view, value == null ? false : (boolean) value);break;
        case "scrollFlagScroll":((StackHeaderConfigViewManager)viewManager).setScrollFlagScroll(view, value == null ? false : (boolean) value);break;
        case "hidden":((StackHeaderConfigViewManager)viewManager).setHidden(view, value == null ? false : (boolean) value);break;
        case "backButtonDrawableIconResourceName":((StackHeaderConfigViewManager)viewManager).setBackButtonDrawableIconResourceName(view, (String) value);break;
        case "scrollFlagExitUntilCollapsed":((StackHeaderConfigViewManager)viewManager).setScrollFlagExitUntilCollapsed(view, value == null ? false : (boolean) value);break;
        case "scrollFlagEnterAlways":((StackHeaderConfigViewManager)viewManager).setScrollFlagEnterAlways(view, value == null ? false : (boolean) value);break;
        case "backButtonTintColorNormal":((StackHeaderConfigViewManager)viewManager).setBackButtonTintColorNormal(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "type":((StackHeaderConfigViewManager)viewManager).setType(view, (String) value);break;
        case "title":((StackHeaderConfigViewManager)viewManager).setTitle(view, (String) value);break;
        case "toolbarMenuGroupDividerEnabled":((StackHeaderConfigViewManager)viewManager).setToolbarMenuGroupDividerEnabled(view, value == null ? false : (boolean) value);break;
        case "backButtonTintColorFocused":((StackHeaderConfigViewManager)viewManager).setBackButtonTintColorFocused(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "scrollFlagEnterAlwaysCollapsed":((StackHeaderConfigViewManager)viewManager).setScrollFlagEnterAlwaysCollapsed(view, value == null ? false : (boolean) value);break;
        case "backButtonTintColorPressed":((StackHeaderConfigViewManager)viewManager).setBackButtonTintColorPressed(view, ColorPropConverter.getColor(value, view.getContext()));break;
        case "backButtonImageIconResource":((StackHeaderConfigViewManager)viewManager).setBackButtonImageIconResource(view, (ReadableMap) value);break;
        case "toolbarMenu":((StackHeaderConfigViewManager)viewManager).setToolbarMenu(view, new DynamicFromObject(value));break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // classId 22 shares the prop name type with classes 17 and 21. Each id casts to its own
      // manager, so the same name reaches a different setter.
      case 22:
      switch (propName) {
        case "type":((StackHeaderSubviewViewManager)viewManager).setType(view, (String) value);break;
        case "collapseMode":((StackHeaderSubviewViewManager)viewManager).setCollapseMode(view, (String) value);break;
        default:
          super.setProperty(view, propName, value);
      };break;
      // Ids 24 to 29 are delegated to the private helpers above. They cast, convert and fall back
      // to super.setProperty exactly as the inline blocks do.
      case 24:
      setStackScreenProperty(view, propName, value);break;
      case 25:
      setTabsHostProperty(view, propName, value);break;
      case 26:
      setTabsScreenProperty(view, propName, value);break;
      case 27:
      setCircleProperty(view, propName, value);break;
      case 28:
      setClipPathProperty(view, propName, value);break;
      case 29:
      setDefsProperty(view, propName, value);break;
      // Reached for any classId without a case, so an unknown id never throws here, and the
      // superclass handles all of its props.
      default:
        super.setProperty(view, propName, value);
    }
  }

  // Unknown commands for the handled managers are ignored.
  @Override
  public void receiveCommand(View root, String commandId, ReadableArray args) {
    // Commands receive the root view and positional args. args is read only by commands that take
    // a parameter, so those must be sent with a non-null array holding a value at index 0, or
    // reading that index fails.
    BaseViewManager viewManager = (BaseViewManager) byteBuffer;
    // Only ids 1, 3, 4, 5, 20 and 21 are matched here; every other id goes to
    // super.receiveCommand. The inner switches have no default branch, which is how unmatched
    // names in a handled id end up doing nothing.
    switch (classId) {
      // openDrawer and closeDrawer take no arguments, so args is never read for them.
      case 1:
      switch (commandId) {
        case "openDrawer":((ReactDrawerLayoutManager)viewManager).openDrawer(root);break;
        case "closeDrawer":((ReactDrawerLayoutManager)viewManager).closeDrawer(root);break;
      };break;
      case 3:
      switch (commandId) {
        // The boolean at index 0 is read as a primitive. For example, an args array of [true]
        // passes true to setNativeRefreshing.
        case "setNativeRefreshing":((SwipeRefreshLayoutManager)viewManager).setNativeRefreshing(root, args.getBoolean(0));break;
      };break;
      case 4:
      switch (commandId) {
        case "setNativeValue":((ReactSwitchManager)viewManager).setNativeValue(root, args.getBoolean(0));break;
      };break;
      // classId 5 is matched only here, so DebuggingOverlayManager props always go to
      // super.setProperty, while its three commands are dispatched by name.
      case 5:
      switch (commandId) {
        // Both highlight commands pass the nested array at index 0 on unchanged, and
        // clearElementsHighlights ignores args.
        case "highlightElements":((DebuggingOverlayManager)viewManager).highlightElements(root, args.getArray(0));break;
        case "highlightTraceUpdates":((DebuggingOverlayManager)viewManager).highlightTraceUpdates(root, args.getArray(0));break;
        case "clearElementsHighlights":((DebuggingOverlayManager)viewManager).clearElementsHighlights(root);break;
      };break;
      case 20:
      // Four of the six SearchBarManager commands take no arguments. toggleCancelButton reads a
      // boolean from index 0, and setText reads a String from index 0.
      switch (commandId) {
        case "cancelSearch":((SearchBarManager)viewManager).cancelSearch(root);break;
        case "clearText":((SearchBarManager)viewManager).clearText(root);break;
        case "toggleCancelButton":((SearchBarManager)viewManager).toggleCancelButton(root, args.getBoolean(0));break;
        case "blur":((SearchBarManager)viewManager).blur(root);break;
        case "focus":((SearchBarManager)viewManager).focus(root);break;
        case "setText":((SearchBarManager)viewManager).setText(root, args.getString(0));break;
      };break;
      case 21:
      switch (commandId) {
        // The menu elements array at index 0 is forwarded as is. A toolbarMenu prop for the same
        // id travels separately, through setProperty.
        case "updateToolbarMenuElements":((StackHeaderConfigViewManager)viewManager).updateToolbarMenuElements(root, args.getArray(0));break;
      };break;
      // Ids with no command cases here, such as 0 or 7, rely entirely on the superclass for
      // command handling.
      default:
        super.receiveCommand(root, commandId, args);
    }
  }
}
