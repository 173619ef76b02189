/*
 * Drives the merchant side of the app in Robolectric through the offers tab, loyalty card,
 * promotions, analytics, customers and redeem, the options menu, profile editing and notification
 * preferences. Each test checks the screens and then reads the server's own record over HTTP
 * through call and api. Every test restarts the backend from its seed and resets singletons. It
 * then logs in through MainMerchantTest, which first marks the first run done so the tabs open
 * straight away. The screen helpers all read the shared main field that logIn sets, look views up
 * by resource name with AppUtils.getID, and idle the main looper or poll with waitFor so that
 * posted and asynchronous work has finished before anything is checked.
 */
package com.selribex.common;

import static com.selribex.common.MainConsumerTest.answerYes;
import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyAlertDate;
import com.selribex.common.core.MyAlertList;
import com.selribex.common.core.WSManager;
import com.selribex.common.model.BasicData;
import com.selribex.common.views.merchant.MerchantCardFragment;
import com.selribex.common.views.merchant.MerchantCustomerRedeemFragment;
import com.selribex.common.views.HashtagsFragment;
import com.selribex.common.views.common.MapPinPlacerFragment;
import com.selribex.common.views.common.MerchantDetailFragment;
import com.selribex.common.views.merchant.MerchantEditProfileFragment;
import com.selribex.common.views.merchant.MerchantNotificationsFragment;
import com.selribex.common.views.merchant.MerchantOffersFragment;
import com.selribex.common.views.merchant.MerchantOptionsFragment;
import com.selribex.common.views.merchant.MerchantPromoFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The merchant's offers, card, promotions, analytics, customers, redeem and settings, from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantToolsTest {

    /**
     * Set only by logIn, which openOffers also calls. Every screen helper below reads it, so those
     * helpers can only be used after one of these two has run.
     */
    private MainMerchant main;

    /** Each test starts from the seeded data (one deletes a merchant, others add cards, promotions and customers). */
    @Before
    public void setUp() {
        backend.Backend.restart();
        TestSupport.resetSingletons();
    }

    /** Later test classes get the seed back. */
    @AfterClass
    public static void seedAgain() {
        backend.Backend.restart();
    }

    @After
    public void settle() {
        TestSupport.settle();
    }

    @Test
    public void offersShowTheLiveAndArchivedListsAndTheHeaderButtonsOpenTheForms() throws Exception {
        // openOffers returns only once the live list holds more than one item, so the seeded
        // promotion can be searched for right away.
        RecyclerView live = openOffers("sneakers@example.com", "2002");
        View promo = cell(live, "promoName", "20% off running shoes");
        tap(offers(), "tabArchive");
        RecyclerView archive = view(offers(), "recyclerViewArchive");
        assertNotNull(cell(archive, "promoName", "Winter boots sale"));
        // hasCell looks through the whole adapter once without waiting, so it can check that a
        // cell is absent instead of polling until a timeout.
        assertFalse(hasCell(archive, "promoName", "20% off running shoes"));

        tap(offers(), "tabLive");
        // The cell's "all" view opens the edit form, which is filled from the tapped promotion, as
        // the name field shows.
        promo.findViewById(AppUtils.getID("all", main)).performClick();
        MerchantPromoFragment edit = shown(MerchantPromoFragment.class);
        assertEquals("20% off running shoes", ((TextView) view(edit, "editName")).getText().toString());
        main.onBackPressed();
        // The new-card and new-promotion buttons sit in cells of the live list, so those cells are
        // found by their label text from the string resources.
        tap(cell(live, "txtCard", string(main, "merchant_new_card")), "btCard");
        shown(MerchantCardFragment.class);
        main.onBackPressed();
        tap(cell(live, "txtPromo", string(main, "merchant_new_promo")), "btPromo");
        // For a new promotion the form shows its picture-source box, unlike the edit form opened
        // above.
        assertEquals(View.VISIBLE, view(shown(MerchantPromoFragment.class), "boxSource").getVisibility());
    }

    @Test
    public void aNewLoyaltyCardShowsInTheLiveList() throws Exception {
        RecyclerView live = openOffers("sneakers@example.com", "2002");
        tap(cell(live, "txtCard", string(main, "merchant_new_card")), "btCard");
        MerchantCardFragment card = shown(MerchantCardFragment.class);
        ((TextView) view(card, "editName")).setText("Sneaker stamps");
        tap(card, "toolEnd");
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH and DatePicker.getMonth both count from zero, so the two values can be
        // compared directly; only the month and day are checked.
        assertEquals(today.get(Calendar.MONTH), datePicker().getMonth()); // the end date starts at today
        assertEquals(today.get(Calendar.DAY_OF_MONTH), datePicker().getDayOfMonth());
        // Moves the end date thirty days ahead and confirms the date alert.
        pickDate(30);
        assertEquals(View.VISIBLE, view(card, "btPost").getVisibility());
        tap(card, "btPost");
        // Posting shows two alerts in turn, a confirmation and then a success message, and
        // answerYes dismisses each one.
        assertEquals(string(main, "STR_CARD_CONFIRMATION"), alertMessage(main));
        answerYes(main);
        assertEquals(string(main, "STR_NEW_CARD_SUCESS"), alertMessage(main));
        answerYes(main);
        // The card form closes itself after the success alert; the new card is then looked for in
        // the live list and on the server.
        waitFor(() -> !card.isAdded());
        assertNotNull(cell(live, "txtCardName", "Sneaker stamps"));
        assertEquals("Sneaker stamps", api("GET", "merchant/myoffers?datestatus=LIVE").getAsJsonObject("card").get("name").getAsString());
    }

    @Test
    public void aCardEndingInThePastOrWithoutANameIsRefused() throws Exception {
        RecyclerView live = openOffers("sneakers@example.com", "2002");
        tap(cell(live, "txtCard", string(main, "merchant_new_card")), "btCard");
        MerchantCardFragment card = shown(MerchantCardFragment.class);
        ((TextView) view(card, "editName")).setText("Old stamps");
        tap(card, "toolEnd");
        // Three days back puts the end date in the past. Confirming then gives the end-date error
        // rather than a save.
        pickDate(-3);
        tap(card, "btPost");
        answerYes(main);
        assertEquals(string(main, "STR_ERR_MSG_END_SMALLER_THAN_NOW"), alertMessage(main));
        answerYes(main);

        ((TextView) view(card, "editName")).setText("");
        tap(card, "btPost");
        answerYes(main);
        assertEquals(string(main, "STR_MISSING_MANDATORY"), alertMessage(main));
        // Neither attempt reached the server, so the live offers still carry a JSON null card.
        assertTrue(api("GET", "merchant/myoffers?datestatus=LIVE").get("card").isJsonNull());
    }

    @Test
    public void aPromotionIsCreatedWithAPictureAndAnotherUpdated() throws Exception {
        RecyclerView live = openOffers("shop@example.com", "2001");
        tap(cell(live, "txtPromo", string(main, "merchant_new_promo")), "btPromo");
        MerchantPromoFragment promo = shown(MerchantPromoFragment.class);
        // A gallery result and the image editor must both complete before the edit box shows.
        // pickPicture waits for that box.
        pickPicture(promo);
        assertEquals(View.VISIBLE, view(promo, "boxEdit").getVisibility());
        ((TextView) view(promo, "editName")).setText("Free cookie");
        ((TextView) view(promo, "editDesc")).setText("With every latte.");
        tap(promo, "toolStart");
        // The start is set to tomorrow and the end to fifteen days out, so the promotion lands in
        // the live list.
        pickDate(1);
        tap(promo, "toolEnd");
        pickDate(15);
        tap(promo, "btPost");
        assertEquals(string(main, "STR_PROMO_CONFIRMATION"), alertMessage(main));
        answerYes(main);
        assertEquals(string(main, "STR_NEW_PROMO_SUCESS"), alertMessage(main));
        answerYes(main);
        waitFor(() -> !promo.isAdded());
        assertNotNull(cell(live, "promoName", "Free cookie"));
        JsonObject created = promotion("LIVE", "Free cookie");
        assertEquals("With every latte.", created.get("description").getAsString());
        // A positive image width shows that the picture was uploaded along with the promotion.
        assertTrue(created.get("image_width").getAsInt() > 0);

        // A seeded promotion is opened for editing, so this post is an update; it ends with the
        // update message, not the creation one.
        cell(live, "promoName", "Two-for-one espresso").findViewById(AppUtils.getID("all", main)).performClick();
        MerchantPromoFragment edit = shown(MerchantPromoFragment.class);
        ((TextView) view(edit, "editDesc")).setText("Weekdays before 11am.");
        tap(edit, "btPost");
        answerYes(main);
        assertEquals(string(main, "STR_UPDATE_PROMO_SUCESS"), alertMessage(main));
        answerYes(main);
        assertEquals("Weekdays before 11am.", promotion("LIVE", "Two-for-one espresso").get("description").getAsString());
    }

    @Test
    public void anEndedPromotionCannotBeRepostedAndAClearedNameIsMissing() throws Exception {
        openOffers("sneakers@example.com", "2002");
        tap(offers(), "tabArchive");
        RecyclerView archive = view(offers(), "recyclerViewArchive");
        cell(archive, "promoName", "Winter boots sale").findViewById(AppUtils.getID("all", main)).performClick();
        MerchantPromoFragment edit = shown(MerchantPromoFragment.class);
        ((TextView) view(edit, "editName")).setText("Winter boots week");
        tap(edit, "btPost");
        answerYes(main);
        // Changing only the name still fails, because the end date it keeps is already in the
        // past.
        assertEquals(string(main, "STR_ERR_MSG_END_SMALLER_THAN_NOW"), alertMessage(main));
        answerYes(main);

        ((TextView) view(edit, "editName")).setText("");
        tap(edit, "btPost");
        answerYes(main);
        assertEquals(string(main, "STR_MISSING_MANDATORY"), alertMessage(main));
        // The promotion is still archived under its old name, so neither post changed it.
        assertNotNull(promotion("ARCHIVE", "Winter boots sale"));
    }

    @Test
    public void analyticsDrawTheStatsAsAPieWithItsLegend() throws Exception {
        logIn("shop@example.com", "2001");
        TestSupport.click(main, "btMenuAnalytics");
        Fragment analytics = main.getSupportFragmentManager().findFragmentByTag("MerchantAnalyticsFragment");
        ViewGroup legend = view(analytics, "legend");
        // The legend holds six rows only once the stats have loaded, and the rows are compared
        // with a fresh server read below.
        waitFor(() -> legend.getChildCount() == 6);
        JsonObject stats = api("GET", "merchant/stats");
        // The comments count adds post comments and share comments; for example, 2 and 1 give a
        // legend value of 3.
        long[] values = {stats.get("tot_smiles").getAsLong(), stats.get("tot_followers").getAsLong(),
                stats.get("tot_posts_comments").getAsLong() + stats.get("tot_shares_comments").getAsLong(),
                stats.get("tot_points").getAsLong(), stats.get("tot_cards").getAsLong(), stats.get("tot_promotions").getAsLong()};
        String[] names = {"SMILES", "CUSTOMERS", "COMMENTS", "POINTS", "CARDS", "PROMOTIONS"};
        String[] colors = {"RED", "YELLOW", "NAVY", "CYAN", "BLUE_GREEN", "GRAY"};
        View chart = view(analytics, "chart");
        // The chart is drawn into a bitmap of its own laid-out size. The class-wide native
        // graphics mode makes the pixels real.
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        for (int i = 0; i < 6; i++) {
            View row = legend.getChildAt(i);
            assertEquals(string(main, "STR_ANALYTICS_" + names[i]), text(row, "cell_name"));
            assertEquals(String.valueOf(values[i]), text(row, "cell_value"));
            // each slice with a count is drawn in its legend colour
            int color = main.getResources().getColor(AppUtils.getIDColor("ANALYTICS_COLOR_" + colors[i], main));
            // The check works both ways: a count above zero must show its colour in the drawing,
            // and a zero count must leave that colour out.
            assertEquals(names[i], values[i] > 0, drawnColors(drawn).contains(color));
        }
    }

    @Test
    public void customersArePagedAndSearchedAndARedeemAddsStarsUntilTheCardIsFull() throws Exception {
        // With the three seeded followers, thirteen more make sixteen customers. The first page
        // then holds fifteen, which leaves one for the second page.
        for (int i = 1; i <= 13; i++) { // thirteen more followers: sixteen customers, two pages
            String email = String.format("cust%02d@example.com", i);
            // The first six characters of each email become the user name, so the first follower
            // is "cust01".
            api("POST", "consumer", "", "{\"full_name\":\"Customer " + i + "\",\"user_name\":\"" + email.substring(0, 6)
                    + "\",\"email\":\"" + email + "\",\"password\":\"Secret123\"}");
            // Each new consumer follows merchant 2001 with its own token, obtained by logging in
            // with that account's password.
            api("POST", "merchant/2001/follow", logInToken(email), "{}");
        }
        logIn("shop@example.com", "2001");
        TestSupport.click(main, "btMenuCustomers");
        Fragment customers = main.getSupportFragmentManager().findFragmentByTag("MerchantCustomersFragment");
        RecyclerView list = view(customers, "recyclerView");
        // The first page holds fifteen customers; the sixteenth only arrives after scrolling asks
        // for the next page.
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        // The scroll is repeated on every poll until the second page has been appended.
        waitFor(() -> {
            list.scrollBy(0, 2000);
            return list.getAdapter().getItemCount() == 16;
        });
        assertNotNull(cell(list, "userName", "erin"));
        ((TextView) view(customers, "searchBox")).setText("ana");
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        tap(cell(list, "userName", "ana"), "btAction");
        Fragment redeem = shown(MerchantCustomerRedeemFragment.class);
        waitFor(() -> "Coffee card".equals(text(redeem.getView(), "txtCardName")));
        assertEquals("Ana Silva", text(redeem.getView(), "fullName"));
        // The seeded card has three stars filled for this customer.
        assertEquals(3, stars(redeem));
        ViewGroup legend = view(redeem, "legend");
        // The redeem legend has five rows. The third holds the points, and the fourth, checked
        // later, holds the completed cards.
        assertEquals(5, legend.getChildCount());
        assertEquals("3", text(legend.getChildAt(2), "cell_value"));

        tap(redeem, "star5");
        // Tapping the fifth star with three filled asks to redeem two stars; 2 selects the plural
        // form and fills its arguments.
        assertEquals(main.getResources().getQuantityString(AppUtils.getIDPlural("STR_QUESTION_REDEEM_STARS", main), 2, "ana", 2), alertMessage(main));
        answerYes(main);
        assertEquals(string(main, "STR_MERCHANT_REDEEM_VOUCHER_SUCESS"), alertMessage(main));
        answerYes(main);
        waitFor(() -> stars(redeem) == 5 && "5".equals(text(legend.getChildAt(2), "cell_value")));
        // The server now holds five points on this customer's card.
        assertEquals(5, redeemInfo("1001").getAsJsonObject("card").get("points").getAsInt());

        // The tenth star fills the card. The card then counts as completed, and the stars go back
        // to zero.
        tap(redeem, "star10");
        answerYes(main);
        // The success alert is waited for and read, but its text is not compared before it is
        // dismissed.
        alertMessage(main);
        answerYes(main);
        waitFor(() -> "1".equals(text(legend.getChildAt(3), "cell_value")) && stars(redeem) == 0);
        assertEquals(1, redeemInfo("1001").getAsJsonObject("stats").get("tot_cards").getAsInt());
    }

    @Test
    public void everyOptionOpensItsScreenAndDeletingTheAccountEndsIt() throws Exception {
        logIn("sneakers@example.com", "2002");
        // Each option slot is paired with the fragment name it should show.
        String[][] options = {{"slotEdit", "MerchantEditProfileFragment"}, {"slotTutorial", "MerchantTutorial"},
                {"slotEmail", "ChangeEmailFragment"}, {"slotPassword", "ChangePasswordFragment"},
                {"slotInvite", "InviteFriendsFragment"}, {"slotNotifications", "MerchantNotificationsFragment"}};
        for (String[] option : options) {
            tap(options(), option[0]);
            // Some options open in the fragments stack and others in the full-screen stack, so
            // either one may hold the name.
            waitFor(() -> MainConsumerTest.shown(main, "fragments").contains(option[1])
                    || MainConsumerTest.shown(main, "fullFragmentsTop").contains(option[1]));
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the invite screen asked for the contacts permission on its way
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
        tap(options(), "slotFaq");
        assertEquals("https://www.app.example/howto", nextStarted().getDataString());
        tap(options(), "slotLogout");
        assertEquals(string(main, "STR_SIGN_OUT_QUESTION"), alertMessage(main));
        // The second button answers no, so the merchant stays logged in and the account can still
        // be deleted below.
        press(1); // no

        tap(options(), "slotDeleteAccount");
        assertEquals(string(main, "STR_DELETE_USER"), alertMessage(main));
        answerYes(main);
        assertEquals(UserDeletedActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After deletion, logging in with the same credentials returns error code 105 instead of
        // 0. The password is sent MD5-hashed, as the app sends it.
        assertEquals(105, code("POST", "user/auth", "", "{\"email\":\"sneakers@example.com\",\"password\":\"" + md5("Merchant123") + "\"}"));
    }

    @Test
    @Config(shadows = PostTagTest.OneAddressGeocoder.class)
    public void editProfileSavesTheChangedFieldsAndPictures() throws Exception {
        // The class-level Config swaps the geocoder for PostTagTest's, which the map pin placer
        // uses for the typed address.
        logIn("shop@example.com", "2001");
        tap(options(), "slotEdit");
        Fragment edit = shown(MerchantEditProfileFragment.class);
        assertEquals("Cafe Aurora", text(edit.getView(), "editName"));
        assertEquals("Portugal", text(edit.getView(), "txtCountry"));
        assertEquals("38.7075,-9.1364", text(edit.getView(), "txtGps"));
        ((TextView) view(edit, "editPhone")).setText("+351210000099");
        ((TextView) view(edit, "editWeb")).setText("https://aurora.example/menu");
        // The quote is edited in its own layer, opened by the pencil and closed by tapping the
        // layer.
        tap(edit, "quotePencil");
        ((TextView) view(edit, "layerEditQuote")).setText("Fresh roast daily");
        tap(edit, "layerEdit");
        tap(edit, "txtCountry");
        pickCountry("ES");
        // Both pictures go through the crop screen and then the image editor before returning to
        // the form.
        pickCroppedPicture(view(edit, "pic"));
        pickCroppedPicture(view(edit, "cover"));
        // keywords come from the hashtags screen, the shop's place from the map pin placed at it
        tap(edit, "txtKeywords");
        HashtagsFragment tags = shown(HashtagsFragment.class);
        PostTagTest.cell(tags, "name", "$summer").performClick();
        PostTagTest.done(tags).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picked tag is added after the existing one, and the field joins them with a comma
        // and a space.
        assertEquals("$coffee, $summer", text(edit.getView(), "txtKeywords"));
        tap(edit, "txtGps");
        MapPinPlacerFragment placer = shown(MapPinPlacerFragment.class);
        PostTagTest.typePortoAddress(placer);
        tap(placer, "btSubmit");
        assertEquals("41.1496,-8.6069", text(edit.getView(), "txtGps"));
        // Taken before saving, so the picture addresses can be shown to change.
        JsonObject before = api("GET", "merchant");
        tap(edit, "btSave");
        assertEquals(string(main, "STR_SUCCESS_UPDATE"), alertMessage(main));
        answerYes(main);
        JsonObject saved = api("GET", "merchant");
        assertEquals("+351210000099", saved.get("mobile").getAsString());
        assertEquals("https://aurora.example/menu", saved.get("web").getAsString());
        assertEquals("Fresh roast daily", saved.get("quote").getAsString());
        assertEquals("ES", saved.get("country").getAsString());
        // The name was not touched, so it must come back unchanged while the other fields update.
        assertEquals("Cafe Aurora", saved.get("name").getAsString());
        assertEquals("$summer", saved.getAsJsonArray("hashtags").get(1).getAsJsonObject().get("tag").getAsString());
        assertEquals(41.1496, saved.get("lat").getAsDouble(), 0.0001);
        // New uploads give new picture addresses for both the logo and the cover.
        assertFalse(before.get("image").getAsString().equals(saved.get("image").getAsString()));
        assertFalse(before.get("cover").getAsString().equals(saved.get("cover").getAsString()));
        assertEquals(saved.get("image").getAsString(), AppSettings.currentMerchant.pic);
        // the profile tab under the options reloads the shop's public info
        waitFor(() -> "Fresh roast daily".equals(text(MainMerchantTest.cells(find(MerchantDetailFragment.class).getView(), "recyclerViewWindow", 1).get(0), "txtQuote")));

        ((TextView) view(edit, "editName")).setText("");
        tap(edit, "btSave");
        assertEquals(string(main, "STR_MISSING_MANDATORY"), alertMessage(main));
    }

    @Test
    public void notificationPreferencesLoadForAMerchantAndEveryChangeIsKept() throws Exception {
        logIn("shop@example.com", "2001");
        tap(options(), "slotNotifications");
        Fragment prefs = shown(MerchantNotificationsFragment.class);
        // The options panel appears only once the preferences have loaded.
        waitFor(() -> view(prefs, "panelOptions").getVisibility() == View.VISIBLE);
        String[] keys = {"Like", "Follow", "Comment", "Post", "Fw", "Look"};
        // Each switch key here matches a slot and switch in the layout, and all six start
        // selected.
        for (String key : keys) assertTrue(key, view(prefs, "switch" + key).isSelected());
        // each tap sends every switch; the next tap waits for the last one to be saved
        tap(prefs, "slotLike");
        waitFor(() -> api("GET", "user/notifications/prefs").getAsJsonObject("prefs").get("LIKE_ON_MERCH").getAsInt() == 0);
        tap(prefs, "slotLook");
        waitFor(() -> api("GET", "user/notifications/prefs").getAsJsonObject("prefs").get("LOOK_ON_MERCH").getAsInt() == 0);
        JsonObject saved = api("GET", "user/notifications/prefs").getAsJsonObject("prefs");
        assertEquals(0, saved.get("LIKE_ON_MERCH").getAsInt());
        // Every save sends all six preferences, so the server holds exactly six keys and the
        // untouched ones stay at 1.
        assertEquals(6, saved.size());
        assertEquals(1, saved.get("FOLLOW_ON_MERCH").getAsInt());

        // When the screen is opened again, its switches are loaded from the server, so they show
        // the saved state.
        main.onBackPressed();
        tap(options(), "slotNotifications");
        Fragment again = shown(MerchantNotificationsFragment.class);
        waitFor(() -> view(again, "panelOptions").getVisibility() == View.VISIBLE);
        assertFalse(view(again, "switchLike").isSelected());
        assertTrue(view(again, "switchFollow").isSelected());
    }

    // ---------------------------------------------------------------- the app's screens

    private void logIn(String email, String merchantId) throws Exception {
        // Marking the first run done first sends the log-in straight to the tabs instead of the
        // terms and setup steps.
        MainMerchantTest.firstRunDone(merchantId);
        main = MainMerchantTest.logInToMain(email);
    }

    /** Logs in and opens the offers tab; returns its live list once loaded. */
    private RecyclerView openOffers(String email, String merchantId) throws Exception {
        // The live list counts more than one item only once the promotions have been added to its
        // leading button cells.
        logIn(email, merchantId);
        TestSupport.click(main, "btMenuOffers");
        RecyclerView live = view(offers(), "recyclerViewLive");
        waitFor(() -> offers().isVisible() && live.getAdapter().getItemCount() > 1);
        return live;
    }

    private MerchantOffersFragment offers() {
        // The tabs are found by a tag equal to the class's simple name.
        return (MerchantOffersFragment) main.getSupportFragmentManager().findFragmentByTag("MerchantOffersFragment");
    }

    /**
     * Returns the first added fragment of that type in the activity's own fragment manager, or
     * null; fragments nested inside others are not searched.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        return null;
    }

    /** Waits until a fragment of the type is shown, with its view made. */
    private <T extends Fragment> T shown(Class<T> type) {
        // find is called again on each poll, so a fragment that was replaced during the wait is
        // not returned.
        waitFor(() -> find(type) != null && find(type).isResumed() && find(type).getView() != null);
        return find(type);
    }

    /**
     * The cast is unchecked, so a wrong view type only fails where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    private <V extends View> V view(Fragment fragment, String id) {
        return (V) fragment.getView().findViewById(AppUtils.getID(id, main));
    }

    private void tap(Fragment fragment, String id) {
        tap(fragment.getView(), id);
    }

    /**
     * Idling after the click runs the transactions and work the click posted, so the next line
     * sees the new screen.
     */
    private void tap(View parent, String id) {
        parent.findViewById(AppUtils.getID(id, main)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scrolls to each adapter position and idles 20 ms so the cell gets laid out. A position whose
     * holder is still missing is skipped, and the first matching cell is returned, or null if
     * there is none.
     */
    private View findCell(RecyclerView list, String id, String text) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            TextView t = holder == null ? null : holder.itemView.findViewById(AppUtils.getID(id, main));
            if (t != null && text.equals(t.getText().toString())) return holder.itemView;
        }
        return null;
    }

    private boolean hasCell(RecyclerView list, String id, String text) {
        return findCell(list, id, text) != null;
    }

    /** Waits until the list shows a cell whose view `id` reads `text`, and returns that cell. */
    private View cell(RecyclerView list, String id, String text) {
        View[] found = new View[1];
        // The one-element array carries the match out of the lambda, which cannot assign to a
        // local variable.
        waitFor(() -> (found[0] = findCell(list, id, text)) != null);
        return found[0];
    }

    /** The date picker of the date alert that is showing. */
    private DatePicker datePicker() {
        MyAlertDate[] alert = new MyAlertDate[1];
        waitFor(() -> {
            // Only a date alert whose dialog is showing counts; if several are showing, the last
            // one found wins.
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof MyAlertDate && ((MyAlertDate) f).getDialog() != null && ((MyAlertDate) f).getDialog().isShowing()) alert[0] = (MyAlertDate) f;
            return alert[0] != null;
        });
        return alert[0].getDialog().findViewById(AppUtils.getID("datePicker", main));
    }

    /** Picks the day `days` from today in the date alert that is showing. */
    private void pickDate(int days) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over month and year, so 30 January plus three days gives 2 February.
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePicker picker = datePicker();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((ViewGroup) picker.getRootView().findViewById(AppUtils.getID("btContainer", main))).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a library picture from the promotion's gallery button and accepts it in the image editor. */
    private void pickPicture(Fragment fragment) {
        tap(fragment, "btGallery");
        // The gallery request is answered with a content uri, as if a library picture had been
        // chosen.
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(libraryPicture()));
        acceptInEditor();
        waitFor(() -> view(fragment, "boxEdit").getVisibility() == View.VISIBLE);
    }

    /** The options open from the more button of the merchant's own profile header. */
    private MerchantOptionsFragment options() {
        // The options are opened from the profile header only when they are not already added, so
        // a second tap on the more button is avoided.
        if (find(MerchantOptionsFragment.class) == null) {
            TestSupport.click(main, "btMenuProfile");
            Fragment profile = shown(MerchantDetailFragment.class);
            tap(MainMerchantTest.cells(profile.getView(), "recyclerViewWindow", 1).get(0), "btMore");
        }
        return shown(MerchantOptionsFragment.class);
    }

    private String text(View parent, String id) {
        return ((TextView) parent.findViewById(AppUtils.getID(id, main))).getText().toString();
    }

    /** Presses the alert's button at that place (yes is first, no second). */
    private void press(int button) {
        // The first showing alert found is the one pressed; if none is showing, the call fails the
        // test.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyAlert && ((MyAlert) f).getDialog() != null && ((MyAlert) f).getDialog().isShowing()) {
                ((ViewGroup) ((MyAlert) f).getDialog().findViewById(AppUtils.getID("btContainer", main))).getChildAt(button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alert showing");
    }

    /** How many of the redeem screen's stars are filled. */
    private int stars(Fragment redeem) {
        int n = 0;
        // Counts the selected stars among all ten, wherever they sit.
        for (int i = 1; i <= 10; i++) if (view(redeem, "star" + i).isSelected()) n++;
        return n;
    }

    /**
     * Collects the colour of every pixel, so a legend colour can be looked up whatever its
     * position in the chart.
     */
    private static Set<Integer> drawnColors(Bitmap drawn) {
        Set<Integer> colors = new HashSet<>();
        for (int x = 0; x < drawn.getWidth(); x++)
            for (int y = 0; y < drawn.getHeight(); y++) colors.add(drawn.getPixel(x, y));
        return colors;
    }

    /** Picks the country with that code in the country list alert. */
    private void pickCountry(String code) {
        // Waits until a list alert is showing and takes its list view.
        ListView[] list = new ListView[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof MyAlertList && ((MyAlertList) f).getDialog() != null && ((MyAlertList) f).getDialog().isShowing())
                    list[0] = ((MyAlertList) f).getDialog().findViewById(AppUtils.getID("list", main));
            return list[0] != null;
        });
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            // Items are matched on their BasicData id, not on the shown name.
            if (code.equals(((BasicData) list[0].getAdapter().getItem(i)).id)) {
                // The position is passed as both the position and the id.
                list[0].performItemClick(list[0], i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no country " + code);
    }

    /** A library picture as Android hands it back: a content uri. */
    private Uri libraryPicture() {
        // nanoTime makes each uri distinct, so every picked picture is new to the content
        // resolver.
        Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        // A 640 by 360 picture in a single colour, encoded as PNG.
        Bitmap photo = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier returns a fresh stream each time, so the app can read the picture more than
        // once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        return picked;
    }

    /** Accepts the picture in the image editor the screen opened next. */
    private void acceptInEditor() {
        Intent editRequest = nextStarted();
        // The editor is the next activity the screen started; it is opened from that request.
        ImageEditorActivity editor = open(editRequest, ImageEditorActivity.class);
        TestSupport.click(editor, "txtOk");
        TestSupport.click(editor, "doneContainer");
        // The editor's result is handed back to main as the answer to the edit request.
        SignupTest.returnResult(editor, editRequest, main);
    }

    /** Taps the picture, picks a library image in the crop screen, then accepts it in the image editor. */
    private void pickCroppedPicture(View picture) {
        picture.performClick();
        Intent cropRequest = nextStarted();
        CropActivity crop = open(cropRequest, CropActivity.class);
        TestSupport.click(crop, "btGallery");
        // The crop screen's own gallery request gets the library picture.
        shadowOf(crop).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(libraryPicture()));
        View cropPanel = crop.findViewById(AppUtils.getID("panelCrop", crop));
        // The crop panel appears once the picture has loaded, and only then can it be chosen.
        waitFor(() -> cropPanel.getVisibility() == View.VISIBLE);
        TestSupport.click(crop, "btChoose");
        // The crop result goes back to main, which then opens the image editor.
        SignupTest.returnResult(crop, cropRequest, main);
        acceptInEditor();
    }

    // ---------------------------------------------------------------- the server's data

    /** A call to the server with that token (the logged-in merchant's if none); returns the reply. */
    private static JsonObject call(String method, String path, String token, String body) {
        // A null token sends the app's current WSManager.TOKEN, while an empty string sends an
        // empty header, as the sign-up and log-in calls do.
        Request.Builder request = new Request.Builder().url("https://api.backend.example/v2/" + path).addHeader("token", token == null ? WSManager.TOKEN : token);
        // GET goes without a body; other methods send a JSON body, "{}" when none is given.
        request.method(method, method.equals("GET") ? null : RequestBody.create(MediaType.parse("application/json"), body == null ? "{}" : body));
        // try-with-resources closes the response once its body has been read.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            // A network failure fails the test instead of returning a reply.
            throw new AssertionError(e);
        }
    }

    private static int code(String method, String path, String token, String body) {
        // Returns the reply's error code without requiring success, so refusals can be checked.
        return call(method, path, token, body).getAsJsonObject("err").get("code").getAsInt();
    }

    private static JsonObject api(String method, String path, String token, String body) {
        JsonObject reply = call(method, path, token, body);
        // Fails with the whole reply as its message unless the error code is 0, then returns only
        // the data part.
        assertEquals(reply.toString(), 0, reply.getAsJsonObject("err").get("code").getAsInt());
        return reply.getAsJsonObject("data");
    }

    private static JsonObject api(String method, String path) {
        // Uses the logged-in merchant's token and an empty body.
        return api(method, path, null, null);
    }

    private static String md5(String password) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, which gives a 32-character string.
        for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String logInToken(String email) throws Exception {
        // Logs in one of the followers created in the customers test with their shared password
        // and returns its auth token.
        return api("POST", "user/auth", "", "{\"email\":\"" + email + "\",\"password\":\"" + md5("Secret123") + "\"}").get("auth_token").getAsString();
    }

    private static JsonObject redeemInfo(String consumerId) {
        // The redeem info holds the customer's card points and stats, as the redeem test reads
        // them.
        return api("GET", "merchant/customer/" + consumerId + "/redeem/info");
    }

    /** The merchant's live or archived promotion with that name, as the server has it. */
    private static JsonObject promotion(String status, String name) {
        // Only the first fifty promotions of that status are searched, and a missing name fails
        // the test.
        for (JsonElement e : api("GET", "merchant/myoffers?page=1&rows=50&datestatus=" + status).getAsJsonArray("promotions"))
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject();
        throw new AssertionError("no promotion " + name);
    }
}
