/*
 * Robolectric tests that drive MainActivity as a user would: they press its buttons, answer the
 * document and folder pickers it starts with content uris, and check the list rows, snackbars,
 * confirm dialog and files on disk. Each test builds a fresh activity over its own temporary
 * folder, which StorageProvider serves, so a document uri's id is a path inside that folder.
 * Clicks and picker answers idle the main looper so that posted work, such as the ad's close
 * callback, runs before the next step. File actions finish on another thread, so the tests wait
 * for them by polling for the snackbar text.
 */
package galdebex.net.filecopier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.StorageProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() {
        // root is static, so it must point at this test's folder before the activity or any uri
        // touches the provider.
        StorageProvider.root = storage.getRoot();
        Robolectric.setupContentProvider(StorageProvider.class, StorageProvider.AUTHORITY);
        // The provider is registered first, so anything the activity resolves while it is created,
        // started and resumed finds the authority.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Uri document(String name) throws Exception {
        // Each file holds "bytes of " plus its name, which the copy checks read back; writing the
        // same name again overwrites it.
        Files.writeString(storage.getRoot().toPath().resolve(name), "bytes of " + name);
        // The document id is the bare name, which the provider resolves to root/name.
        return DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, name);
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        // Idling lets posted tasks run, such as the ad's onAdClosed, which may be what starts the
        // picker.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private IntentForResult started(String action) {
        // This consumes the started intent; if nothing was started it is null and reading its
        // intent fails the test.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        return started;
    }

    /** Answers a picker as the system does. */
    private void answer(IntentForResult picker, Intent data) {
        // Robolectric matches the intent to the request code the activity used and delivers
        // RESULT_OK to onActivityResult.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Presses the select button and picks the uris: one in getData, several in ClipData. */
    private void pick(Uri... uris) {
        click(R.id.btn_SelectFiles);
        Intent data = new Intent();
        // For example, pick(a) puts a in getData, while pick(a, b) builds a ClipData holding a and
        // then b.
        if (uris.length == 1) {
            data.setData(uris[0]);
        } else {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            data.setClipData(clip);
        }
        // The click must have started the open-document picker, since started checks the action.
        answer(started(Intent.ACTION_OPEN_DOCUMENT), data);
    }

    private ListView list() {
        return activity.findViewById(R.id.lst_Files);
    }

    private String row(int position) {
        // A fresh row built with a null convertView reads FileObjAdapter's text, whatever the
        // ListView has laid out.
        return ((TextView) list().getAdapter().getView(position, null, list())).getText().toString();
    }

    /** Whether a snackbar on screen shows the text. */
    private boolean snackbarShows(String text) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 is the layout set by setContentView, so only the later children are searched for
        // a snackbar's text view.
        for (int i = 1; i < content.getChildCount(); i++) {
            TextView view = content.getChildAt(i).findViewById(R.id.snackbar_text);
            if (text.equals(view.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** FileActionsTask runs on a background thread: idles the main looper until it shows text. */
    private void waitForSnackbar(String text) throws Exception {
        // Up to 1000 rounds of 10 ms, about ten seconds: sleeping lets the worker thread progress,
        // and idling runs what it posts back to the main looper.
        for (int i = 0; i < 1000 && !snackbarShows(text); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The text is the failure message, so a timeout names the snackbar that never appeared.
        assertTrue(text, snackbarShows(text));
    }

    private File file(String name) {
        return new File(storage.getRoot(), name);
    }

    @Test
    public void startsFromLauncherWithListAndSixButtonsAndAd() {
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list().getChoiceMode());
        // The ad is loaded before any click, so the first select press goes through the ad.
        assertTrue(activity.mInterstitialAd.isLoaded());
        for (int id : new int[]{R.id.btn_SelectFiles, R.id.btn_CopyFiles, R.id.btn_MoveFiles,
                R.id.btn_DeleteFiles, R.id.btn_ClearList, R.id.btn_ClearAll}) {
            // With an empty list, each button must have a click listener and its handler must not
            // throw.
            click(id);
        }
    }

    @Test
    public void usbDeviceAttachedOpensPicker() {
        // Built with the USB intent, the activity starts the picker on its own, with no click.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();
        Intent picker = started(Intent.ACTION_OPEN_DOCUMENT).intent;
        assertEquals("*/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    @Test
    public void selectOpensPickerWhenAdClosesThenDirectly() {
        assertTrue(activity.findViewById(R.id.btn_SelectFiles).performClick());
        // The ad is shown first, so the picker waits for the close callback that idle runs next.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(getMainLooper()).idle();
        started(Intent.ACTION_OPEN_DOCUMENT);

        // After the ad has closed once, the next click starts the picker at once, with no idling
        // in between.
        assertTrue(activity.findViewById(R.id.btn_SelectFiles).performClick());
        started(Intent.ACTION_OPEN_DOCUMENT);
    }

    @Test
    public void pickedFilesAreAppendedByDisplayName() throws Exception {
        pick(document("a.txt"));
        // A second pick appends rather than replaces, giving three rows in pick order.
        pick(document("b.txt"), document("c.txt"));
        assertEquals(3, list().getCount());
        assertEquals("a.txt", row(0));
        assertEquals("b.txt", row(1));
        assertEquals("c.txt", row(2));
    }

    @Test
    public void clearListRemovesCheckedRowsAndClearAllEmptiesList() throws Exception {
        pick(document("a.txt"), document("b.txt"), document("c.txt"));
        // Only the middle row is checked, so ClearList must drop b.txt and keep a.txt before
        // c.txt.
        list().setItemChecked(1, true);
        click(R.id.btn_ClearList);
        assertEquals(2, list().getCount());
        assertEquals("a.txt", row(0));
        assertEquals("c.txt", row(1));

        click(R.id.btn_ClearAll);
        assertEquals(0, list().getCount());
    }

    /** Answers the folder picker with a new folder. */
    private void chooseFolder(String name) {
        // mkdir returns false if the folder already exists, so each test chooses a new folder.
        assertTrue(file(name).mkdir());
        // The tree's id is the folder name, so created documents get ids like dest/a.txt.
        Uri tree = DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, name);
        answer(started(Intent.ACTION_OPEN_DOCUMENT_TREE), new Intent().setData(tree));
    }

    /** With an empty list, no picker; else copies or moves a.txt and b.txt into dest. */
    private void transfer(int button, String done) throws Exception {
        click(button);
        assertTrue(snackbarShows("No files selected"));
        // An empty list stops the action before the folder picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Uri a = document("a.txt");
        // a.txt's stream comes in two chunks, and available() counts only the first.
        shadowOf(activity.getContentResolver()).registerInputStream(a, new SequenceInputStream(
                new ByteArrayInputStream("bytes of ".getBytes()), new ByteArrayInputStream("a.txt".getBytes())));
        pick(a, document("b.txt"));
        click(button);
        // The action button opens the folder picker, which is answered here.
        chooseFolder("dest");
        waitForSnackbar(done);
        assertEquals("bytes of a.txt", Files.readString(file("dest/a.txt").toPath()));
        assertEquals("bytes of b.txt", Files.readString(file("dest/b.txt").toPath()));
        // A finished transfer empties the list.
        assertEquals(0, list().getCount());
    }

    @Test
    public void copyWritesFilesIntoChosenFolder() throws Exception {
        transfer(R.id.btn_CopyFiles, "2 items copied");
        // Copying leaves the sources in place.
        assertTrue(file("a.txt").exists() && file("b.txt").exists());
    }

    @Test
    public void moveWritesFilesAndDeletesSources() throws Exception {
        transfer(R.id.btn_MoveFiles, "2 items moved");
        assertFalse(file("a.txt").exists() || file("b.txt").exists());
    }

    @Test
    public void deleteAsksThenDeletesOnYesOnly() throws Exception {
        click(R.id.btn_DeleteFiles);
        assertTrue(snackbarShows("No files selected"));
        // With no files, no confirm dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        pick(document("a.txt"), document("b.txt"));
        click(R.id.btn_DeleteFiles);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Answering No must leave both the files and the list untouched.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(file("a.txt").exists() && file("b.txt").exists());
        assertEquals(2, list().getCount());

        click(R.id.btn_DeleteFiles);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSnackbar("2 items deleted");
        assertFalse(file("a.txt").exists() || file("b.txt").exists());
    }

    @Test
    public void fileGoneFromStorageShowsExceptionMessageAndListStays() throws Exception {
        pick(document("a.txt"));
        // The file is removed after picking, so opening it for the copy fails.
        assertTrue(file("a.txt").delete());
        click(R.id.btn_CopyFiles);
        chooseFolder("dest");
        // The snackbar shows the exception's message, which names the missing file's path.
        waitForSnackbar(file("a.txt").getPath() + " (No such file or directory)");
        // A failed copy keeps the list.
        assertEquals(1, list().getCount());
    }
}
