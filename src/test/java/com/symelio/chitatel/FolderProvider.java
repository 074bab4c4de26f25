/*
 * Serves one document tree whose documents are files in a temporary directory, so the app can
 * create and open documents as it would through a real storage provider. The createDocument call
 * only builds a document URI from the requested display name. openFile later turns that URI's
 * document ID back into a file name inside dir. The display name is the document ID and also the
 * file name, so both must come from the same name.
 */
package com.symelio.chitatel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/**
 * A stand-in for the document-tree provider among the tests: one folder (content://folders/tree/root)
 * whose documents are files in a temporary directory.
 */
public class FolderProvider extends ContentProvider {
    static final Uri TREE = Uri.parse("content://folders/tree/root");
    File dir;

    @Override public boolean onCreate() {
        try {
            // Returning false on failure tells the framework the provider did not start.
            dir = Files.createTempDirectory("folder").toFile();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** DocumentsContract.createDocument: a new file in the folder, returned as a document. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        // Only the createDocument method is answered; any other call gets null.
        if (!"android:createDocument".equals(method)) return null;
        // The name is kept unchanged, so a display name of a.txt opens later as the file a.txt
        // inside dir.
        String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, document(name));
        return out;
    }

    static Uri document(String name) {
        return DocumentsContract.buildDocumentUriUsingTree(TREE, name);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // getDocumentId reads back the ID that document() put into the URI, which is the file
        // name.
        File f = new File(dir, DocumentsContract.getDocumentId(uri));
        // parseMode turns mode strings such as "r" or "w" into ParcelFileDescriptor flags; opening
        // a missing file for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
