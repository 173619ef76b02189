package com.selribex.common;

import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.core.MyAlert;
import com.selribex.common.views.common.ConsumerDetailFragment;
import com.selribex.common.views.common.PostsFragment;
import com.selribex.common.views.consumer.ConsumerHomeFragment;
import com.selribex.common.views.consumer.ConsumerSearchFragment;
import com.selribex.common.views.consumer.LocalPromotionsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The search tab (lists, map, marker info panel) and the local promotions, from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppSettings.myLocation = null;
    }

    /** The tests follow, smile and share, or stop the server. */
    @After
    public void freshData() {
        TestSupport.settle();
        backend.Backend.restart();
    }

    private MainConsumer main;

    /** ana logs in from the start, her first run done; with a place, the device allows and knows her location. */
    static MainConsumer logInAna(double lat, double lon) throws Exception {
        if (lat != 0) allowLocation(lat, lon);
        return logInAnaRebuildable().get();
    }

    /** ana logs in from the start, her first run done, on a main screen the test can rebuild as a rotation does. */
    static ActivityController<MainConsumer> logInAnaRebuildable() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .edit().putBoolean("consumerDone1001", true).commit();
        return TestSupport.openRebuildable(AccountsTest.logIn(AccountsTest.openLogin(), "ana@example.com", "Secret123", false), MainConsumer.class);
    }

    /** The device allows the app its location and knows it. */
    static void allowLocation(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The comment row under a post's cell that shows that user. */
    static View commentBy(View post, String user) {
        ViewGroup rows = (ViewGroup) view(post, "rowComments");
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (user.equals(text(rows.getChildAt(i), "userName"))) return rows.getChildAt(i);
        }
        throw new AssertionError("no comment by " + user);
    }

    static <T extends Fragment> T shown(MainConsumer main, Class<T> type) {
        T found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) found = type.cast(f);
        }
        return found;
    }

    static View view(View root, String id) {
        return root.findViewById(AppUtils.getID(id, root.getContext()));
    }

    static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    static void tap(View root, String id) {
        view(root, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out until one of its cells shows the text in the view with the given id, and returns the first such cell. */
    static View cell(View root, String listId, String viewId, String shows) {
        RecyclerView list = (RecyclerView) view(root, listId);
        View[] found = new View[1];
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                View v = view(list.getChildAt(i), viewId);
                if (v instanceof TextView && shows.equals(((TextView) v).getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the first button of the alert that is showing (Yes) and returns its message. */
    static String answerYes(MainConsumer main) {
        String message = TestSupport.alertMessage(main);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyAlert && ((MyAlert) f).getDialog() != null && ((MyAlert) f).getDialog().isShowing()) {
                ((ViewGroup) ((MyAlert) f).getDialog().findViewById(AppUtils.getID("btContainer", main))).getChildAt(0).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** A pull on a list: SwipeRefreshLayout shows its spinner and calls the screen's refresh listener. */
    static void pull(View root, String swipeId) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(root, swipeId);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** What the server answers ana now, asked from a second device of hers. */
    static JsonObject server(String path) {
        try {
            OkHttpClient http = new OkHttpClient();
            String url = "https://api.backend.example/v2/";
            String auth = "{\"email\":\"ana@example.com\",\"password\":\"5c90b96a75d4f9d5a1cfaa6f532afdc8\"}";
            String token;
            try (Response r = http.newCall(new Request.Builder().url(url + "user/auth")
                    .post(RequestBody.create(MediaType.parse("application/json"), auth)).build()).execute()) {
                token = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("data").get("auth_token").getAsString();
            }
            try (Response r = http.newCall(new Request.Builder().url(url + path).header("token", token).build()).execute()) {
                return JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("data");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the server's answer to ana satisfies the check (the app sends its requests on other threads). */
    static void awaitServer(String path, java.util.function.Predicate<JsonObject> check) {
        waitFor(() -> check.test(server(path)));
    }

    /** The item with that id in a list of the server's answer. */
    static JsonObject item(JsonObject data, String key, String id) {
        for (JsonElement e : data.getAsJsonArray(key)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new AssertionError("no " + id + " in " + key);
    }

    @Test
    public void typingSearchesEachListAndTheResultsFollowSmileAndShare() throws Exception {
        main = logInAna(0, 0);
        TestSupport.click(main, "btMenuSearch");
        View search = shown(main, ConsumerSearchFragment.class).getView();
        ((TextView) view(search, "searchBox")).setText("sneakers");

        // posts: bruno's two $sneakers posts, the hashtags drawn as light grey links
        View post = cell(search, "recyclerSearchPosts", "line1Bottom", "Urban Sneakers");
        assertEquals("bruno", text(post, "userName"));
        Spanned tags = (Spanned) ((TextView) view(post, "line3Bottom")).getText();
        TextPaint paint = new TextPaint();
        tags.getSpans(0, tags.length(), ClickableSpan.class)[0].updateDrawState(paint);
        assertEquals(0xFFD6D6D6, paint.getColor());
        // following dave from his comment on the Nike post shows in that row
        tap(commentBy(cell(search, "recyclerSearchPosts", "line1Bottom", "Nike"), "dave"), "txtFollow");
        assertEquals(string(main, "STR_FOLLOWING"), text(commentBy(cell(search, "recyclerSearchPosts", "line1Bottom", "Nike"), "dave"), "txtFollow"));
        awaitServer("consumer/1004/public", d -> d.get("is_connected").getAsInt() == 1);

        // a smile and a share from the results reach the server
        tap(cell(search, "recyclerSearchPosts", "line1Bottom", "Urban Sneakers"), "imgSmile");
        awaitServer("search/posts?query=sneakers", d -> item(d, "entries", "6004").get("my_like").getAsInt() == 1);
        tap(cell(search, "recyclerSearchPosts", "line1Bottom", "Urban Sneakers"), "imgFw");
        View loading = main.findViewById(AppUtils.getID("panelLoading", main));
        waitFor(() -> loading.getVisibility() == View.GONE);
        JsonArray shared = server("search/posts?query=sneakers").getAsJsonArray("entries");
        assertEquals("ana", shared.get(0).getAsJsonObject().get("user_name").getAsString());
        assertEquals("6004", shared.get(0).getAsJsonObject().get("id_original_post").getAsString());

        // merchants: following Urban Sneakers
        tap(search, "menuMerchants");
        TestSupport.awaitRequests();
        View merchant = cell(search, "recyclerSearchMerchants", "name", "Urban Sneakers");
        assertEquals(string(main, "STR_FOLLOW"), text(merchant, "txtFollow"));
        tap(merchant, "btFollow");
        assertEquals(string(main, "STR_FOLLOWING"), text(cell(search, "recyclerSearchMerchants", "name", "Urban Sneakers"), "txtFollow"));
        awaitServer("search/merchants?query=sneakers", d -> item(d, "merchants", "2002").get("is_following").getAsInt() == 1);

        // no consumer is called sneakers
        tap(search, "menuConsumers");
        waitFor(() -> view(search, "panelEmptyConsumers").getVisibility() == View.VISIBLE);

        // tags: follow $sneakers, then unfollow it after saying yes
        tap(search, "menuTags");
        TestSupport.awaitRequests();
        tap(cell(search, "recyclerSearchTags", "name", "$sneakers"), "cellAction");
        assertEquals(string(main, "STR_FOLLOWING"), text(cell(search, "recyclerSearchTags", "name", "$sneakers"), "txtFollow"));
        awaitServer("search/tags?query=sneakers", d -> item(d, "hashtags", "4002").get("follow").getAsInt() == 1);
        tap(cell(search, "recyclerSearchTags", "name", "$sneakers"), "cellAction");
        assertEquals(String.format(string(main, "STR_UNFOLLOW_HASHTAG"), "$sneakers"), answerYes(main));
        assertEquals(string(main, "STR_FOLLOW"), text(cell(search, "recyclerSearchTags", "name", "$sneakers"), "txtFollow"));
        awaitServer("search/tags?query=sneakers", d -> item(d, "hashtags", "4002").get("follow").getAsInt() == 0);
    }

    @Test
    public void aSearchTheServerCannotAnswerShowsTheNetworkError() throws Exception {
        main = logInAna(0, 0);
        TestSupport.click(main, "btMenuSearch");
        View search = shown(main, ConsumerSearchFragment.class).getView();
        backend.Backend.stop();
        ((TextView) view(search, "searchBox")).setText("bruno");
        assertEquals(string(main, "STR_NET_ERROR"), TestSupport.alertMessage(main));
        waitFor(() -> !((SwipeRefreshLayout) view(search, "swipeSearchPosts")).isRefreshing());
    }

    @Test
    public void aTappedMarkerOpensItsPanelWhoseButtonsSmileNavigateAndOpenTheUserAndTheBrand() throws Exception {
        // the device is where bruno's Nike post was taken, in Porto
        main = logInAna(41.1579, -8.6291);
        TestSupport.click(main, "btMenuSearch");
        ConsumerSearchFragment fragment = shown(main, ConsumerSearchFragment.class);
        View search = fragment.getView();
        waitFor(() -> AppSettings.myLocation != null);
        // a pull asks for what is near again, now that the location is known: nearest first
        pull(search, "swipeNearby");
        waitFor(() -> !((SwipeRefreshLayout) view(search, "swipeNearby")).isRefreshing());
        View nike = cell(search, "recyclerNearby", "line1Bottom", "Nike");

        // its GPS button shows it on the map, with its panel
        tap(nike, "iconGps");
        View panel = view(search, "panelWindow");
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Bruno Costa", text(panel, "userName"));
        tap(panel, "btClose");
        waitFor(() -> panel.getVisibility() == View.GONE);

        // the camera is on the post's pin: a tap just above the middle of the map is on its icon
        View map = fragment.getChildFragmentManager().findFragmentById(AppUtils.getID("map", main)).getView();
        waitFor(() -> map.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 5;
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Bruno Costa", text(panel, "userName"));
        assertEquals("Nike", text(panel, "line1Bottom"));
        assertEquals("Must have", text(panel, "line2Bottom"));
        assertFalse(text(panel, "txtGps").isEmpty());

        // ana had smiled it: the smile button takes it back
        assertTrue(view(panel, "imgSmile").isSelected());
        tap(panel, "imgSmile");
        assertFalse(view(panel, "imgSmile").isSelected());
        awaitServer("search/posts?query=bruno", d -> item(d, "entries", "6001").get("my_like").getAsInt() == 0);

        // directions open in the browser when there is no maps app
        tap(panel, "imgMaps");
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=41.1579%2C-8.6291", nextStarted().getDataString());

        tap(panel, "picTopBt");
        cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "bruno");
        main.onBackPressed();
        tap(panel, "picBottomBt");
        View posts = shown(main, PostsFragment.class).getView();
        cell(posts, "recyclerView", "line1Bottom", "Nike");
    }

    @Test
    public void nearbyResultsThatCameBeforeTheMapHaveTheirPinsOnIt() throws Exception {
        // the map is made once the location is allowed, after the nearby results came
        main = logInAna(0, 0);
        TestSupport.click(main, "btMenuSearch");
        View search = shown(main, ConsumerSearchFragment.class).getView();
        cell(search, "recyclerNearby", "line1Bottom", "Nike");
        allowLocation(41.1579, -8.6291);
        main.onRequestPermissionsResult(1002, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        tap(cell(search, "recyclerNearby", "line1Bottom", "Nike"), "iconGps");
        View panel = view(search, "panelWindow");
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Nike", text(panel, "line1Bottom"));
    }

    @Test
    public void aNearbyPostIsDeletedFromItsRowsDeleteButton() throws Exception {
        main = logInAna(0, 0);
        TestSupport.click(main, "btMenuSearch");
        View search = shown(main, ConsumerSearchFragment.class).getView();
        // the posts list holds other posts than the nearby list
        ((TextView) view(search, "searchBox")).setText("bruno");
        waitFor(() -> ((RecyclerView) view(search, "recyclerSearchPosts")).getAdapter().getItemCount() < 16);
        tap(cell(search, "recyclerNearby", "userName", "ana"), "rightButtons");
        assertEquals(string(main, "STR_DELETE_POST_OWN"), answerYes(main));
        awaitServer("search/posts?query=ana", d -> {
            for (JsonElement e : d.getAsJsonArray("entries")) {
                if (e.getAsJsonObject().get("id").getAsString().equals("6002")) return false;
            }
            return true;
        });
    }

    @Test
    public void localPromotionsSmileAndFollow() throws Exception {
        main = logInAna(41.1579, -8.6291);
        waitFor(() -> AppSettings.myLocation != null);
        tap(shown(main, ConsumerHomeFragment.class).getView(), "btLocalPromos");
        View promos = shown(main, LocalPromotionsFragment.class).getView();
        View running = cell(promos, "recyclerView", "promoName", "20% off running shoes");
        assertEquals("Urban Sneakers", text(running, "name"));

        tap(running, "imgSmile");
        awaitServer("offers/nearby?page=1&rows=30", d -> item(d, "entries", "8002").get("my_like").getAsInt() == 1);
        tap(running, "btFollow");
        awaitServer("offers/nearby?page=1&rows=30", d -> item(d, "entries", "8002").get("merchant_connected").getAsInt() == 1);
        // the second tap asks before it unfollows
        tap(cell(promos, "recyclerView", "promoName", "20% off running shoes"), "btFollow");
        assertEquals(String.format(string(main, "STR_UNFOLLOW_MERCHANT"), "Urban Sneakers"), answerYes(main));
        awaitServer("offers/nearby?page=1&rows=30", d -> item(d, "entries", "8002").get("merchant_connected").getAsInt() == 0);
    }
}
