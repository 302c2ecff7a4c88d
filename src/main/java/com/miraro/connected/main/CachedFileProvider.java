/*
 * Serves files from the app's cache directory to other apps, read-only. writeCacheFile stores
 * bytes under a name in the cache directory, and openFile later returns a descriptor for a URI
 * whose last path segment is that name. The matcher built in onCreate accepts single-segment paths
 * under one authority. Any other URI, or a path that resolves outside the cache directory, raises
 * FileNotFoundException. The other provider operations return zero or null.
 */
package com.miraro.connected.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CachedFileProvider extends ContentProvider
{
    private UriMatcher 	uriMatcher;

    /**
     * Creates or truncates the named file in the cache directory and writes all bytes; the stream
     * is closed in finally even when the write throws, and the IOException then reaches the
     * caller.
     */
    public static void writeCacheFile(Context context, String filename, byte[] bytes) throws IOException
        {
        File cacheFile = new File(context.getCacheDir() + File.separator + filename);
        cacheFile.createNewFile();

        FileOutputStream fos = new FileOutputStream(cacheFile);
        try
            {
            fos.write(bytes);
            fos.flush();
            }
        finally
            {
            fos.close();
            }
        }

    @Override
    public boolean onCreate()
        {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The * pattern matches exactly one path segment, so a path such as photo.jpg gets code 1
        // while a path with two segments gets NO_MATCH.
        uriMatcher.addURI("com.miraro.gmailattach.provider", "*", 1);
        return true;
        }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException 
        {
        ParcelFileDescriptor parcel = null;
        Log.v("CachedFileProvider", "Called with uri: '" + uri + "'." + uri.getLastPathSegment());

        switch (uriMatcher.match(uri)) 
            {
            case 1: // Request a file that was cached
                String path = (this.getContext().getCacheDir() + File.separator) + uri.getLastPathSegment();
                File file = new File(path);
                // Refuse paths that resolve outside the cache directory
                try
                    {
                    // The trailing separator stops a sibling directory, whose name only begins
                    // with the cache directory's name, from passing the prefix check; any segment
                    // whose canonical path leaves the cache directory, such as one resolving to
                    // its parent, is rejected.
                    String cacheDir = this.getContext().getCacheDir().getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(cacheDir))
                        {
                        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                        }
                    }
                catch (IOException e)
                    {
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                    }
                // Opened read-only whatever mode the caller asked for.
                parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                break;
            default:
                Log.v("CachedFileProvider", "Unsupported uri: '" + uri + "'.");
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
            }
        return parcel;
        }

    //
    // Stubs that we don't need but must provide
    //

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) 
        {
        return 0;
        }

    @Override
    public String getType(@NonNull Uri uri) 
        {
        return null;
        }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) 
        {
        return null;
        }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) 
        {
        return null;
        }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) 
        {
        return 0;
        }
}
