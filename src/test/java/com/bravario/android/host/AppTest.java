package com.bravario.android.host;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/** The base of the tests that run the app through AppHost against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WorkQueueShadow.class, ResultReceiverShadow.class}, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

  /** Toronto: where the device is unless a test moves it. */
  public static final double LATITUDE = 43.6532;
  public static final double LONGITUDE = -79.3832;

  /** Before the app starts, so that it trusts the server's certificate from its first call. */
  @BeforeClass
  public static void startServer() {
    AppHost.server();
  }

  @Before
  public void resetHost() {
    AppHost.reset();
    AppHost.setLocation(LATITUDE, LONGITUDE);
  }
}
