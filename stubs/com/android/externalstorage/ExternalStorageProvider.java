// Stand-in for the device's document storage, which Robolectric lacks: a DocumentsProvider over
// the external storage folder, with only what VaultPlugin reaches. Document ids are
// "primary:<path below that folder>". Not in the app's manifest: the host registers it.
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends DocumentsProvider {
  public static final String AUTHORITY = "com.android.externalstorage.documents";
  private static final String ROOT = "primary:";

  @Override
  public boolean onCreate() {
    return true;
  }

  private static File file(String documentId) {
    return new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT.length()));
  }

  private static String child(String parentId, String name) {
    return parentId.equals(ROOT) ? ROOT + name : parentId + "/" + name;
  }

  private static void addRow(MatrixCursor cursor, String documentId) {
    File file = file(documentId);
    cursor.newRow()
      .add(Document.COLUMN_DOCUMENT_ID, documentId)
      .add(Document.COLUMN_DISPLAY_NAME, file.getName())
      .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
      .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
      .add(Document.COLUMN_SIZE, file.length());
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    // Throws here, unlike Android's external storage provider, which answers with its storage
    // roots.
    throw new UnsupportedOperationException("not part of this stand-in");
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    if (!file(documentId).exists()) throw new FileNotFoundException(documentId);
    MatrixCursor cursor = new MatrixCursor(projection);
    addRow(cursor, documentId);
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection);
    String[] names = file(parentId).list();
    if (names != null) for (String name : names) addRow(cursor, child(parentId, name));
    return cursor;
  }

  @Override
  public boolean isChildDocument(String parentId, String documentId) {
    return documentId.startsWith(child(parentId, ""));
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
      throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
    String documentId = child(parentId, displayName);
    File file = file(documentId);
    try {
      if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
        throw new FileNotFoundException("Не удалось создать " + documentId);
      }
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
    return documentId;
  }

  @Override
  public void deleteDocument(String documentId) throws FileNotFoundException {
    String[] names = file(documentId).list();
    if (names != null) for (String name : names) deleteDocument(child(documentId, name));
    if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
  }
}
