/*
 * Keeps the application context in a static field set during onCreate, so getAppContext returns
 * null until the application has been created.
 */
package com.galvoto.kiddocode;

import android.app.Application;
import android.content.Context;

public class KiddoCodeApplication extends Application {
  private static Context appContext;

  public static Context getAppContext() {
    return KiddoCodeApplication.appContext;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    KiddoCodeApplication.appContext = getApplicationContext();
  }
}
