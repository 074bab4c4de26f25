/*
 * Records the files the app writes to Downloads through a ContentResolver, keeping each in a
 * temporary file so tests can read it back. insert() creates the file under the key of relative
 * path plus display name and returns a URI whose last segment is an index into ids. openFile()
 * follows that index back to the file, and delete() removes the key built from its selection
 * arguments. query, getType and update do nothing.
 */
package com.symelio.chitatel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A stand-in for MediaStore's Downloads among the tests: keeps what is written, by path and name. */
public class DownloadsProvider extends ContentProvider {
    /** "Download/…/name.mp3" → the bytes' file. */
    final Map<String, File> files = new LinkedHashMap<>();
    /**
     * Entries are never removed from this list. After delete, a URI still maps to its path, and
     * openFile then throws FileNotFoundException because the file is gone from files.
     */
    private final List<String> ids = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues cv) {
        // RELATIVE_PATH ends in a slash, giving keys such as "Download/Читатель/Тихая река/" +
        // "001_Начало.mp3".
        String path = cv.getAsString(MediaStore.Downloads.RELATIVE_PATH) + cv.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        try {
            files.put(path, File.createTempFile("download", ".bin"));
        } catch (Exception e) {
            return null;
        }
        ids.add(path);
        return Uri.withAppendedPath(uri, String.valueOf(ids.size() - 1));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        // args[1] is the relative path and args[0] the display name, joined in insert's order to
        // rebuild the key.
        return files.remove(args[1] + args[0]) == null ? 0 : 1;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = files.get(ids.get(Integer.parseInt(uri.getLastPathSegment())));
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    byte[] read(String path) throws Exception {
        return Files.readAllBytes(files.get(path).toPath());
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
