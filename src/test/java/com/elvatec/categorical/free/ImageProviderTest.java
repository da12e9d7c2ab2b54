/*
 * Robolectric tests drive an image content provider through the application's ContentResolver,
 * covering getType by extension, query rows and openInputStream for one fixed picture name. Each
 * test uses write to place that picture in the files dir, the external cache dir or both. It then
 * reads back through query or read and checks column values and sizes, and that the files-dir copy
 * is left unchanged. The assertions expect the external cache copy to win over the files-dir copy.
 * For other names or absent files, query must return null and opening must throw
 * FileNotFoundException.
 */
package com.elvatec.categorical.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Each job goes through ContentResolver, so the provider is the one that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class ImageProviderTest {
    /**
     * The only picture name the tests expect the provider to serve; other names must be refused.
     */
    private static final String NAME = "categoricalShare-1.png";
    private static final Uri URI = uri(NAME);
    /**
     * The last entry is not a MediaColumns constant, and the query test expects its cell to be
     * null rather than the query failing.
     */
    private static final String[] COLUMNS = {MediaColumns.DATA, MediaColumns.DISPLAY_NAME,
            MediaColumns.MIME_TYPE, MediaColumns.SIZE, MediaColumns.TITLE, "unknown"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static Uri uri(String name) {
        return Uri.parse("content://com.elvatec.categorical.free.imageprovider/" + name);
    }

    /**
     * Always writes under NAME, so calling it for both dirs creates two competing copies of one
     * picture.
     */
    private File write(File dir, String bytes) throws Exception {
        File file = new File(dir, NAME);
        Files.write(file.toPath(), bytes.getBytes());
        return file;
    }

    /**
     * Try-with-resources closes the stream opened through the resolver before the caller asserts.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void getTypeNamesTheMimeTypeByExtension() {
        assertEquals("image/png", resolver.getType(URI));
        assertEquals("image/jpeg", resolver.getType(uri("x.JPG")));
        assertEquals("image/*", resolver.getType(uri("x.gif")));
    }

    @Test
    public void queryDescribesTheExternalCachePictureBeforeTheFilesDirOne() throws Exception {
        write(context.getFilesDir(), "files");
        // "cached!" is 7 bytes against 5 for "files", so a SIZE of 7 shows the row describes the
        // cache copy.
        File cached = write(context.getExternalCacheDir(), "cached!");
        try (Cursor cursor = resolver.query(URI, COLUMNS, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(cached.getAbsolutePath(), cursor.getString(0));
            // Display name and title are fixed values, not derived from NAME.
            assertEquals("categorical.png", cursor.getString(1));
            assertEquals("image/png", cursor.getString(2));
            assertEquals(7, cursor.getLong(3));
            assertEquals("Categorical", cursor.getString(4));
            assertNull(cursor.getString(5));
        }
    }

    @Test
    public void queryFindsAFilesDirPictureAndLeavesItWhole() throws Exception {
        File saved = write(context.getFilesDir(), "files");
        try (Cursor cursor = resolver.query(URI, COLUMNS, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(saved.getAbsolutePath(), cursor.getString(0));
            assertEquals(5, cursor.getLong(3));
        }
        // Rereading the bytes after the query shows the query neither rewrites nor removes the
        // files-dir copy.
        assertArrayEquals("files".getBytes(), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void queryKeepsAFilesDirPictureWhereTheTargetRefusesWorldReadable() throws Exception {
        // Android 7.0 (API 24) and later reject world-readable file modes, yet one row is still
        // expected and the file must stay intact.
        context.getApplicationInfo().targetSdkVersion = 24;
        File saved = write(context.getFilesDir(), "files");
        try (Cursor cursor = resolver.query(URI, COLUMNS, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        assertArrayEquals("files".getBytes(), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void queryWithoutProjectionGivesEveryColumn() throws Exception {
        write(context.getExternalCacheDir(), "cached");
        // With a null projection, columns are found by name rather than position; "cached" is 6
        // bytes.
        try (Cursor cursor = resolver.query(URI, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("image/png", cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.MIME_TYPE)));
            assertEquals(6, cursor.getLong(cursor.getColumnIndexOrThrow(MediaColumns.SIZE)));
        }
    }

    @Test
    public void queryOfOtherNamesAndMissingPicturesIsNull() throws Exception {
        // other.png exists on disk, so a null result shows rejection by name, not by absence.
        Files.write(new File(context.getFilesDir(), "other.png").toPath(), "other".getBytes());
        assertNull(resolver.query(uri("other.png"), COLUMNS, null, null, null));
        // No NAME file was written in this test, so this covers the missing-picture case.
        assertNull(resolver.query(URI, COLUMNS, null, null, null));
    }

    @Test
    public void openFileReadsTheExternalCachePictureBeforeTheFilesDirOne() throws Exception {
        write(context.getFilesDir(), "files");
        // Before any cache copy exists, the files dir serves the read; after the cache write the
        // same URI switches source.
        assertEquals("files", read(URI));
        write(context.getExternalCacheDir(), "cached");
        assertEquals("cached", read(URI));
    }

    @Test
    public void openFileRefusesOtherNamesAndMissingPictures() throws Exception {
        Files.write(new File(context.getFilesDir(), "other.png").toPath(), "other".getBytes());
        // The second URI fits the naming pattern but was never written, covering a missing
        // picture, while other.png is a wrong name that does exist.
        for (Uri uri : new Uri[] {uri("other.png"), uri("categoricalShare-2.png")}) {
            try {
                resolver.openInputStream(uri);
                // Reached only if a stream was returned; the expected exception falls into the
                // empty catch and the loop continues.
                fail(uri + " opened");
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
