/*
 * Drives LoginActivity, EditLoginActivity and BackupManagerActivity under Robolectric to cover
 * several login flows: first-time setup, PIN and password checks, the forgot and change-login
 * paths, and the return home after the logout interval. Each test starts a screen with the same
 * Restore intent, types into its edit fields and clicks OK. It then reads the result from three
 * places: the latest toast, the login rows read back through mDb, and the next activity the shadow
 * recorded. The setup-refusal cases share assertSetupRefused, which also proves that nothing was
 * saved and no screen was opened.
 */
package com.galviro.backupmyphoto;

import static com.galviro.backupmyphoto.TestUtil.click;
import static com.galviro.backupmyphoto.TestUtil.idle;
import static com.galviro.backupmyphoto.TestUtil.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.EncryptHelper;
import com.galviro.backupmyphoto.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Context mContext;
    /**
     * The tests read the activities' saved login through this helper and seed existing users
     * through it before a screen starts.
     */
    private DatabaseHelper mDb;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDb = new DatabaseHelper(mContext);
        TestUtil.mountStorage();
    }

    /**
     * Runs after every test, whether it passed or failed, before the next test builds its screens.
     */
    @After
    public void tearDown() {
        C.stopTimer();
    }

    /** The Restore button's intent, as the home screen sends it. */
    private Intent restoreIntent() {
        // Every login test starts LoginActivity with this action, and the settings test adds one
        // extra on top of it.
        return new Intent(mContext, LoginActivity.class).setAction(C.ACTION_CALL_FROM_PARENT);
    }

    /**
     * Sets the text without key events. It throws ClassCastException if the id names a view that
     * is not an EditText, and NullPointerException if the activity has no such view.
     */
    private static void type(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    /**
     * Pops the next started intent from the shadow's queue, so each call consumes one. It returns
     * null when nothing was started, which is how the tests prove a screen stayed put.
     */
    private static String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Picks the PIN pair of fields when pinOrPassword is the PIN radio id and the password pair
     * for any other id, types key and confirm, presses OK, and checks the toast named by error.
     */
    private void assertSetupRefused(LoginActivity activity, String key, String confirm, int pinOrPassword,
                                    int error) {
        int first = pinOrPassword == R.id.radioButton_MethodPin ? R.id.editText_EnterPin : R.id.editText_EnterPassword;
        int second = pinOrPassword == R.id.radioButton_MethodPin ? R.id.editText_EnterPinConfirm
                : R.id.editText_EnterPasswordConfirm;
        type(activity, first, key);
        type(activity, second, confirm);
        activity.findViewById(R.id.button_Ok).performClick();
        assertEquals(mContext.getString(error), ShadowToast.getTextOfLatestToast());
        // 0 is the type read back when no login is saved, so each refused attempt must leave it
        // unchanged.
        assertEquals(0, mDb.getLoginType());
        assertNull(nextActivity(activity));
    }

    @Test
    public void firstSetupSavesAPinAfterRefusingBadEntries() {
        // setup() runs the create, start, resume and visible steps, so the views exist before any
        // typing.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, restoreIntent()).setup().get();
        int pin = R.id.radioButton_MethodPin;

        // The checks run in this order: empty first, then length, then match. The 5-digit pair
        // matches yet fails on length, and the 6-digit mismatched pair gets past length to fail on
        // match, so 6 digits is an accepted length.
        assertSetupRefused(activity, "", "", pin, R.string.PIN_or_password_cannot_be_empty);
        assertSetupRefused(activity, "12345", "12345", pin, R.string.PIN_length_must_be_in_range);
        assertSetupRefused(activity, "123456", "654321", pin, R.string.PIN_or_password_not_match);

        type(activity, R.id.editText_EnterPin, "123456");
        type(activity, R.id.editText_EnterPinConfirm, "123456");
        activity.findViewById(R.id.button_Ok).performClick();

        assertEquals(C.LOGIN_TYPE_PIN, mDb.getLoginType());
        // The stored key is the MD5 string of the PIN, not the PIN itself.
        assertEquals(EncryptHelper.getMD5String("123456"), mDb.getLoginKey());
        assertEquals(BackupManagerActivity.class.getName(), nextActivity(activity));
        assertFalse(new PreferenceHelper(mContext).isGotoSetup());
        // Saving the first login also creates an app serial.
        assertTrue(mDb.getAppSerial() != null);
    }

    @Test
    public void firstSetupSavesAPasswordOfEightToSixteen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, restoreIntent()).setup().get();
        // Switches the form to the password method; PIN is the default, since the first test types
        // into the PIN fields without clicking a radio.
        activity.findViewById(R.id.radioButton_MethodPassword).performClick();
        int password = R.id.radioButton_MethodPassword;

        // seven77 has 7 characters and seventeen17chars! has 17, one below and one above the
        // accepted range of 8 to 16.
        assertSetupRefused(activity, "seven77", "seven77", password, R.string.Password_length_must_be_in_range);
        assertSetupRefused(activity, "seventeen17chars!", "seventeen17chars!", password,
                R.string.Password_length_must_be_in_range);

        // pässwörd is exactly 8 characters, the lower bound, and includes two non-ASCII letters.
        type(activity, R.id.editText_EnterPassword, "pässwörd");
        type(activity, R.id.editText_EnterPasswordConfirm, "pässwörd");
        activity.findViewById(R.id.button_Ok).performClick();

        assertEquals(C.LOGIN_TYPE_PASSWORD, mDb.getLoginType());
        assertTrue(mDb.isLoginKeyMatch("pässwörd"));
        // A one-letter change must not match the stored key.
        assertFalse(mDb.isLoginKeyMatch("pässwörx"));
    }

    @Test
    public void firstSetupWithoutLoginAsksToConfirm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, restoreIntent()).setup().get();
        activity.findViewById(R.id.radioButton_MethodNone).performClick();
        activity.findViewById(R.id.button_Ok).performClick();
        idle();

        assertEquals(mContext.getString(R.string.Backups_not_secured), shadowOf(latestDialog()).getTitle());
        // Nothing opens until the user confirms the warning.
        assertNull(nextActivity(activity));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(BackupManagerActivity.class.getName(), nextActivity(activity));
        assertEquals(0, mDb.getLoginType());
        // With no login saved, even a PIN-like key does not match.
        assertFalse(mDb.isLoginKeyMatch("123456"));
        assertFalse(new PreferenceHelper(mContext).isGotoSetup());

        // A second launch after choosing no login skips the form and goes straight to the backup
        // manager.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, restoreIntent()).setup().get();
        assertEquals(BackupManagerActivity.class.getName(), nextActivity(again));
    }

    @Test
    public void loginOpensTheBackupManagerOnlyWithTheRightPin() {
        // Seeds an existing PIN user so the screen starts in login mode instead of setup.
        mDb.createUser(C.LOGIN_TYPE_PIN, "123456");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, restoreIntent()).setup().get();

        type(activity, R.id.editText_EnterPin, "123457");
        activity.findViewById(R.id.button_Ok).performClick();
        assertEquals(mContext.getString(R.string.Incorrect_PIN_or_password), ShadowToast.getTextOfLatestToast());
        // A wrong PIN keeps the screen open for another try.
        assertFalse(activity.isFinishing());

        type(activity, R.id.editText_EnterPin, "123456");
        activity.findViewById(R.id.button_Ok).performClick();
        assertEquals(BackupManagerActivity.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgotOpensTheResetKeyPicker() {
        mDb.createUser(C.LOGIN_TYPE_PASSWORD, "password1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, restoreIntent()).setup().get();

        activity.findViewById(R.id.textView_ForgotPinOrPassword).performClick();

        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The picker gets its mode as an int inside the Bundle extra under ARG, not as a top-level
        // extra.
        assertEquals(PickerKeyActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(PickerKeyActivity.TYPE_RESET_KEY,
                picker.getBundleExtra(PickerKeyActivity.ARG).getInt(PickerKeyActivity.ARG_PICKER_KEY_TYPE));
    }

    @Test
    public void changeLoginFromSettingsReplacesOrRemovesIt() {
        mDb.createUser(C.LOGIN_TYPE_PIN, "123456");
        // With this extra, a correct PIN leads to EditLoginActivity instead of the backup manager.
        Intent fromSettings = restoreIntent().putExtra(LoginActivity.EXTRA_CALL_FROM_SETTINGS, true);
        LoginActivity confirm = Robolectric.buildActivity(LoginActivity.class, fromSettings).setup().get();
        type(confirm, R.id.editText_EnterPin, "123456");
        confirm.findViewById(R.id.button_Ok).performClick();
        Intent edit = shadowOf(confirm).getNextStartedActivity();
        assertEquals(EditLoginActivity.class.getName(), edit.getComponent().getClassName());

        // The captured intent builds the editor twice: once to switch to a password, and again to
        // remove the login.
        EditLoginActivity editor = Robolectric.buildActivity(EditLoginActivity.class, edit).setup().get();
        editor.findViewById(R.id.radioButton_MethodPassword).performClick();
        type(editor, R.id.editText_EnterPassword, "newpassword");
        type(editor, R.id.editText_EnterPasswordConfirm, "newpassword");
        editor.findViewById(R.id.button_Ok).performClick();
        assertEquals(C.LOGIN_TYPE_PASSWORD, mDb.getLoginType());
        assertTrue(mDb.isLoginKeyMatch("newpassword"));
        assertTrue(editor.isFinishing());

        // Removing the login needs the confirm dialog's positive button; only after that does the
        // type read 0.
        EditLoginActivity remover = Robolectric.buildActivity(EditLoginActivity.class, edit).setup().get();
        remover.findViewById(R.id.radioButton_MethodNone).performClick();
        remover.findViewById(R.id.button_Ok).performClick();
        idle();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, mDb.getLoginType());
    }

    @Test
    public void securedScreenReturnsHomeAfterTheLogoutInterval() throws Exception {
        PreferenceHelper prefs = new PreferenceHelper(mContext);
        // The interval of 200 is shorter than the 300 ms the test sleeps while the screen is
        // stopped.
        prefs.setLogoutTimeInterval(200);
        Intent intent = new Intent(mContext, BackupManagerActivity.class).setAction(C.ACTION_CALL_FROM_PARENT);
        ActivityController<BackupManagerActivity> screen = Robolectric.buildActivity(BackupManagerActivity.class, intent).setup();

        // Opened directly from home, the screen starts nothing at first.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        screen.pause().stop();
        // Real wall time passes here, so the two sleeps make this test take at least 600 ms.
        Thread.sleep(300);
        screen.restart();
        Intent home = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP makes the existing home screen come forward and removes the activities above
        // it in the task.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // An interval of 0 turns the timeout off, so the same 300 ms stop no longer sends the user
        // home.
        prefs.setLogoutTimeInterval(0);
        // resume comes first because restart leaves the controller started but not resumed, and
        // pause needs a resumed activity.
        screen.resume().pause().stop();
        Thread.sleep(300);
        screen.restart();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
