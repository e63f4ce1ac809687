/*
 * A Capacitor plugin that gives JS access to a folder the user picks through the system picker.
 * pick saves the folder's tree URI in shared preferences and takes a lasting permission on it, and
 * every later call reads that URI back. list walks the folder and returns its files. read, write
 * and remove turn a relative path into a document id through find. Ids found along the way are
 * cached in ids, and that cache is cleared when a folder is picked or listed, pruned on remove,
 * and dropped for a path whose write fails.
 */
package ru.valnonia.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Хранилище vault через Storage Access Framework: заметки читаются и пишутся
 * через ContentResolver в persisted tree URI.
 */
@CapacitorPlugin(name = "Vault")
public class VaultPlugin extends Plugin {

    private static final String PREFS = "sdelay-vault";
    private static final String KEY = "tree";
    /** relative posix path → document id. */
    private final Map<String, String> ids = new HashMap<>();

    /**
     * Reads the stored URI again on each call, so a new pick takes effect at once. It returns null
     * until a pick has succeeded.
     */
    private Uri tree() {
        String s = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        return s == null ? null : Uri.parse(s);
    }
    private ContentResolver resolver() { return getContext().getContentResolver(); }

    /**
     * With no folder chosen this resolves an empty object, so JS can test for the missing uri key.
     */
    @PluginMethod public void info(PluginCall call) {
        JSObject r = new JSObject();
        Uri t = tree();
        if (t != null) { r.put("uri", t.toString()); r.put("name", nameOf(t)); }
        call.resolve(r);
    }

    @PluginMethod public void pick(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable grant flag is what lets picked call takePersistableUriPermission, so
        // access survives app restarts.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, i, "picked");
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        // If no saved call comes back, there is nothing to resolve.
        if (call == null) return;
        Intent data = result.getData();
        // When the picker is cancelled there is no data. The call resolves empty and any
        // previously stored folder stays in place.
        if (data == null || data.getData() == null) { call.resolve(new JSObject()); return; }
        Uri uri = data.getData();
        resolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, uri.toString()).apply();
        // The cached ids belong to the previous tree and would resolve paths against the wrong
        // folder.
        ids.clear();
        JSObject r = new JSObject();
        r.put("uri", uri.toString());
        r.put("name", nameOf(uri));
        call.resolve(r);
    }

    /**
     * Keeps the text after the last colon of the tree document id, so "primary:Notes" gives
     * "Notes". If nothing follows the colon, as in "primary:", the whole id is returned instead.
     */
    private String nameOf(Uri tree) {
        String id = DocumentsContract.getTreeDocumentId(tree);
        int cut = id.lastIndexOf(':');
        String name = cut >= 0 ? id.substring(cut + 1) : id;
        return name.isEmpty() ? id : name;
    }

    private Uri docUri(String docId) { return DocumentsContract.buildDocumentUriUsingTree(tree(), docId); }

    @PluginMethod public void list(PluginCall call) {
        Uri t = tree();
        if (t == null) { call.reject("Папка не выбрана"); return; }
        try {
            // The cache is rebuilt from scratch so that entries for documents deleted outside the
            // app do not linger.
            ids.clear();
            JSArray arr = new JSArray();
            walk(DocumentsContract.getTreeDocumentId(t), "", arr);
            JSObject r = new JSObject(); r.put("files", arr); call.resolve(r);
        } catch (Exception e) { call.reject("Не удалось прочитать папку: " + e.getMessage()); }
    }

    /**
     * Depth-first walk that puts each file into out with its path, mtime and size. Folders are not
     * listed themselves: their contents are listed with the folder path as a prefix, so a folder
     * "daily" holding "a.md" yields "daily/a.md". Ids of both files and folders go into the cache.
     */
    private void walk(String docId, String rel, JSArray out) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree(), docId);
        String[] projection = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE
        };
        try (Cursor c = resolver().query(children, projection, null, null, null)) {
            // If the provider returns no cursor, this subtree is skipped without an error.
            if (c == null) return;
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                String path = rel.isEmpty() ? name : rel + "/" + name;
                ids.put(path, id);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    walk(id, path, out);
                } else {
                    JSObject f = new JSObject();
                    f.put("path", path); f.put("mtime", c.getLong(3)); f.put("size", c.getLong(4));
                    out.put(f);
                }
            }
        }
    }

    /**
     * Returns the document id for a slash-separated path, or null when create is false and a
     * segment is missing. An empty, "." or ".." segment throws, so "/a" and "a//b" are rejected.
     * Each resolved prefix is cached. With create set, missing middle segments become folders and
     * the last one becomes a file, so "notes/x.md" with no "notes" folder first creates the
     * folder, then the file inside it.
     */
    private String find(String relative, boolean create) throws Exception {
        String cached = ids.get(relative);
        if (cached != null) return cached;
        String current = DocumentsContract.getTreeDocumentId(tree());
        String[] parts = relative.split("/");
        StringBuilder soFar = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i];
            if (name.isEmpty() || name.equals(".") || name.equals("..")) throw new Exception("Недопустимый путь");
            if (soFar.length() > 0) soFar.append('/');
            soFar.append(name);
            String key = soFar.toString();
            String next = ids.get(key);
            // Only on a cache miss does this query the provider, one segment at a time.
            if (next == null) next = child(current, name);
            if (next == null) {
                if (!create) return null;
                boolean last = i == parts.length - 1;
                Uri made = DocumentsContract.createDocument(resolver(), docUri(current),
                    last ? "application/octet-stream" : DocumentsContract.Document.MIME_TYPE_DIR, name);
                // createDocument can return null without throwing, so that case is turned into an
                // error here.
                if (made == null) throw new Exception("Не удалось создать " + key);
                next = DocumentsContract.getDocumentId(made);
            }
            current = next;
            ids.put(key, current);
        }
        return current;
    }

    /**
     * Scans the parent's children for an exact display-name match and returns the first one found.
     * It returns null if there is none or no cursor comes back.
     */
    private String child(String parent, String name) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree(), parent);
        try (Cursor s = resolver().query(children, new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (s == null) return null;
            while (s.moveToNext()) if (name.equals(s.getString(1))) return s.getString(0);
        }
        return null;
    }

    /**
     * Loads the whole file into memory in 16 KiB reads. A missing path becomes an exception that
     * read passes to JS as the rejection message.
     */
    private byte[] readAll(String rel) throws Exception {
        String id = find(rel, false);
        if (id == null) throw new Exception("Нет файла: " + rel);
        try (InputStream in = resolver().openInputStream(docUri(id));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @PluginMethod public void read(PluginCall call) {
        try {
            byte[] bytes = readAll(call.getString("path"));
            JSObject r = new JSObject();
            // Only the exact encoding "base64" gives unwrapped base64. Any other value, or none,
            // decodes the bytes as UTF-8.
            r.put("data", "base64".equals(call.getString("encoding"))
                ? Base64.encodeToString(bytes, Base64.NO_WRAP) : new String(bytes, StandardCharsets.UTF_8));
            call.resolve(r);
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    @PluginMethod public void write(PluginCall call) {
        String rel = call.getString("path");
        try {
            // Missing data writes an empty file rather than failing.
            String data = call.getString("data", "");
            byte[] bytes = "base64".equals(call.getString("encoding"))
                ? Base64.decode(data, Base64.DEFAULT) : data.getBytes(StandardCharsets.UTF_8);
            // If anything here throws, the path's cached id is dropped so that the next attempt
            // resolves it afresh.
            String id = find(rel, true);
            // Mode "wt" truncates the file, so shorter new content leaves no old bytes at the end.
            try (OutputStream out = resolver().openOutputStream(docUri(id), "wt")) { out.write(bytes); }
            JSObject r = new JSObject(); r.put("mtime", modified(id)); call.resolve(r);
        } catch (Exception e) { ids.remove(rel); call.reject("Не удалось записать " + rel + ": " + e.getMessage()); }
    }

    /**
     * Falls back to the current time when the provider gives no row.
     */
    private long modified(String id) {
        try (Cursor c = resolver().query(docUri(id),
            new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getLong(0);
        }
        return System.currentTimeMillis();
    }

    @PluginMethod public void remove(PluginCall call) {
        String rel = call.getString("path");
        try {
            String id = find(rel, false);
            // A missing path skips the delete.
            if (id != null) DocumentsContract.deleteDocument(resolver(), docUri(id));
            // Removing a path that does not exist still resolves, so the call is idempotent. A
            // removed folder takes its contents with it, so their cached ids go too.
            for (Iterator<String> it = ids.keySet().iterator(); it.hasNext(); ) {
                String k = it.next();
                // Matching on rel plus "/" prunes "notes/a.md" when "notes" is removed, but leaves
                // "notes2" alone.
                if (k.equals(rel) || k.startsWith(rel + "/")) it.remove();
            }
            call.resolve();
        } catch (Exception e) { call.reject("Не удалось удалить " + rel + ": " + e.getMessage()); }
    }
}
