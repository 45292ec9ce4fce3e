/*
 * Drives the Box screens of the app end to end under Robolectric against a local account kept in a
 * temporary folder: a folder tree on disk beside a JSON file holding the password, item ids,
 * shares and comments. Each test launches the app and signs in through the Box sign-in activity.
 * It then acts on the list as a user would, through taps, long presses, dialog items and menu ids,
 * and checks the screen, toasts, started intents and the files or JSON the actions changed. The
 * helpers all act on the activity field, so a test must set it first.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.box.androidlib.LocalAccount;
import com.box.androidlib.activities.BoxAuthentication;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.host.ContactsProvider;
import com.evlalor.cashew.item.auth.AuthCache;
import com.evlalor.cashew.item.auth.AuthCallback;
import com.evlalor.cashew.item.box.BoxProvider;
import com.evlalor.cashew.tool.ContactsAutoComplete;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Box: sign-in, browsing, files, offline copies, actions, sharing, comments and settings (sample app 3). */
public class BoxTest extends BackendTest {

    /**
     * A fresh root for each test, so folders and the account JSON changed by one test never reach
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The account's folder: write() paths are relative to it, and the rename, delete and
     * new-folder asserts look here.
     */
    private File home;
    /**
     * Set by each test through launch(), directly or through signedIn(); every view helper reads
     * it.
     */
    private Activity activity;

    /** alice's Box account: Docs/plan.txt, Photos (shared), notes.txt with Bob's comment and her reply. */
    @Before
    public void makeAccount() throws Exception {
        // Removes the cached Box sign-in data and clears the /box/ cache directory, so an earlier
        // test's sign-in or downloads cannot carry over.
        CacheStorage.initialize(RuntimeEnvironment.getApplication());
        CacheStorage.removeFromCache(CacheStorage.getServiceAuthDataPath("box.net"));
        CacheStorage.clearDirectory("/box/");
        // Points the local Box backend at the temporary folder, where the account folder and its
        // JSON file are made below.
        LocalAccount.root = tmp.getRoot();
        home = tmp.newFolder("alice");
        new File(home, "Docs").mkdir();
        new File(home, "Photos").mkdir();
        write("Docs/plan.txt", "plan");
        write("notes.txt", "some notes");
        // Written with single quotes for readability and made valid JSON by swapping them for
        // double quotes. The ids tie paths to the numbers later checks rely on: notes.txt is 4, so
        // its comments carry fileId 4 and its shares appear under the key "4". Photos is 3, so it
        // starts out publicly shared. Comment 11 has parentId 10, making it a reply, and its
        // userId equals the account id 100.
        Files.write(new File(tmp.getRoot(), "alice.json").toPath(), ("{'password':'secret','email':'alice@example.com',"
                + "'id':100,'name':'Alice','ids':{'Docs':1,'Docs/plan.txt':2,'Photos':3,'notes.txt':4},'nextId':20,"
                + "'publicShares':{'3':{'publicName':'photos'}},'comments':["
                + "{'id':10,'fileId':4,'parentId':-1,'message':'Looks good','userId':7,'userName':'Bob','created':1300000000},"
                + "{'id':11,'fileId':4,'parentId':10,'message':'Thanks','userId':100,'userName':'Alice','created':1300000100}]}")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** The app keeps its state in statics: its screen closes as a user's would before the next test starts it again. */
    @After
    public void closeApp() {
        AppRunner.current.pause().stop().destroy();
    }

    @Test
    public void signInWithTheLoginButtonOpensTheBoxPages() {
        // With no saved accounts the Box page shows the login prompt, and signIn returns only once
        // the root listing is on screen.
        activity = launch("3");
        assertTrue(screen(activity), screen(activity).contains("Log in to your Box account"));
        signIn("alice@example.com", "secret");
        assertTrue(screen(activity), screen(activity).contains("Docs"));
    }

    @Test
    public void savedAccountSignsInWithOneTapAndRejectedTokenFails() throws Exception {
        // A real token for the account and a made-up one for a second entry, both stored under the
        // Box service so the page lists them as saved accounts.
        String token = LocalAccount.signIn("alice", "secret");
        new AuthCache("box.net").addApp("alice", "2", new JSONObject().put("authToken", token));
        new AuthCache("box.net").addApp("gone", "5", new JSONObject().put("authToken", "revoked"));
        activity = launch("3");
        assertTrue(screen(activity), screen(activity).contains("alice\ngone"));

        // The rejected entry is tried first, and the later tap on the good entry checks that a
        // failed login leaves the list usable.
        clickText(activity.getWindow().getDecorView(), "gone");
        // Waits up to five seconds for the toast; String.valueOf turns the null returned before
        // any toast into text that simply fails the comparison.
        assertTrue(AppRunner.waitFor(() -> "Login failed.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
        assertFalse(screen(activity).contains("Docs"));

        clickText(activity.getWindow().getDecorView(), "alice");
        assertTrue(waitFor("notes.txt"));
    }

    @Test
    public void browseShowsFoldersFirstThenFilesAndOpensAFolder() {
        signedIn();
        // (?s) lets .* span lines; the pattern fixes the order: both folders first with their file
        // counts, then the file with its size, 0 kb for its ten bytes.
        String screen = screen(activity);
        assertTrue(screen, screen.matches("(?s).*Docs\nUpdated on .* \\| 1 files\nPhotos\nUpdated on .* \\| 0 files\n"
                + "notes.txt\nUpdated on .* \\| 0 kb\n2\n.*"));
        assertEquals(R.drawable.folder, drawableOf(row("Docs"), R.id.picture));
        assertEquals(R.drawable.folder_shared, drawableOf(row("Photos"), R.id.picture));
        // No offline copy exists yet, so the state icon is hidden.
        assertEquals(View.GONE, row("notes.txt").findViewById(R.id.state_picture).getVisibility());

        tap("Docs");
        assertTrue(waitFor("plan.txt"));
        // After the tap only the Docs contents are listed, so the root's file is gone.
        assertFalse(screen(activity).contains("notes.txt"));
    }

    @Test
    public void openingAFileDownloadsItThenViewsIt() throws Exception {
        signedIn();
        // Mounted storage, a .txt to text/plain mapping and a registered viewer that accepts
        // text/plain prepare the device for the download and the view intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // Forgets the starts made during launch and sign-in, so the next started activity is the
        // one the tap causes.
        shadowOf(activity).clearNextStartedActivities();
        tap("notes.txt");
        // The failure message is the dialog text, which shows any error dialog that appeared in
        // place of the viewer.
        assertTrue(dialogText(), AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The intent points at the downloaded local file, whose content must match the account's
        // copy.
        assertEquals("some notes", read(new File(view.getData().getPath())));

        // Open with wraps an intent for the same local file in a chooser, in place of starting the
        // viewer directly.
        longPress("notes.txt");
        choose("Open with");
        assertTrue(AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(view.getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    @Test
    public void cancelledDownloadLeavesNoOfflineCopy() {
        signedIn();
        longPress("notes.txt");
        // pick, unlike choose, returns without a pause, so the loop below can catch the progress
        // dialog while the download is held.
        pick("Keep offline");
        // The Box calls wait for the account lock: holding it while the dialog is cancelled stops
        // the download before it writes.
        boolean cancelled = false;
        // Polls for up to ten seconds; a dialog that never shows leaves cancelled false and fails
        // the assert below.
        long end = System.currentTimeMillis() + 10000;
        while (!cancelled && System.currentTimeMillis() < end) {
            synchronized (LocalAccount.class) {
                // Runs pending main-thread work so a started progress dialog is shown and
                // AppRunner.dialog() can return it.
                shadowOf(Looper.getMainLooper()).idle();
                if (AppRunner.dialog() instanceof ProgressDialog) {
                    AppRunner.dialog().cancel();
                    // Idles again so the cancel's listeners run while the lock still holds the
                    // download back.
                    shadowOf(Looper.getMainLooper()).idle();
                    cancelled = true;
                }
            }
            try {
                // Sleeps outside the lock, so work waiting on it can go on between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(dialogText(), cancelled);
        // The cancelled download ends with the failure message in a dialog.
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("The download failed."), 5000));
        // After menu item 98 comes a fixed half-second wait: waitFor on a condition that is never
        // true just runs out its time.
        menu(98);
        AppRunner.waitFor(() -> false, 500);
        // A hidden state icon and Keep offline still on offer show that no partial copy was
        // recorded.
        assertEquals(View.GONE, row("notes.txt").findViewById(R.id.state_picture).getVisibility());
        longPress("notes.txt");
        assertTrue(dialogText(), dialogText().contains("Keep offline"));
    }

    @Test
    public void offlineCopyIsKeptUpdatedAndRemoved() throws Exception {
        signedIn();
        longPress("notes.txt");
        choose("Keep offline");
        // Also waits for the row to exist, because row() returns null while no visible row shows
        // the text.
        assertTrue(AppRunner.waitFor(() -> row("notes.txt") != null
                && row("notes.txt").findViewById(R.id.state_picture).getVisibility() == View.VISIBLE, 5000));
        assertEquals(R.drawable.file_offline, drawableOf(row("notes.txt"), R.id.state_picture));
        assertEquals("notes.txt is available offline", String.valueOf(ShadowToast.getTextOfLatestToast()));

        // Changes the account's copy behind the app's back, so the offline copy becomes stale.
        write("notes.txt", "newer notes");
        menu(98);
        // After menu item 98 the state icon turns to the updateable one, and Update brings it back
        // to the offline one.
        assertTrue(AppRunner.waitFor(() -> drawableOf(row("notes.txt"), R.id.state_picture) == R.drawable.file_updateable, 5000));
        longPress("notes.txt");
        choose("Update");
        assertTrue(AppRunner.waitFor(() -> drawableOf(row("notes.txt"), R.id.state_picture) == R.drawable.file_offline, 5000));

        longPress("notes.txt");
        choose("Remove offline copy");
        assertTrue(AppRunner.waitFor(() -> row("notes.txt").findViewById(R.id.state_picture).getVisibility() == View.GONE, 5000));
        assertEquals("notes.txt is no longer available offline", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void renameShareUnshareAndDelete() throws Exception {
        signedIn();
        longPress("Docs");
        choose("Rename");
        // Renaming the folder renames its directory on disk, carrying plan.txt along.
        enter("Papers");
        assertTrue(waitFor("Papers"));
        assertTrue(new File(home, "Papers/plan.txt").isFile());

        longPress("notes.txt");
        choose("Share");
        ((EditText) AppRunner.dialog().findViewById(R.id.email)).setText("bob@example.com");
        ((EditText) AppRunner.dialog().findViewById(R.id.message)).setText("Have a look");
        // Ticking is_public makes this a public share, which is stored under publicShares.
        AppRunner.dialog().findViewById(R.id.is_public).performClick();
        ok();
        // Polls the stored JSON until a share keyed by the file's id appears, then checks that it
        // kept the email.
        assertTrue(AppRunner.waitFor(() -> side().contains("\"4\""), 5000));
        assertTrue(side(), new JSONObject(side()).getJSONObject("publicShares").getJSONObject("4").toString().contains("bob@example.com"));

        longPress("notes.txt");
        choose("Unshare");
        // Waits until the stored entry for the file is gone, then confirms this on the parsed
        // JSON.
        assertTrue(AppRunner.waitFor(() -> !side().contains("\"4\": {"), 5000));
        assertFalse(new JSONObject(side()).getJSONObject("publicShares").has("4"));

        longPress("Photos");
        choose("Delete");
        assertTrue(AppRunner.waitFor(() -> !screen(activity).contains("Photos"), 5000));
        // Deleting the folder removes its directory from disk.
        assertFalse(new File(home, "Photos").exists());
    }

    @Test
    public void privateShareTakesTheContactPickedAndTheOneCompleted() throws Exception {
        // Registers the test contacts provider under the platform contacts authority, so the app's
        // contact lookups reach it.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.addContact("Bob", "bob@example.com");
        contacts.addContact("Carol", "carol@example.com");
        signedIn();
        longPress("notes.txt");
        choose("Share");
        Dialog share = AppRunner.dialog();
        // email_add asks for a contact through an ACTION_PICK started for a result.
        share.findViewById(R.id.email_add).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Row 1 of the contacts Uri is expected to be the first contact added above.
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1"));
        // Hands back the chosen contact as the pick's result; the field takes it as Name <email>
        // followed by a separator for the next entry.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        EditText email = (EditText) share.findViewById(R.id.email);
        assertTrue(email.getText().toString(), AppRunner.waitFor(() -> email.getText().toString().equals("Bob <bob@example.com>, "), 5000));

        // Typing a prefix narrows the suggestions to a single entry.
        email.append("car");
        ContactsAutoComplete complete = (ContactsAutoComplete) email;
        assertTrue(AppRunner.waitFor(() -> complete.getAdapter().getCount() == 1, 5000));
        complete.showDropDown();
        // The popup is the platform AutoCompleteTextView's private mPopup field, read by
        // reflection so its first row can be clicked.
        assertTrue(((ListPopupWindow) ReflectionHelpers.getField(complete, "mPopup")).performItemClick(0));
        // Choosing a suggestion replaces the typed prefix and keeps the earlier entry.
        assertEquals("Bob <bob@example.com>, Carol <carol@example.com>, ", email.getText().toString());
        ok();
        assertTrue(AppRunner.waitFor(() -> side().contains("privateShares"), 5000));
        // Both addresses are stored for the file in the order they were entered.
        assertEquals("[\"bob@example.com\",\"carol@example.com\"]", new JSONObject(side()).getJSONObject("privateShares").getJSONObject("4").getJSONArray("emails").toString());
    }

    @Test
    public void menuCreatesAFolderAndLogsOut() {
        signedIn();
        // Menu item 0 asks for a folder name; the folder then appears both in the list and on
        // disk.
        menu(0);
        enter("Reports");
        assertTrue(waitFor("Reports"));
        assertTrue(new File(home, "Reports").isDirectory());

        // Menu item 1 logs out, which brings back the login prompt with a toast.
        menu(1);
        assertTrue(waitFor("Log in to your Box account"));
        assertEquals("You are logged out.", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedActionsShowTheirErrors() {
        signedIn();
        longPress("Docs");
        choose("Rename");
        // Renaming to the name of a folder that already exists is refused.
        enter("Photos");
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("Rename failed."), 5000));
        // Dismisses the error dialog, so the next dialog looked up is the action list and not the
        // error.
        ok();

        // The fixture does not share this file, so Unshare fails.
        longPress("notes.txt");
        choose("Unshare");
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("Unshare failed."), 5000));
        ok();

        longPress("notes.txt");
        choose("Share");
        // Pressing OK with no email entered makes the share fail.
        ok();
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("Share failed."), 5000));
        ok();

        menu(0);
        // A folder name that is already taken is refused.
        enter("Docs");
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("The folder could not be created."), 5000));
    }

    @Test
    public void commentsListRepliesIndentedAddAndDeleteOwn() {
        signedIn();
        // The comments button on the file's row opens its comments in the same ListView, which
        // row() then searches.
        row("notes.txt").findViewById(R.id.comments).performClick();
        assertTrue(waitFor("Looks good"));
        assertTrue(screen(activity), screen(activity).matches("(?s).*Bob\nLooks good\n.*Alice\nThanks\n.*"));
        // The top-level comment sits flush, and the reply to it is indented by left padding.
        assertEquals(0, row("Looks good").findViewById(R.id.layout_comment).getPaddingLeft());
        assertTrue(row("Thanks").findViewById(R.id.layout_comment).getPaddingLeft() > 0);

        ((EditText) activity.findViewById(R.id.message)).setText("Nice work");
        // Posting adds the typed message to the list as a new comment.
        activity.findViewById(R.id.button).performClick();
        assertTrue(waitFor("Nice work"));

        // Long-pressing another user's comment offers no Delete: either no dialog opens or the
        // dialog has no such entry.
        longPress("Looks good");
        assertFalse(AppRunner.dialog() != null && dialogText().contains("Delete"));
        longPress("Nice work");
        choose("Delete");
        assertTrue(AppRunner.waitFor(() -> !screen(activity).contains("Nice work"), 5000));
        // The deleted comment is also gone from the stored account.
        assertFalse(side().contains("Nice work"));
    }

    @Test
    public void settingsConnectAndDisconnectBox() {
        activity = launch("3");
        // Menu item 100 is followed by a lookup of the settings view, in which the Box entry shows
        // Connect while signed out.
        menu(100);
        View settings = activity.findViewById(R.id.settings);
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(settings).contains("Box\nConnect"), 5000));
        clickText(settings, "Connect");
        // The started list also holds the app's own earlier starts.
        Intent auth = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!auth.getComponent().getClassName().equals(BoxAuthentication.class.getName())) {
            auth = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        // Plays the Box sign-in screen the app started and hands its result back.
        finishSignIn(auth, "alice", "secret");
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(settings).contains("Box\nDisconnect\nalice@example.com"), 5000));

        // Disconnecting turns the entry back to Connect.
        clickText(settings, "Disconnect");
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(settings).contains("Box\nConnect"), 5000));
    }

    /** A Connect answered after its provider was released (the screen closed, another opened) fails. */
    @Test
    public void connectAnsweredAfterTheProviderWasReleasedFails() throws Exception {
        activity = launch("3");
        // A one-slot array, so the anonymous callback can set the flag that the lambda below
        // reads.
        boolean[] failed = {false};
        // Starts an account fetch on the current provider with a valid token; its callback is
        // awaited below.
        BoxProvider.peekInstance().fetchAccountInfo(activity, LocalAccount.signIn("alice", "secret"), new AuthCallback() {
            public void onSuccess() {
            }

            public void onFailure() {
                failed[0] = true;
            }
        });
        // What CashewActivity.onDestroy and the next start do, before the answer comes
        BoxProvider.release();
        BoxProvider next = BoxProvider.getInstance(activity, new AuthCallback() {
            public void onSuccess() {
            }

            public void onFailure() {
            }
        });
        assertTrue(AppRunner.waitFor(() -> failed[0], 5000));
        // The new provider must not take up the login from the late answer.
        assertFalse(next.isLoggedIn());
    }

    // --- helpers ---

    private void signedIn() {
        // Uses the login name, which the local backend accepts here just as the first test's email
        // address.
        activity = launch("3");
        signIn("alice", "secret");
    }

    private void signIn(String login, String password) {
        // box_offline_login starts the Box sign-in activity for a result, which finishSignIn plays
        // through.
        activity.findViewById(R.id.box_offline_login).performClick();
        finishSignIn(shadowOf(activity).getNextStartedActivityForResult().intent, login, password);
        // Returns only once the root listing, which holds notes.txt, is shown.
        assertTrue(screen(activity), waitFor("notes.txt"));
    }

    /** Fills the Box sign-in screen the intent opens and hands its result back. */
    private void finishSignIn(Intent auth, String login, String password) {
        // Builds the sign-in activity from the app's own intent, and setup() runs it to resumed.
        Activity signIn = Robolectric.buildActivity(BoxAuthentication.class, auth).setup().get();
        ((EditText) signIn.findViewById(android.R.id.text1)).setText(login);
        ((EditText) signIn.findViewById(android.R.id.text2)).setText(password);
        signIn.findViewById(android.R.id.button1).performClick();
        // Accepted credentials finish the sign-in activity; if it has not finished there is no
        // result to return.
        assertTrue(signIn.isFinishing());
        // Delivers the result as the answer to the intent the app started, so it matches the app's
        // request.
        shadowOf(activity).receiveResult(auth, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    private boolean waitFor(String text) {
        // Polls the screen text for up to five seconds; false means the text never showed.
        return AppRunner.waitFor(() -> screen(activity).contains(text), 5000);
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The list row showing the text, or null. */
    private View row(String text) {
        ListView list = list();
        // Only rows attached to the ListView are checked, so a row scrolled out of view is not
        // found; with no list on screen the result is null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // The view texts are joined line by line, so the added newline makes the text end a
            // line and not match as the start of a longer line.
            if (AppRunner.texts(list.getChildAt(i)).contains(text + "\n")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void tap(String text) {
        View row = row(text);
        // Turns the child index into an adapter position by adding the first visible position,
        // then waits briefly for the app to react.
        list().performItemClick(row, list().indexOfChild(row) + list().getFirstVisiblePosition(), 0);
        AppRunner.waitFor(() -> false, 100);
    }

    private void longPress(String text) {
        View row = row(text);
        int position = list().indexOfChild(row) + list().getFirstVisiblePosition();
        // Calls the long-click listener directly, with the same adapter position a real long press
        // would give.
        list().getOnItemLongClickListener().onItemLongClick(list(), row, position, 0);
        AppRunner.waitFor(() -> false, 100);
    }

    /** Picks an entry of the list dialog on top and lets the app answer. */
    private void choose(String label) {
        pick(label);
        AppRunner.waitFor(() -> false, 100);
    }

    private void pick(String label) {
        // Fails the test if no dialog is shown; the cast expects an AlertDialog with a list of
        // items.
        AlertDialog dialog = (AlertDialog) AppRunner.dialog();
        assertNotNull(dialog);
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                // Clicks the first item whose label matches exactly.
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(label + " not in " + dialogText());
    }

    /** Types into the text dialog on top and presses OK. */
    private void enter(String text) {
        Dialog dialog = AppRunner.dialog();
        // The first EditText found depth-first in the dialog's view tree takes the text.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        ok();
    }

    private void ok() {
        ((AlertDialog) AppRunner.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> false, 100);
    }

    private void menu(int id) {
        // Clicks the options menu item with this id, as if the user chose it from the menu.
        shadowOf(activity).clickMenuItem(id);
        AppRunner.waitFor(() -> false, 100);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches children in order, depth-first; null means the tree holds no EditText.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the deepest view under root that shows exactly this text (or its nearest clickable parent). */
    private static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        // Climbs to the nearest clickable ancestor but stops at a list row, so the row gets an
        // item click and the list's listener fires in place of a plain view click.
        while (!view.isClickable() && !(view.getParent() instanceof ListView) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        AppRunner.waitFor(() -> false, 100);
    }

    private static View findText(View view, String text) {
        // Hidden or gone views are skipped along with all their children, so only text a user
        // could see is matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A match must equal the whole text.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int drawableOf(View row, int id) {
        ImageView image = (ImageView) row.findViewById(id);
        // Returns the resource id the image's drawable was made from, or 0 for an empty image, for
        // comparison with R.drawable ids.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void write(String path, String text) throws Exception {
        // Replaces the account's copy of a file under home; the parent folder must already exist.
        Files.write(new File(home, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure, such as a missing file, yields an empty string.
            return "";
        }
    }

    private String side() {
        // Reads the account JSON under the same lock the Box calls take, so it sees only finished
        // writes.
        synchronized (LocalAccount.class) {
            return read(new File(tmp.getRoot(), "alice.json"));
        }
    }
}
