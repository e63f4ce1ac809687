/*
 * Starts the Capacitor bridge with three app plugins and rewrites text shared from other apps into
 * a view intent for an app link, so shared text reaches the web layer like any other deep link.
 */
package ru.valnonia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, so they exist when the bridge is set up.
    registerPlugin(WidgetPlugin.class);
    registerPlugin(VaultPlugin.class);
    registerPlugin(GoogleAuthPlugin.class);
    setIntent(fromShare(getIntent()));
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Intents that arrive while the activity is running get the same rewrite.
    super.onNewIntent(fromShare(intent));
  }

  // «Поделиться» из любого приложения: текст попадает во входящие через deep-link
  // valnonia://open/inbox/share/<текст>.
  private static Intent fromShare(Intent intent) {
    // Anything other than a SEND with a text type passes through unchanged.
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return intent;
    String type = intent.getType();
    if (type == null || !type.startsWith("text/")) return intent;
    String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    String result = text == null ? "" : text.toString().trim();
    // The subject goes on its own line ahead of the text unless it is blank or already part of it.
    // For example, subject "Note" and text "buy milk" become "Note\nbuy milk", which is encoded as
    // "Note%0Abuy%20milk" in the link.
    if (subject != null && !subject.trim().isEmpty() && !result.contains(subject.trim())) {
      result = subject.trim() + "\n" + result;
    }
    // With neither text nor subject, the original intent is kept.
    if (result.isEmpty()) return intent;
    return new Intent(Intent.ACTION_VIEW, Uri.parse("valnonia://open/inbox/share/" + Uri.encode(result)));
  }
}
