// Stand-in for the device's document storage, the provider behind the pickers' content uris: it
// serves the files of one real folder, root, and a document id is a file's path inside it. It
// answers only what MainActivity asks through ContentResolver and DocumentsContract.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class StorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static File root;

    private File file(Uri uri)
    {
        return new File(root,DocumentsContract.getDocumentId(uri));
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder)
    {
        // The projection is ignored and only the display-name column is returned, where the real
        // provider fills the requested document columns.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
        cursor.addRow(new Object[]{file(uri).getName()});
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        // Gives null for a name with no known extension, where the real provider falls back to a
        // generic type.
        return URLConnection.guessContentTypeFromName(file(uri).getName());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * DocumentsContract.createDocument and deleteDocument arrive here, the document's uri under
     * "uri"; a created document's uri goes back under "uri".
     */
    @Override
    public Bundle call(String method,String arg,Bundle extras)
    {
        Uri uri = extras.getParcelable("uri");
        Bundle out = new Bundle();

        if(method.equals("android:createDocument"))
        {
            String id = DocumentsContract.getDocumentId(uri) + "/" + extras.getString("_display_name");
            try
            {
                // The MIME type is ignored, and an existing file of the same name is reused, where
                // the real provider picks a unique name.
                new File(root,id).createNewFile();
            }
            catch (IOException ex)
            {
                throw new IllegalStateException(ex);
            }
            out.putParcelable("uri",DocumentsContract.buildDocumentUriUsingTree(uri,id));
        }
        else if(method.equals("android:deleteDocument") && !file(uri).delete())
        {
            throw new IllegalStateException("Failed to delete " + uri);
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri,ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri,String selection,String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
