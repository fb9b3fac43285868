package android.support.v4.g;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * Stub: the shrunk name of the support library's DocumentFile, handing every call on to the real
 * one. Only the members the app calls are here.
 */
public class a_2 {
    private final DocumentFile file;

    private a_2(DocumentFile file) {
        this.file = file;
    }

    private static a_2 wrap(DocumentFile file) {
        return file == null ? null : new a_2(file);
    }

    /** fromTreeUri. */
    public static a_2 a(Context context, Uri treeUri) {
        return wrap(DocumentFile.fromTreeUri(context, treeUri));
    }

    /** fromFile. */
    public static a_2 a(File file) {
        return wrap(DocumentFile.fromFile(file));
    }

    /** getUri. */
    public Uri a() {
        return file.getUri();
    }

    /** getName. */
    public String b() {
        return file.getName();
    }

    /** createDirectory. */
    public a_2 a(String displayName) {
        return wrap(file.createDirectory(displayName));
    }

    /** createFile. */
    public a_2 a(String mimeType, String displayName) {
        return wrap(file.createFile(mimeType, displayName));
    }

    /** findFile. */
    public a_2 b(String displayName) {
        return wrap(file.findFile(displayName));
    }

    /** canWrite. */
    public boolean c() {
        return file.canWrite();
    }

    /** lastModified. */
    public long d() {
        return file.lastModified();
    }

    /** exists. */
    public boolean e() {
        return file.exists();
    }

    /** delete. */
    public boolean f() {
        return file.delete();
    }

    /** isDirectory. */
    public boolean g() {
        return file.isDirectory();
    }
}
