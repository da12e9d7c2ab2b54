/*
 * Serves saved share images to other apps by URI path. A path is accepted only when it contains
 * the share prefix and has no ".." segment, and it is then looked up under the external cache
 * directory first and the internal files directory second. openFile returns a read-only
 * descriptor, query returns a one-row MatrixCursor of media metadata, and getType maps the file
 * extension to a MIME type. When query finds the image only in the internal files directory, it
 * first rewrites the image through a temporary copy in world-readable mode. Insert, update and
 * delete change nothing.
 */
package com.elvatec.categorical.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ImageProvider
        extends ContentProvider {
    /**
     * Every accepted path must contain this text somewhere, not necessarily at the start of the
     * file name.
     */
    private final static String IMAGE_NAME_PREFIX = "categoricalShare-";

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String
    getType(Uri uri) {
        return getMimeType(uri.getPath());
    }

    @Override
    public ParcelFileDescriptor
    openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        ParcelFileDescriptor result = null;
        // A path without the prefix, or with a ".." segment, is rejected before any File is built
        // and raises the same exception as a missing file.
        if (!isSharedImagePath(path))
            throw new FileNotFoundException(uri.getPath());
        // The URI path is appended under the directory, so "/categoricalShare-1.png" names that
        // file directly inside the cache. The requested mode is ignored, and both branches open
        // read-only.
        File savedPicture = new File(getContext().getExternalCacheDir(), path);
        if (savedPicture.exists()) {
            result = ParcelFileDescriptor.open(savedPicture,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            savedPicture = new File(getContext().getFilesDir(), path);
            if (savedPicture.exists()) {
                result = ParcelFileDescriptor.open(savedPicture,
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                throw new FileNotFoundException(uri.getPath());
            }
        }
        return result;
    }

    @Override
    public int
    delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri
    insert(Uri uri, ContentValues values) {
        return null;
    }

    /* Returns a single row describing the shared image, looked up first in the
     * external cache directory and then in the internal files directory. */
    @Override
    public Cursor
    query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (!isSharedImagePath(path))
            return null;
        File savedPicture = new File(getContext().getExternalCacheDir(), path);
        // Only a file found in the internal directory is rewritten; a file found in the external
        // cache is served as it is.
        if (!savedPicture.exists()) {
            savedPicture = new File(getContext().getFilesDir(), path);
            if (savedPicture.exists())
                makeFileWorldReadable(savedPicture);
        }
        // This check is repeated because the rewrite can fail partway through; if the original was
        // deleted and never restored, no row is returned.
        if (savedPicture.exists()) {
            // For "categoricalShare-1.png" this gives "categorical.png", and a name without a dot
            // gives just "categorical".
            String displayName = "categorical" + getFileExtension(savedPicture);
            if (projection == null)
                projection = new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN,
                        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.ORIENTATION,
                        MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.TITLE};
            Object[] columnValues = new Object[projection.length];
            int i = 0;
            // Values are filled in projection order so that each one lines up with its column.
            // DATE_TAKEN is the time of the query, and an unknown column gets null instead of an
            // error.
            for (String column : projection) {
                if (column.equals(MediaStore.MediaColumns._ID))
                    columnValues[i] = displayName;
                else if (column.equals(MediaStore.MediaColumns.DATA))
                    columnValues[i] = savedPicture.getAbsolutePath();
                else if (column.equals(MediaStore.MediaColumns.DISPLAY_NAME))
                    columnValues[i] = displayName;
                else if (column.equals(MediaStore.MediaColumns.DATE_TAKEN))
                    columnValues[i] = System.currentTimeMillis();
                else if (column.equals(MediaStore.MediaColumns.MIME_TYPE))
                    columnValues[i] = getMimeType(savedPicture.getName());
                else if (column.equals(MediaStore.MediaColumns.ORIENTATION))
                    columnValues[i] = 0;
                else if (column.equals(MediaStore.MediaColumns.SIZE))
                    columnValues[i] = savedPicture.length();
                else if (column.equals(MediaStore.MediaColumns.TITLE))
                    columnValues[i] = "Categorical";
                else
                    columnValues[i] = null;
                i++;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(columnValues);
            return cursor;
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private File
    getFileFromUri(Uri uri) {
        String path = uri.getPath();
        return new File(getContext().getFilesDir(), path);
    }

    /* A shared picture carries the prefix, and its path stays inside the folder it is looked up in. */
    private boolean
    isSharedImagePath(String path) {
        // "/a/../categoricalShare-1.png" splits into an element that is exactly "..", so it is
        // refused; "..categoricalShare-1" is one whole element and passes.
        return path.contains(IMAGE_NAME_PREFIX) && !Arrays.asList(path.split("/")).contains("..");
    }

    private String
    getFileExtension(File file) {
        String filename = file.getName();
        // The extension keeps its dot: "x.jpg" gives ".jpg", and "x" gives an empty string.
        return filename == null ? "" : -1 == filename.lastIndexOf('.')
                ? "" :
                filename.substring(filename.lastIndexOf('.'));
    }

    private String
    getMimeType(String fileName) {
        String result = "image/*";
        if (fileName != null) {
            fileName = fileName.toLowerCase();

            if (fileName.endsWith(".png"))
                result = "image/png";
            else if (fileName.endsWith(".jpg"))
                result = "image/jpeg";
        }
        return result;
    }

    /* Rewrites the file through a temporary copy so that it is recreated with
     * world-readable permissions. The copy takes that mode too, so that a platform
     * that refuses it does so before the original is deleted. */
    private void
    makeFileWorldReadable(File file) {
        try {
            String tempFileName = "temporaryShareFile" + getFileExtension(file);
            // openFileInput and openFileOutput take bare names in the internal files directory, so
            // only the file's name is used here, never its parent path.
            copyFile(file.getName(), tempFileName, Context.MODE_WORLD_READABLE);
            File original = new File(getContext().getFilesDir(), file.getName());
            // The original is deleted only after the first copy has succeeded. An exception at any
            // step is logged and swallowed, and query's own existence check then decides the
            // outcome.
            original.delete();
            copyFile(tempFileName, file.getName(), Context.MODE_WORLD_READABLE);
            File temp = new File(getContext().getFilesDir(), tempFileName);
            temp.delete();
        } catch (Exception e) {
            Log.i("ImageProvider", "Caught exception in makeFileWorldReadable: " + e.getMessage());
        }
    }

    private void
    copyFile(String fileName, String toFileName, int mode) throws IOException {
        // The file is copied in 5 KB chunks, writing only the count each read returned, so the
        // final partial chunk is not padded.
        byte[] readBuffer = new byte[5 * 1024];
        FileInputStream input = getContext().openFileInput(fileName);
        FileOutputStream output = null;
        int bytes;
        try {
            output = getContext().openFileOutput(toFileName, mode);
            while ((bytes = input.read(readBuffer)) != -1) {
                output.write(readBuffer, 0, bytes);
            }
        } finally {
            input.close();
            if (output != null) {
                output.flush();
                output.close();
            }
        }
    }
}
