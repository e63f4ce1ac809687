package ru.valnonia.app;

import android.content.Intent;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches MainActivity as Android does, from the launcher or with
 * shared text (-Dtext, -Dsubject), and prints the intent data that the bridge got and its plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void launch() throws Exception {
    String text = System.getProperty("text");
    // Without -Dtext it launches as the launcher does. A missing -Dsubject leaves the subject
    // extra null.
    Intent intent = text == null
      ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        .putExtra(Intent.EXTRA_SUBJECT, System.getProperty("subject"));
    Bridge bridge = Host.start(intent).getBridge();
    // Reads Bridge's private field named "plugins". If that field is absent, this throws
    // NoSuchFieldException.
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("intent data: " + bridge.getIntentUri());
    System.out.println("plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
  }
}
