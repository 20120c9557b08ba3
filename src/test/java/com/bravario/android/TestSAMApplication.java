package com.bravario.android;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder;

import java.lang.reflect.Field;

/**
 * The app as Robolectric starts it for each test. A device starts the process, and so TrustKit,
 * once; Robolectric keeps static fields between tests, so the previous TrustKit goes first.
 */
public class TestSAMApplication extends SAMApplication {

  @Override
  public void onCreate() {
    clear(TrustKit.class, "trustKitInstance");
    clear(TrustManagerBuilder.class, "baselineTrustManager");
    super.onCreate();
  }

  private static void clear(Class<?> owner, String field) {
    try {
      Field instance = owner.getDeclaredField(field);
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
