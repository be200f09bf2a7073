package com.soltelix.metin2;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Transfiere el APK patronado sin entregar a Android una ruta absoluta ni una descarga externa. */
public final class ApkProvider extends ContentProvider {
    /**
     * Nothing to set up here; every path is resolved per call through getContext().
     */
    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted, so "w", "rw" or "rwt" fail, and the descriptor is opened
        // read-only in any case.
        if (!"r".equals(mode)) throw new FileNotFoundException("Solo lectura");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        try {
            File file = file(uri);
            // A null projection means the caller wants the defaults, which are the two
            // OpenableColumns a file picker or installer usually reads.
            if (columns == null) columns = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor result = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // Every requested column gets a slot so the row width matches the cursor; unknown
            // columns get null, so {_size, title} becomes {file length, null}.
            for (int index = 0; index < columns.length; index++) {
                row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index]) ? "Soltelix.apk"
                        : OpenableColumns.SIZE.equals(columns[index]) ? file.length() : null;
            }
            result.addRow(row);
            return result;
        } catch (FileNotFoundException exception) {
            // query cannot throw a checked exception, so an invalid URI or a missing file surfaces
            // as IllegalArgumentException.
            throw new IllegalArgumentException(exception);
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    private File file(Uri uri) throws FileNotFoundException {
        // The regex allows exactly one segment with no slash or dot before ".apk", so
        // getLastPathSegment below is just that file name.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())
                || uri.getPath() == null || !uri.getPath().matches("/apk/[a-f0-9]{64}\\.apk")
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new FileNotFoundException("URI inválida");
        }
        File apks = new File(getContext().getFilesDir(), "patcher/apks");
        File file = new File(apks, uri.getLastPathSegment());
        try {
            // getCanonicalFile resolves symbolic links, so an entry whose real location lies
            // outside the apks directory gets a different parent and is rejected, and isFile
            // rejects directories and missing files.
            if (!file.getCanonicalFile().getParentFile().equals(apks.getCanonicalFile()) || !file.isFile()) {
                throw new FileNotFoundException("APK no disponible");
            }
        } catch (IOException exception) {
            // Canonicalization errors are reported as FileNotFoundException to fit the signatures
            // of openFile and query.
            throw new FileNotFoundException(exception.getMessage());
        }
        return file;
    }
}
