package ru.valnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Records the intents that the bridge hands to its plugins. */
  @CapacitorPlugin(name = "Probe")
  public static class Probe extends Plugin {
    /**
     * Static, so it holds the most recent intent from any activity; each assert reads whatever the
     * last onNewIntent delivered.
     */
    static Intent last;

    @Override
    protected void handleOnNewIntent(Intent intent) {
      last = intent;
    }
  }

  private static Intent share(String text, String subject) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
  }

  private static MainActivity start(Intent intent) {
    ActivityController<MainActivity> launch = Host.launch(intent);
    // Registered before setup() runs onCreate, where the bridge and its plugin list are built.
    launch.get().registerPlugin(Probe.class);
    return launch.setup().get();
  }

  @Test
  public void startsTheBridgeWithThePlugins() {
    MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    for (String id : new String[] {"TodayWidget", "Vault", "GoogleAuth"}) {
      assertNotNull(id, activity.getBridge().getPlugin(id));
    }
    // A plain launcher start gives the bridge no intent URI.
    assertNull(activity.getBridge().getIntentUri());
  }

  @Test
  public void sharedTextReachesTheInbox() {
    MainActivity activity = start(share("Buy milk", null));
    assertEquals("valnonia://open/inbox/share/Buy%20milk", activity.getBridge().getIntentUri().toString());
    // At launch the plugin sees the rewritten intent too, not the original ACTION_SEND.
    assertEquals("valnonia://open/inbox/share/Buy%20milk", Probe.last.getDataString());

    activity.onNewIntent(share("Call Ann", null));
    assertEquals(Intent.ACTION_VIEW, Probe.last.getAction());
    assertEquals("valnonia://open/inbox/share/Call%20Ann", Probe.last.getDataString());
  }

  @Test
  public void shareRules() {
    MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
    // the subject goes first, on its own line, and slashes stay inside one segment
    activity.onNewIntent(share(" Buy milk/bread ", "Shop"));
    // Worked case: subject "Shop", a line break, then the trimmed text give "Shop\nBuy
    // milk/bread", encoded as %0A, %20 and %2F; decoding the last segment returns the whole
    // string, so the slash did not split the path.
    assertEquals("valnonia://open/inbox/share/Shop%0ABuy%20milk%2Fbread", Probe.last.getDataString());
    assertEquals("Shop\nBuy milk/bread", Probe.last.getData().getLastPathSegment());
    // a subject that the text holds is not repeated
    activity.onNewIntent(share("Shop: milk", "Shop"));
    // "Shop: milk" already contains "Shop", so only the text is encoded, with ':' becoming %3A.
    assertEquals("valnonia://open/inbox/share/Shop%3A%20milk", Probe.last.getDataString());
    // other types, empty texts and other actions pass unchanged
    Intent image = share("x", null).setType("image/png");
    // Text and subject of whitespace only count as empty.
    Intent empty = share("  ", " ");
    Intent view = new Intent(Intent.ACTION_VIEW);
    for (Intent intent : new Intent[] {image, empty, view}) {
      activity.onNewIntent(intent);
      // Intent does not override equals, so this checks that the very same object reached the
      // plugin.
      assertEquals(intent, Probe.last);
    }
  }
}
