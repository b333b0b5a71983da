// Stand-in for React Native's ReactActivity (the host that loads the app): it creates the
// activity's React delegate and hands back presses to invokeDefaultOnBackPressed. No JavaScript
// engine runs here, so nothing in JavaScript can handle the back press first.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  /** The name of the component that JavaScript registers; null when there is none. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** Android's own back handling. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
