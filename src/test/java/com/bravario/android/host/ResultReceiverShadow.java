package com.bravario.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ResultReceiver calls onReceiveResult on the sending thread; Android posts it to the
 * receiver's Handler. This keeps Android's way, which the app's request chain relies on.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverShadow {

  @RealObject private ResultReceiver realReceiver;

  @Implementation
  protected void send(int resultCode, Bundle resultData) {
    reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
  }

  @ForType(ResultReceiver.class)
  interface ResultReceiverReflector {
    @Direct
    void send(int resultCode, Bundle resultData);
  }
}
