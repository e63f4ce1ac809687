package ru.valnonia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultPluginTest {
  /**
   * The provider maps "primary:<path>" to this storage directory, so picking "Notes" gives the
   * tree id primary:Notes.
   */
  private final File notes = new File(Environment.getExternalStorageDirectory(), "Notes");
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    Files.createDirectories(new File(notes, "daily/2024").toPath());
    Files.writeString(new File(notes, "daily/2024/01.md").toPath(), "Привет");
    Files.writeString(new File(notes, "todo.md").toPath(), "- milk");
    activity = Host.start(new Intent(Intent.ACTION_MAIN));
  }

  private JSONObject vault(String method, String options) throws Exception {
    return Host.call(activity, "Vault", method, options);
  }

  @Test
  public void pickKeepsTheFolder() throws Exception {
    // %3A is the encoded ':' of the tree id primary:Notes.
    String tree = "content://com.android.externalstorage.documents/tree/primary%3ANotes";
    JSONObject picked = Host.pick(activity, "Notes").getJSONObject("data");
    assertEquals(tree, picked.getString("uri"));
    assertEquals("Notes", picked.getString("name"));
    // Picking must persist a URI permission for the tree; the test reads it back from the content
    // resolver.
    assertEquals(tree, RuntimeEnvironment.getApplication().getContentResolver()
      .getPersistedUriPermissions().get(0).getUri().toString());
    assertEquals(picked.toString(), vault("info", "{}").getJSONObject("data").toString());

    // A fresh activity still reports the same folder, so the choice outlives the activity.
    activity = Host.start(new Intent(Intent.ACTION_MAIN));
    assertEquals(picked.toString(), vault("info", "{}").getJSONObject("data").toString());
    // A cancelled picker still answers success, with empty data.
    assertEquals("{}", Host.pick(activity, null).getJSONObject("data").toString());
  }

  @Test
  public void listWalksTheFolders() throws Exception {
    JSONObject none = vault("list", "{}");
    assertFalse(none.getBoolean("success"));
    // Without a picked folder, list fails with this message instead of an empty list.
    assertEquals("Папка не выбрана", none.getJSONObject("error").getString("message"));

    Host.pick(activity, "Notes");
    JSONArray files = vault("list", "{}").getJSONObject("data").getJSONArray("files");
    Set<String> paths = new TreeSet<>();
    for (int i = 0; i < files.length(); i++) {
      JSONObject f = files.getJSONObject(i);
      File file = new File(notes, f.getString("path"));
      // Size and mtime must equal the file on disk, as the provider reports them from File.length
      // and File.lastModified.
      assertEquals(file.length(), f.getLong("size"));
      assertEquals(file.lastModified(), f.getLong("mtime"));
      paths.add(f.getString("path"));
    }
    // The TreeSet removes any dependence on listing order. Only files appear, with '/'-joined
    // paths relative to the picked folder; the daily and daily/2024 folders are not listed.
    assertEquals("[daily/2024/01.md, todo.md]", paths.toString());
  }

  @Test
  public void readTextOrBase64() throws Exception {
    Host.pick(activity, "Notes");
    assertEquals("Привет", vault("read", "{path:'daily/2024/01.md'}").getJSONObject("data").getString("data"));
    String base64 = vault("read", "{path:'daily/2024/01.md',encoding:'base64'}").getJSONObject("data").getString("data");
    assertArrayEquals("Привет".getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(base64));
    // A missing file, an empty segment and a ".." segment must all fail.
    for (String path : new String[] {"none.md", "daily//2024/01.md", "../todo.md"}) {
      assertFalse(path, vault("read", new JSONObject().put("path", path).toString()).getBoolean("success"));
    }
  }

  @Test
  public void writeCreatesAndReplaces() throws Exception {
    Host.pick(activity, "Notes");
    File file = new File(notes, "new/inner/a.md");
    // The missing folders new and inner are created on the way.
    JSONObject written = vault("write", "{path:'new/inner/a.md',data:'a long first text'}");
    assertEquals("a long first text", Files.readString(file.toPath()));
    assertEquals(file.lastModified(), written.getJSONObject("data").getLong("mtime"));
    // The shorter text must leave no tail of the longer one, so a write replaces the whole file.
    vault("write", "{path:'new/inner/a.md',data:'short'}");
    assertEquals("short", Files.readString(file.toPath()));
    // With base64 encoding the data is decoded before writing, so the file holds the decoded text
    // the assert expects.
    vault("write", "{path:'todo.md',data:'0LTQsA==',encoding:'base64'}");
    assertEquals("да", Files.readString(new File(notes, "todo.md").toPath()));
  }

  @Test
  public void removeDeletes() throws Exception {
    Host.pick(activity, "Notes");
    assertTrue(vault("remove", "{path:'todo.md'}").getBoolean("success"));
    assertFalse(new File(notes, "todo.md").exists());
    // Removing a file that is already gone still succeeds.
    assertTrue(vault("remove", "{path:'todo.md'}").getBoolean("success"));

    vault("list", "{}");
    // Removing a folder deletes its contents as well; the write that follows recreates daily/2024.
    assertTrue(vault("remove", "{path:'daily'}").getBoolean("success"));
    assertTrue(vault("write", "{path:'daily/2024/01.md',data:'again'}").getBoolean("success"));
    assertEquals("again", Files.readString(new File(notes, "daily/2024/01.md").toPath()));
  }
}
