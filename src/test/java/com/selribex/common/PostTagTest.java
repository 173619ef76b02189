/*
 * Drives the consumer app's tag-posting flow end to end under Robolectric against a locally
 * started backend, then checks both the screen state and what the server stores and serves. Each
 * test begins with openTagTab, which grants permissions, sets a GPS fix, presets the first-run
 * flag and logs in, leaving the activity in main and the tag screen in tag. The helpers after it
 * find fragments, views and list cells by resource name and answer the activities the app
 * launches. A second account's HTTP calls then read posts, brands and hashtags back to confirm
 * they reached the server.
 */
package com.selribex.common;

import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.core.MyAlert;
import com.selribex.common.model.MyLocation;
import com.selribex.common.views.BrandsFragment;
import com.selribex.common.views.CreateStatementFragment;
import com.selribex.common.views.HashtagsFragment;
import com.selribex.common.views.common.ConsumerDetailFragment;
import com.selribex.common.views.common.MapPinPlacerFragment;
import com.selribex.common.views.consumer.ConsumerHomeFragment;
import com.selribex.common.views.consumer.ConsumerTagFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Posting a tag from the tag tab (picture, brand, #tags, tag line, place), from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTagTest {

    /**
     * Runs once before any test in the class, so the app's requests and the server helper's calls
     * have a running backend to reach.
     */
    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    /** The tests add posts, brands, #tags and tag lines, or restart the server. */
    @After
    public void freshData() {
        TestSupport.settle();
        backend.Backend.restart();
    }

    /**
     * main is set by openTagTab and used by every helper that needs an activity or fragment
     * manager; tag is reassigned when a test leaves the tag tab and opens it again.
     */
    private MainConsumer main;
    private ConsumerTagFragment tag;

    /** Ana, whose device knows it is in Lisbon and lets the app use its camera, logs in from the start and opens the tag tab. */
    private void openTagTab() throws Exception {
        // Both permissions are granted before login, so the app finds them already held when it
        // reads the location or offers the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Location lisbon = new Location(LocationManager.GPS_PROVIDER);
        lisbon.setLatitude(38.71);
        lisbon.setLongitude(-9.14);
        lisbon.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands this fix back as the last known GPS location, which is
        // where the post's latitude of 38.71, checked in the first test, comes from.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, lisbon);
        // Presets the first-experience flag keyed with 1001, the same account id whose posts are
        // read back later under consumer/1001.
        RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .edit().putBoolean("consumerDone1001", true).commit();
        main = open(AccountsTest.logIn(AccountsTest.openLogin(), "ana@example.com", "Secret123", false), MainConsumer.class);
        TestSupport.click(main, "btMenuTag");
        tag = shown(ConsumerTagFragment.class);
    }

    /**
     * Returns the first fragment of the type that is currently added, or null; the isAdded check
     * skips fragments already removed, so after a close or back the old screen is not returned.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        return null;
    }

    /**
     * Views are found by resource name through AppUtils.getID, so tests refer to views by the
     * strings used in the layouts.
     */
    private static View view(Fragment f, String id) {
        return f.getView().findViewById(AppUtils.getID(id, f.getActivity()));
    }

    private static String text(Fragment f, String id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /**
     * Idling the main looper after the click lets work posted by the click, such as fragment
     * transactions, finish before the next assertion.
     */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the list shows a cell whose view `id` reads `text`, and returns the first such cell. */
    static View cell(Fragment f, String id, String text) {
        // Any list in these screens is looked up under the one id recyclerView, so this helper
        // serves brands, #tags, tag lines, the home feed and the profile alike.
        RecyclerView list = (RecyclerView) view(f, "recyclerView");
        // A one-element array lets the lambda below store the match it finds.
        View[] found = new View[1];
        waitFor(() -> {
            // Cleared on each pass so a row matched in an earlier pass is not kept once its text
            // has changed.
            found[0] = null;
            // Measuring and laying out at a fixed 1080x1800 makes the RecyclerView bind children
            // for the rows that fit that height; rows below it are not searched.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1800);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(AppUtils.getID(id, list.getContext()));
                // The found[0] == null check keeps the first matching row when several read the
                // same text.
                if (found[0] == null && t != null && text.equals(t.getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Answers the library picker the app started: the user picks a w x h image, handed back as a content uri. */
    private static void pick(Activity from, Intent picker, int w, int h) {
        // The app must have launched a chooser; the picked image is delivered as that chooser's
        // result.
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // A solid-color w x h bitmap encoded as PNG; with 400x300 the picture is wider than tall,
        // so a taller preview later shows a rotation was applied.
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime makes each picked uri distinct, so content registered for an earlier pick is
        // not returned for this one.
        Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        // The supplier builds a new stream each time the uri is opened, so the app can read the
        // picture more than once.
        shadowOf(from.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The image editor the app opens next: accepts the picture, turning it a quarter right if asked. */
    private void edit(boolean rotate) {
        // nextStarted yields the intent the app launched after the pick; it is run as a real
        // ImageEditorActivity, and its result is passed back to main.
        Intent request = nextStarted();
        ImageEditorActivity editor = open(request, ImageEditorActivity.class);
        TestSupport.click(editor, "txtOk");
        // One right turn makes the 400x300 picture 300x400, which is what the portrait checks in
        // the tests rely on.
        if (rotate) TestSupport.click(editor, "btRotateRight");
        TestSupport.click(editor, "doneContainer");
        SignupTest.returnResult(editor, request, main);
    }

    /** Picks a 400x300 library picture for the tag and turns it upright in the editor. */
    private void pickTagPicture() {
        tap(view(tag, "btGallery"));
        pick(main, nextStarted(), 400, 300);
        edit(true);
    }

    /** The hashtag screen's done button (the rows have choose buttons of the same id). */
    static View done(HashtagsFragment hashtags) {
        // Calling findViewById on the whole screen would return whichever txtChoose comes first in
        // the tree, so the search starts from the toolTags bar.
        return view(hashtags, "toolTags").findViewById(AppUtils.getID("txtChoose", hashtags.getActivity()));
    }

    /** A GET to the server as bruno, from another device; returns the reply's data. */
    private static JsonObject server(String path) throws Exception {
        // Each call logs in again and then sends the GET with the token header, so reads go
        // through a different account than the app's own session.
        OkHttpClient http = new OkHttpClient();
        String url = "https://api.backend.example/v2/";
        String auth = "{\"email\":\"bruno@example.com\",\"password\":\"5c2c38dbadd2cb9121a5aa4e21a9e994\"}";
        String token;
        try (Response r = http.newCall(new Request.Builder().url(url + "user/auth").post(RequestBody.create(MediaType.parse("application/json"), auth)).build()).execute()) {
            // Takes data.auth_token from the login reply for the token header below.
            token = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("data").get("auth_token").getAsString();
        }
        try (Response r = http.newCall(new Request.Builder().url(url + path).header("token", token).build()).execute()) {
            // Only the data object is returned, so callers read fields such as entries, brands or
            // hashtags straight from it.
            return JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** The picture at a URL the server gave: {width, height}. */
    private static int[] served(String url) throws Exception {
        // The image is downloaded and decoded with ImageIO to measure its real pixel size,
        // independent of the width the server reports.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            java.awt.image.BufferedImage img = ImageIO.read(r.body().byteStream());
            return new int[]{img.getWidth(), img.getHeight()};
        }
    }

    /** Taps the first button (OK) of the alert showing and returns its message. */
    private String answerAlert() {
        // The message is read before any button is tapped, while the alert is still showing.
        String message = alertMessage(main);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a MyAlert whose dialog is currently showing is answered, and the first child of
            // btContainer is taken as its OK button.
            if (f instanceof MyAlert && ((MyAlert) f).getDialog() != null && ((MyAlert) f).getDialog().isShowing()) {
                ViewGroup buttons = ((MyAlert) f).getDialog().findViewById(AppUtils.getID("btContainer", main));
                tap(buttons.getChildAt(0));
            }
        }
        return message;
    }

    @Test
    public void aLibraryPictureTurnedUprightIsPostedWithBrandTagsLineAndPlace() throws Exception {
        openTagTab();
        // the host has no camera: it never opens, so the shutter does nothing
        tap(view(tag, "btTakePic"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // After the pick and rotation, the edit box must be visible and the preview taller than
        // wide.
        pickTagPicture();
        assertEquals(View.VISIBLE, view(tag, "boxEdit").getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(tag, "picPreview")).getDrawable()).getBitmap();
        assertTrue(shown.getHeight() > shown.getWidth());

        tap(view(tag, "toolBrand"));
        tap(cell(shown(BrandsFragment.class), "name", "Nike"));
        assertEquals("Nike", text(tag, "txtBrand"));

        tap(view(tag, "toolHash"));
        HashtagsFragment hashtags = shown(HashtagsFragment.class);
        tap(cell(hashtags, "name", "$summer"));
        tap(done(hashtags));
        assertEquals("$summer", text(tag, "txtHash"));
        // With brand and #tag chosen the post button is still hidden; the test then adds a tag
        // line and turns location on before waiting for it to appear.
        assertEquals(View.GONE, view(tag, "btPost").getVisibility());

        tap(view(tag, "toolComment"));
        tap(cell(shown(com.selribex.common.views.CommentsFragment.class), "name", "Must have"));
        assertEquals("Must have", text(tag, "txtComment"));
        ((android.widget.CompoundButton) view(tag, "checkLocation")).setChecked(true);
        waitFor(() -> view(tag, "btPost").getVisibility() == View.VISIBLE);

        tap(view(tag, "btPost"));
        // The success alert's text must match the app's STR_POST_SUCCESS string.
        assertEquals(string(main, "STR_POST_SUCCESS"), answerAlert());

        // the server keeps the post, with its upright picture, which it serves
        JsonObject post = server("consumer/1001/posts?page=1&rows=18").getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("Nike", post.get("brand_name").getAsString());
        assertEquals("Must have", post.get("description").getAsString());
        assertEquals("$summer", post.getAsJsonArray("hashtags").get(0).getAsJsonObject().get("hashtag").getAsString());
        // The stored latitude must match the 38.71 fix set in openTagTab, within 0.001.
        assertEquals(38.71, post.get("lat").getAsDouble(), 0.001);
        int[] size = served(post.get("image_name").getAsString());
        // The served file's width equals the stored image_width, and a height above its width
        // shows the server kept the rotated picture.
        assertEquals(post.get("image_width").getAsInt(), size[0]);
        assertTrue(size[1] > size[0]);

        // it leads the author's home feed, and the profile counts it
        Fragment home = shown(ConsumerHomeFragment.class);
        View[] first = new View[1];
        // The cell lookup sits inside the wait, so it is retried until the author's feed row shows
        // the new brand; first keeps that row for the next two checks.
        waitFor(() -> "Nike".equals(((TextView) (first[0] = cell(home, "userName", "ana")).findViewById(AppUtils.getID("line1Bottom", main))).getText().toString()));
        assertEquals("Must have", ((TextView) first[0].findViewById(AppUtils.getID("line2Bottom", main))).getText().toString());
        // The location icon is selected because the post was sent with a place.
        assertTrue(first[0].findViewById(AppUtils.getID("iconGps", main)).isSelected());
        TestSupport.click(main, "btMenuProfile");
        // The profile count must read 2: the account's one existing post, which the refused-post
        // test counts as 1 entry, plus the new one.
        cell(shown(ConsumerDetailFragment.class), "txtSchnaps", "2");
    }

    @Test
    public void brandsAreSearchedAndANewCroppedBrandCanBePicked() throws Exception {
        openTagTab();
        pickTagPicture();
        tap(view(tag, "toolBrand"));
        BrandsFragment brands = shown(BrandsFragment.class);
        View shop = cell(brands, "name", "Cafe Aurora");
        // Brand rows show an address under the name.
        assertEquals("Lisbon - Praca do Comercio 1", ((TextView) shop.findViewById(AppUtils.getID("address", main))).getText().toString());
        ((TextView) view(brands, "searchBox")).setText("adi");
        // Typing the search text narrows the list to exactly one item before that item is checked.
        waitFor(() -> ((RecyclerView) view(brands, "recyclerView")).getAdapter().getItemCount() == 1);
        cell(brands, "name", "Adidas");

        // a new brand: its library picture is cropped square, then accepted in the editor
        tap(view(brands, "btCreateBrand"));
        Fragment create = shown(com.selribex.common.views.CreateBrandFragment.class);
        tap(view(create, "btGallery"));
        // The new brand's picture goes through CropActivity first, whose result is passed back to
        // main, and then through the editor without rotation.
        pick(main, nextStarted(), 400, 300);
        Intent cropRequest = nextStarted();
        CropActivity crop = open(cropRequest, CropActivity.class);
        ImageView cropView = crop.findViewById(AppUtils.getID("cropView", crop));
        waitFor(() -> cropView.getDrawable() != null);
        TestSupport.click(crop, "btChoose");
        SignupTest.returnResult(crop, cropRequest, main);
        edit(false);
        assertEquals(View.GONE, view(create, "btSubmit").getVisibility()); // no name yet
        ((TextView) view(create, "editBrand")).setText("Zeta");
        waitFor(() -> view(create, "btSubmit").getVisibility() == View.VISIBLE);
        tap(view(create, "btSubmit"));
        // The create screen closing marks that the submit finished, so the new brand can then be
        // looked for in the list.
        waitFor(() -> !create.isAdded());

        tap(cell(brands, "name", "Zeta"));
        assertEquals("Zeta", text(tag, "txtBrand"));
        JsonObject zeta = server("brand?page=1&rows=20&query=zeta").getAsJsonArray("brands").get(0).getAsJsonObject();
        int[] size = served(zeta.get("image_name").getAsString());
        // The served brand image is square, showing the crop was applied.
        assertEquals(size[0], size[1]);
    }

    @Test
    public void aNewTagKeepsItsPrefixAndIsChosenWhileBadOnesCannotBeAdded() throws Exception {
        openTagTab();
        pickTagPicture();
        tap(view(tag, "toolHash"));
        HashtagsFragment hashtags = shown(HashtagsFragment.class);
        cell(hashtags, "name", "$coffee");
        TextView edit = (TextView) view(hashtags, "editTag");
        // the code's pattern takes word characters after the "$" only: the add button stays hidden
        edit.setText("tea-time");
        // The field puts a "$" in front of typed text.
        assertEquals("$tea-time", edit.getText().toString());
        assertEquals(View.GONE, view(hashtags, "btAdd").getVisibility());

        edit.setText("matcha");
        assertEquals("$matcha", edit.getText().toString());
        tap(view(hashtags, "btAdd"));
        cell(hashtags, "name", "$matcha");
        // After adding, the new tag is shown in the chosen list as well as among the rows.
        assertEquals("$matcha", text(hashtags, "txtTags"));
        tap(done(hashtags));
        assertEquals("$matcha", text(tag, "txtHash"));
        // The server search by the tag's name returns it, confirming it was stored with its
        // prefix.
        assertEquals("$matcha", server("hashtags?page=1&rows=20&query=matcha").getAsJsonArray("hashtags").get(0).getAsJsonObject().get("hashtag").getAsString());

        // the server forgets ana's session: the next tag is refused with the generic error
        tap(view(tag, "toolHash"));
        HashtagsFragment again = shown(HashtagsFragment.class);
        cell(again, "name", "$matcha");
        backend.Backend.restart();
        ((TextView) view(again, "editTag")).setText("chai");
        tap(view(again, "btAdd"));
        assertEquals(string(main, "STR_NET_ERROR"), answerAlert());
    }

    @Test
    public void aNewTagLineIsSentAndCanThenBeChosen() throws Exception {
        openTagTab();
        TestSupport.click(main, "btMenuHome");
        tap(view(shown(ConsumerHomeFragment.class), "btAddTagLine"));
        CreateStatementFragment create = shown(CreateStatementFragment.class);
        // The send button is disabled while the text field is empty.
        assertFalse(view(create, "btOkSuccess").isEnabled());
        ((TextView) view(create, "editText")).setText("Worth every cent");
        tap(view(create, "btOkSuccess"));
        assertEquals(string(main, "STR_STATEMENT_SUBMIT_OK"), answerAlert());
        // After a successful send the field is cleared and the button disabled again.
        assertEquals("", text(create, "editText"));
        assertFalse(view(create, "btOkSuccess").isEnabled());

        // Back leaves the create screen; tag is fetched again since the tag screen is reopened
        // from the menu.
        main.onBackPressed();
        TestSupport.click(main, "btMenuTag");
        tag = shown(ConsumerTagFragment.class);
        pickTagPicture();
        tap(view(tag, "toolComment"));
        tap(cell(shown(com.selribex.common.views.CommentsFragment.class), "name", "Worth every cent"));
        assertEquals("Worth every cent", text(tag, "txtComment"));
    }

    @Test
    public void aPostRefusedByTheServerLeavesTheTagAsItWas() throws Exception {
        openTagTab();
        pickTagPicture();
        tap(view(tag, "toolBrand"));
        tap(cell(shown(BrandsFragment.class), "name", "Urban Sneakers"));
        tap(view(tag, "toolComment"));
        tap(cell(shown(com.selribex.common.views.CommentsFragment.class), "name", "Love it!"));
        waitFor(() -> view(tag, "btPost").getVisibility() == View.VISIBLE);

        // Restarting the backend drops the app's session, so the post is refused.
        backend.Backend.restart();
        tap(view(tag, "btPost"));
        assertEquals(string(main, "STR_NET_ERROR"), answerAlert());
        assertEquals("Urban Sneakers", text(tag, "txtBrand"));
        // The account still has a single post, so the refused tag added nothing on the server.
        assertEquals(1, server("consumer/1001/posts?page=1&rows=18").getAsJsonArray("entries").size());
    }

    /** The host's geocoder knows no places: this test's device knows one address. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            ArrayList<Address> found = new ArrayList<>();
            if (name.equals("Rua de Santa Catarina, Porto")) {
                Address a = new Address(Locale.UK);
                a.setLatitude(41.1496);
                a.setLongitude(-8.6069);
                found.add(a);
            }
            return found;
        }
    }

    /** Types the address OneAddressGeocoder knows and waits for the pin, which moves once the lookup off the main thread ends. */
    static void typePortoAddress(MapPinPlacerFragment placer) throws Exception {
        TextView address = (TextView) view(placer, "searchBox");
        address.setText("Rua de Santa Catarina, Porto");
        // Sending IME_ACTION_DONE starts the search as if the keyboard's done key were pressed.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The pin is read from the fragment's private marker field by reflection.
        java.lang.reflect.Field marker = MapPinPlacerFragment.class.getDeclaredField("marker");
        marker.setAccessible(true);
        Marker pin = (Marker) marker.get(placer);
        // Waits until the pin's latitude is within 0.0001 of the geocoded 41.1496.
        waitFor(() -> Math.abs(pin.getPosition().latitude - 41.1496) < 0.0001);
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void theMapPinMovesToATypedAddressAndItsPlaceIsHandedBack() throws Exception {
        openTagTab();
        List<MyLocation> chosen = new ArrayList<>();
        // The callback records every place handed back; the placer starts at the same coordinates
        // as the GPS fix.
        main.openFragment(MapPinPlacerFragment.newInstance(main, (ok, place) -> chosen.add(place), 38.71f, -9.14f, "Lisbon", null), "MapPin");
        shadowOf(Looper.getMainLooper()).idle();
        MapPinPlacerFragment placer = shown(MapPinPlacerFragment.class);

        typePortoAddress(placer);
        tap(view(placer, "btSubmit"));

        // Submitting hands back exactly one place with the geocoded coordinates and removes the
        // placer.
        assertEquals(1, chosen.size());
        assertEquals(41.1496, chosen.get(0).lat, 0.0001);
        assertEquals(-8.6069, chosen.get(0).lon, 0.0001);
        assertFalse(placer.isAdded());
    }
}
