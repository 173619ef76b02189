/*
 * Walks a new consumer through sign-up with a profile photo, then logs the account in, and checks
 * that a weak password and a taken email are refused. The photo path hands intents from screen to
 * screen: SignupActivity starts CropActivity, a faked gallery pick feeds the crop, the crop result
 * goes back to sign-up, which then starts ImageEditorActivity, whose result returns the same way.
 * returnResult plays the system's part in each hand-back. The backend starts once for the class,
 * shared state is reset before each test, and pending work settles after each.
 */
package com.selribex.common;

import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.click;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.type;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.selribex.common.model.MyFile;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Sign-up with a photo picked through CropActivity, from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignupTest {

    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    /**
     * Each call opens a new sign-up screen from the intro's buttons; the refusal test relies on
     * this to try a second case.
     */
    static SignupActivity openSignup() throws Exception {
        IntroActivity intro = TestSupport.launchToButtons();
        click(intro, "btSignup");
        return open(nextStarted(), SignupActivity.class);
    }

    /** Hands a started activity's result back to the activity that asked for it, as the system does. */
    static void returnResult(Activity from, Intent request, Activity to) {
        ShadowActivity finished = shadowOf(from);
        // Fails if the screen never finished itself, so a button that did not close its screen
        // shows up here and not as a missing result later.
        assertTrue(from.isFinishing());
        // The original request goes with the result so that the receiving activity can match it to
        // the call it made.
        shadowOf(to).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
    }

    /**
     * Name and username are always the same, so only the email and password differ between cases;
     * btSign sends the form.
     */
    static void fill(SignupActivity signup, String email, String password) {
        type(signup, "editName", "Nina Novak");
        type(signup, "editUsername", "nina");
        type(signup, "editEmail", email);
        type(signup, "editPassword", password);
        click(signup, "btSign");
    }

    @After
    public void settle() {
        TestSupport.settle();
    }

    @Test
    public void newConsumerWithAPickedPhotoSignsUpAndLogsIn() throws Exception {
        SignupActivity signup = openSignup();
        // the user has let the app use the camera, so the crop screen's camera asks for nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(signup, "picTapArea");
        Intent cropRequest = nextStarted();
        CropActivity crop = open(cropRequest, CropActivity.class);
        // The crop request carries a MyFile under "output".
        assertTrue(cropRequest.getExtras().get("output") instanceof MyFile);

        // the library picker: the user picks an image, which Android hands back as a content uri
        click(crop, "btGallery");
        Intent picker = nextStarted();
        // The gallery button opens a chooser, not a picker app directly.
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // A 400 by 300 single-colour PNG serves as the picked image's bytes.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Reading the content uri through the crop screen's resolver now yields those PNG bytes.
        shadowOf(crop.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(crop).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        View cropPanel = crop.findViewById(AppUtils.getID("panelCrop", crop));
        // The crop panel shows only once the picked image has loaded, which may not happen at
        // once.
        waitFor(() -> cropPanel.getVisibility() == View.VISIBLE);
        click(crop, "btChoose");
        returnResult(crop, cropRequest, signup);

        // the cropped picture goes through the image editor
        Intent editRequest = nextStarted();
        ImageEditorActivity editor = open(editRequest, ImageEditorActivity.class);
        // txtOk and then doneContainer are tapped in this order before the editor is expected to
        // have finished.
        click(editor, "txtOk");
        click(editor, "doneContainer");
        returnResult(editor, editRequest, signup);

        fill(signup, "nina@example.com", "Nina2024");
        View success = signup.findViewById(AppUtils.getID("panelSuccess", signup));
        // Sign-up is answered by the server, so the test waits for the success panel.
        waitFor(() -> success.getVisibility() == View.VISIBLE);

        click(signup, "btOkSuccess");
        Intent started = AccountsTest.logIn(open(nextStarted(), LoginActivity.class), "nina@example.com", "Nina2024", false);
        assertEquals(MainConsumer.class.getName(), started.getComponent().getClassName());
        assertEquals("nina", AppSettings.currentConsumer.userName);
        // Shows that the photo reached the server, which now serves it from its own address.
        assertTrue(AppSettings.currentConsumer.pic.startsWith("https://api.backend.example/"));
    }

    @Test
    public void takenEmailAndWeakPasswordAreRefused() throws Exception {
        SignupActivity signup = openSignup();
        // The email is new, so the refusal can come only from the seven-letter, lowercase-only
        // password.
        fill(signup, "nina.two@example.com", "abcdefg");
        assertEquals(string(signup, "STR_PASSWORD_INVALID"), alertMessage(signup));

        signup = openSignup();
        // The password is acceptable and ana's email already has an account, so only
        // STR_EMAIL_TAKEN fits.
        fill(signup, "ana@example.com", "Secret123");
        assertEquals(string(signup, "STR_EMAIL_TAKEN"), alertMessage(signup));
    }
}
