/*
 * Plain value holder: the constructor stores the three values as given, with no null checks, and
 * nothing reassigns the private fields, so each getter always returns what was passed in.
 */
package galdebex.net.filecopier;

import android.net.Uri;

/**
 * A picked file: its content uri, the display name that names its copy and the MIME type that
 * the copy is created with.
 */
public class FileObj {

    private Uri uri;
    private String displayName;
    private String mimeType;

    public FileObj(Uri fUri,String sDisplayName,String sMimeType)
    {
        uri = fUri;
        displayName = sDisplayName;
        mimeType = sMimeType;
    }

    public Uri getUri()
    {
        return uri;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getMimeType()
    {
        return mimeType;
    }
}
