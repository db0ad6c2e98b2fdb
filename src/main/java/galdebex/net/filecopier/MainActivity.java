/*
 * Lets the user pick documents through the system picker, keeps them in a shared list, and copies,
 * moves or deletes them in the background through the storage access framework. Picker results
 * come back in onActivityResult, which fills sFiles from a single URI or from ClipData and rebinds
 * the list view. Copy and move first ask for a destination tree and then start FileActionsTask
 * with mode 0 or 1, while delete asks for confirmation and starts mode 2. The task works on an
 * array copy of sFiles, reports progress and errors as snackbars, and clears the list only when
 * every file succeeded. An interstitial ad is loaded at start and shown before the file picker
 * when it is ready.
 */
package galdebex.net.filecopier;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * onActivityResult tells picker results apart only by these request codes, so each must stay
     * distinct; 42 adds picked files, 44 leads to a copy and 45 to a move into the chosen tree.
     */
    private static final int READ_REQUEST_CODE = 42;
    private static final int WRITE_REQUEST_CODE = 43;
    private static final int READ_TREE_REQUEST_CODE = 44;
    private static final int READ_TREE_REQUEST_CODE_MOVE = 45;
    private static final String ACTION_USB_PERMISSION = "galdebex.net.filecopier.USB_PERMISSION";
    /**
     * Files picked so far, in selection order; new picks are appended without removing duplicates,
     * and the list view adapters and the background task all read this same list.
     */
    private ArrayList<FileObj> sFiles = new ArrayList<>();

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ListView lstFiles = findViewById(R.id.lst_Files);
        // Multiple choice lets ClearList act on several checked rows at once.
        lstFiles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Loading starts here so that an ad may be ready by the time SelectFiles is tapped.
        requestNewInterstitial();

        Log.d("", "onCreate Finished");

        Intent intent = getIntent();

        // Launched by attaching a USB device: go straight to file selection.
        if (intent.getAction() != null && intent.getAction().indexOf( UsbManager.ACTION_USB_DEVICE_ATTACHED)!= -1)
        {
            ShowOpenDocumentIntent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // A result is handled only when the picker returned RESULT_OK; a cancelled pick leaves
        // sFiles unchanged.
        if (requestCode == READ_REQUEST_CODE && resultCode == RESULT_OK)
        {
            if (resultData != null)
            {
                Uri uri = resultData.getData();
                ClipData cp = resultData.getClipData();
                Cursor cursor;

                // A single pick arrives through getData, while a multi-pick made with
                // EXTRA_ALLOW_MULTIPLE can arrive only in ClipData, so the URI is checked first
                // and the clip is the fallback.
                if (uri != null)
                {
                    cursor = getContentResolver().query(uri, null, null, null, null,null);
                    // Only the first row is read; a URI whose query returns no cursor or no rows
                    // is skipped and not added.
                    if (cursor != null && cursor.moveToFirst())
                    {
                        String dispName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                        String mimeType = getContentResolver().getType(uri);
                        sFiles.add(new FileObj(uri,dispName,mimeType));
                    }
                    if (cursor != null)
                    {
                        // The cursor is closed whether or not a row was found.
                        cursor.close();
                    }
                }
                else if (cp != null)
                {
                    for (int i = 0; i < cp.getItemCount(); i++)
                    {
                        ClipData.Item item = cp.getItemAt(i);
                        uri = item.getUri();
                        cursor = getContentResolver().query(uri, null, null, null, null,null);
                        if (cursor != null && cursor.moveToFirst())
                        {
                            String dispName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                            String mimeType = getContentResolver().getType(uri);
                            sFiles.add(new FileObj(uri,dispName,mimeType));
                        }
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }
                }

                // A new adapter is bound over the same sFiles list, so rows from earlier picks
                // stay and the new ones appear after them.
                FileObjAdapter objAdp = new FileObjAdapter(this,sFiles);

               ListView lst = findViewById(R.id.lst_Files);
               lst.setAdapter(objAdp);
               lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                   @Override
                   public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                   }
               });
            }
        }
        else if(requestCode == READ_TREE_REQUEST_CODE && resultCode == RESULT_OK)
        {
            if(resultData != null)
            {
                Uri uri = resultData.getData();
                if(uri != null)
                {
                    // fromTreeUri wraps the chosen folder so the task can create files inside it.
                    DocumentFile selectedDestination = DocumentFile.fromTreeUri(this,uri);
                    // The task receives an array copy, so later changes to sFiles don't change the
                    // batch already running.
                    FileObj [] objs = new FileObj[sFiles.size()];
                    sFiles.toArray(objs);
                    // Mode 0 copies each file into the destination.
                    FileActionsTask task = new FileActionsTask(0,selectedDestination);
                    task.execute(objs);
                }
            }
        }
        else if(requestCode == READ_TREE_REQUEST_CODE_MOVE && resultCode == RESULT_OK)
        {
            if(resultData != null)
            {
                Uri uri = resultData.getData();
                if(uri != null)
                {
                    DocumentFile selectedDestination = DocumentFile.fromTreeUri(this,uri);
                    FileObj [] objs = new FileObj[sFiles.size()];
                    sFiles.toArray(objs);
                    // Mode 1 copies each file and then deletes its source.
                    FileActionsTask task = new FileActionsTask(1,selectedDestination);
                    task.execute(objs);
                }
            }
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    public void ShowCreateDocumentIntent()
    {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        startActivityForResult(intent,WRITE_REQUEST_CODE);
    }

    /**
     * The activityCode passed in decides whether the returned tree leads to a copy or a move.
     */
    public void ShowOpenPathIntent(int activityCode)
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent,activityCode);
    }

    public void ShowOpenDocumentIntent()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type may be picked and multiple selection is allowed, which is why
        // onActivityResult also handles ClipData.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        startActivityForResult(intent,READ_REQUEST_CODE);
    }

    public void SelectFiles(View v)
    {
        // If no ad is ready the picker opens at once; otherwise the ad is shown and the listener
        // below opens the picker when the ad is closed.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            ShowOpenDocumentIntent();
        }
        // Open the file picker once the ad has been dismissed.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                ShowOpenDocumentIntent();
            }
        });

    }

    public void CopyFiles(View v)
    {
        ListView lstFiles = findViewById(R.id.lst_Files);

        // getChildCount counts the list view's current child rows; with none, a message is shown
        // instead of the folder picker.
        if(lstFiles.getChildCount()==0)
        {
            Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content), "No files selected", Snackbar.LENGTH_SHORT);
            mySnackbar.show();
        }
        else
        {
            ShowOpenPathIntent(READ_TREE_REQUEST_CODE);
        }
    }

    /**
     * Runs a copy, move or delete over an array of files off the main thread, posting progress as
     * snackbars and clearing the selection when all files succeed.
     */
    private class FileActionsTask extends AsyncTask<FileObj,Integer,Integer>
    {
        /**
         * 0 copies, 1 copies then deletes the source, 2 only deletes; target is used only by modes
         * 0 and 1.
         */
        private int mode;
        private DocumentFile target;
        /**
         * Cleared once any file fails, so a batch counts as done only when every file completed.
         */
        private boolean success = true;

        public FileActionsTask(int iMode,DocumentFile fTarget)
        {
            mode = iMode;
            target = fTarget;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Integer doInBackground(FileObj[] files)
        {
            int fileCount = files.length;

            Log.d("FileCopier", "Task executing..");

            for(int i=0;i<fileCount;i++)
            {
                // Progress is the share of files handled before this one: with 4 files it
                // publishes 0, 25, 50 and 75.
                publishProgress((int)(((float)i/fileCount)*100f));

                try
                {
                    if(mode >=0 && mode < 2) //Move or copy.
                    {
                        // The whole source is read into memory before the target file is created,
                        // so a read failure leaves no new file in the destination.
                        InputStream in = getContentResolver().openInputStream(files[i].getUri());
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int read;
                        while((read = in.read(buffer)) != -1)
                        {
                            bytes.write(buffer,0,read);
                        }
                        // The new file takes the source's MIME type and display name.
                        DocumentFile targetFile = target.createFile(files[i].getMimeType(), files[i].getDisplayName());
                        OutputStream out = getContentResolver().openOutputStream(targetFile.getUri());
                        bytes.writeTo(out);
                        in.close();
                        out.close();

                        // The source is deleted only after its bytes were written and both streams
                        // closed, so any exception earlier in the copy skips the delete and keeps
                        // the original.
                        if(mode == 1) //Move
                        {
                            DocumentsContract.deleteDocument(getContentResolver(), files[i].getUri());
                        }
                    }
                    else if (mode == 2)
                    {
                        DocumentsContract.deleteDocument(getContentResolver(), files[i].getUri());
                    }

                } catch(OutOfMemoryError ex)
                {
                    // A failure marks the whole batch unsuccessful and shows a message, but the
                    // loop carries on with the next file.
                    success = false;
                    showMessage("Not enough free space");
                }
                catch (Exception ex)
                {
                    success = false;
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of throwing.
                    showMessage(String.valueOf(ex.getMessage()));
                }
            }

            // The input length is returned whatever failed; success, not this value, decides what
            // onPostExecute does.
            return  fileCount;
        }

        /**
         * Shows the message on the UI thread, after the progress already published for the file,
         * which would otherwise replace it.
         */
        private void showMessage(final String message)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content),message,Snackbar.LENGTH_SHORT);
                    mySnackbar.show();
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Runs on the UI thread, and each new progress snackbar takes the place of the one
            // before it.
            Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content),"Progress: " + progress[0] + "%",Snackbar.LENGTH_SHORT);
            mySnackbar.show();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // After any failure nothing is shown here and both the list view and sFiles keep their
            // contents.
            if(success)
            {
                ListView lstFiles = findViewById(R.id.lst_Files);
                // The count reported is the number of rows in the list view when the task
                // finishes.
                String tmp = lstFiles.getCount() + "";

                if(mode == 0)
                {
                    tmp += " items copied";
                }
                else if(mode==1)
                {
                    tmp += " items moved";
                }
                else if(mode==2)
                {
                    tmp += " items deleted";
                }

                Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content),tmp,Snackbar.LENGTH_SHORT);
                mySnackbar.show();

                ((FileObjAdapter)lstFiles.getAdapter()).clear();
                // sFiles is cleared as well, so the next pick starts from an empty selection.
                sFiles.clear();
            }
        }
    }

    public void ClearAll(View v)
    {
        // Empties the selection and binds a fresh adapter so the view shows no rows.
        sFiles.clear();
        ListView lstFiles = findViewById(R.id.lst_Files);
        FileObjAdapter obj = new FileObjAdapter(this,sFiles);
        lstFiles.setAdapter(obj);
    }

    public void ClearList(View v)
    {
        ListView lstFiles = findViewById(R.id.lst_Files);
        // Checked positions are used as indices into sFiles, because the adapter is bound to that
        // list.
        SparseBooleanArray checked = lstFiles.getCheckedItemPositions();

        if(checked != null && lstFiles.getAdapter() != null)
        {
            // Walk backwards so removals don't shift the remaining indices.
            for(int i = lstFiles.getAdapter().getCount();i >= 0; i--)
            {
                if (checked.get(i))
                {
                    sFiles.remove(i);
                }
            }

            // Binding a new adapter refreshes the view after the removals.
            FileObjAdapter obj = new FileObjAdapter(this, sFiles);
            lstFiles.setAdapter(obj);
        }

    }

    public void MoveFiles(View v)
    {
        // This checks sFiles itself rather than the rows on screen.
        if(sFiles.size() == 0)
        {
            Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content), "No files selected", Snackbar.LENGTH_SHORT);
            mySnackbar.show();
        }
        else
        {
            ShowOpenPathIntent(READ_TREE_REQUEST_CODE_MOVE);
        }
    }

    public void DeleteFiles(View v)
    {
        if(sFiles.size() == 0)
        {
            Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content), "No files selected", Snackbar.LENGTH_SHORT);
            mySnackbar.show();
        }
        else
        {
            // Deletion needs confirmation: only Yes starts the task, and No just closes the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ListView lstFiles = findViewById(R.id.lst_Files);

                    if (lstFiles.getChildCount() == 0) {
                        Snackbar mySnackbar = Snackbar.make(findViewById(android.R.id.content), "No files selected", Snackbar.LENGTH_SHORT);
                        mySnackbar.show();
                    } else {
                        FileObj[] objs = new FileObj[sFiles.size()];
                        sFiles.toArray(objs);
                        // Mode 2 only deletes, so no destination is needed and null is passed.
                        FileActionsTask task = new FileActionsTask(2, null);
                        task.execute(objs);
                    }
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
