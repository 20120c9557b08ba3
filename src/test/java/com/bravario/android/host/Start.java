package com.bravario.android.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

/**
 * The start command (README): boots the app under Robolectric against the stand-in server,
 * launches its launcher activity, runs it until it is quiet, prints the activity on top and saves
 * the screen as target/start.png.
 */
public final class Start {

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Run.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  public static class Run extends AppTest {
    @Test
    public void start() {
      Activity top = AppHost.launchApp();
      File screen = AppHost.screenshot("start");
      System.out.println("Activity on top: " + top.getClass().getName());
      System.out.println("Screen: " + screen.getAbsolutePath());
    }
  }
}
