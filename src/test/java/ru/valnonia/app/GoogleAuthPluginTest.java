package ru.valnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthPluginTest {
  /**
   * Left open so that each caller appends true} or false}; org.json's parser accepts the unquoted
   * keys and single quotes.
   */
  private static final String ASK = "{scopes:['https://www.googleapis.com/auth/drive.file'],interactive:";
  private final MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));

  private JSONObject authorize(String options) throws Exception {
    return Host.call(activity, "GoogleAuth", "authorize", options);
  }

  /** An interactive call: it waits for the consent screen. */
  private void ask() throws Exception {
    Host.send(activity, "GoogleAuth", "authorize", ASK + "true}");
  }

  private static String code(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    // Returns the error's code, or its message when there is no code; the "Не указаны права"
    // checks take the message path.
    return answer.getJSONObject("error").optString("code", answer.getJSONObject("error").getString("message"));
  }

  @Test
  public void authorizeGrantsThroughConsent() throws Exception {
    assertEquals("login", code(authorize(ASK + "false}")));

    ask();
    JSONObject granted = Host.consent(activity, true).getJSONObject("data");
    assertEquals("[\"https:\\/\\/www.googleapis.com\\/auth\\/drive.file\"]", granted.getJSONArray("scopes").toString());

    JSONObject again = authorize(ASK + "false}").getJSONObject("data");
    assertEquals(granted.getString("accessToken"), again.getString("accessToken"));
    // The silent call must be answered from the stored grant, with no consent activity queued.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void replacedDismissedAndWithoutScopes() throws Exception {
    ask();
    ask();
    assertEquals("cancelled", code(Host.answer(activity)));

    // An empty scopes list and a missing scopes key fail alike, before any consent screen is
    // started.
    assertEquals("Не указаны права", code(authorize("{scopes:[],interactive:true}")));
    assertEquals("Не указаны права", code(authorize("{interactive:true}")));

    // The screen still queued from the second interactive call is dismissed; Отмена finishes
    // without setResult, so the activity gets RESULT_CANCELED.
    assertEquals("cancelled", code(Host.consent(activity, false)));
  }
}
