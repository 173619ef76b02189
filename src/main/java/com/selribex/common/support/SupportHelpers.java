/*
 * Converts server JSON, read with Gson, into the app's model objects, and sizes two RecyclerView
 * row holders to the current screen. Each array parser walks its input in order and appends one
 * model per element to a list the caller owns, without clearing it, while the single-object
 * parsers fill a model the caller passes in. Most fields are written only when their key exists
 * and is not JSON null, so missing keys leave the model's defaults or earlier values.
 * parseFeedJson and parsePromosJson reuse parseComments, parseMerchants and parseConsumersJson
 * delegate to the single-object parsers, and parseConsumerJson hands its brands array to
 * parseBrandsJson. The holders and showErrorMessage take scale, fonts, colours and resource ids
 * from AppSettings and AppUtils.
 */
package com.selribex.common.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Brand;
import com.selribex.common.model.Card;
import com.selribex.common.model.Comment;
import com.selribex.common.model.Consumer;
import com.selribex.common.model.Customer;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.Notification;
import com.selribex.common.model.Promotion;
import com.selribex.common.model.PromotionFeed;
import com.selribex.common.services.MyAlertsService;

import java.util.ArrayList;

public class SupportHelpers {
    /**
     * Row holder for a loading indicator: a full-width strip with a square spinner image whose
     * frame animation is started and stopped by the caller.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public View all;
        public ImageView loading;

        /**
         * Finds both views by name through AppUtils.getID and then resizes them in pixels from
         * AppSettings, so AppSettings.screenWidth and appScale must already be set before any row
         * is created.
         */
        public LoadingViewHolder(View _all, Context _context) {
            super(_all);
            all = (View) _all.findViewById(AppUtils.getID("all", _context));
            loading = (ImageView) _all.findViewById(AppUtils.getID("loading", _context));

            // The casts require both views to sit inside a FrameLayout; any other parent type
            // throws ClassCastException. The existing params objects are changed in place rather
            // than replaced.
            FrameLayout.LayoutParams all_param = (FrameLayout.LayoutParams) all.getLayoutParams();
            all_param.width = AppSettings.screenWidth;
            // Height is 150 scaled and truncated by the int cast, e.g. appScale 0.75 gives 112.5,
            // stored as 112 px.
            all_param.height = (int) (150 * AppSettings.appScale);

            FrameLayout.LayoutParams l_param = (FrameLayout.LayoutParams) loading.getLayoutParams();
            // The spinner stays square at 110 scaled, e.g. appScale 0.5 gives 55 by 55 px.
            l_param.width = (int) (110 * AppSettings.appScale);
            l_param.height = (int) (110 * AppSettings.appScale);
        }

        /**
         * Works only if the loading view's background is an AnimationDrawable; any other drawable
         * throws ClassCastException, and a missing background gives a NullPointerException.
         */
        public void startAnim() {
            AnimationDrawable l_anim = (AnimationDrawable) loading.getBackground();
            l_anim.start();
        }

        /**
         * Reads the same background drawable as startAnim, so both calls act on one animation
         * object; stopping one that never started is harmless for AnimationDrawable.
         */
        public void stopAnim() {
            AnimationDrawable l_anim = (AnimationDrawable) loading.getBackground();
            l_anim.stop();
        }
    }

    /**
     * Row holder with two large square image buttons and their captions; the click handling is
     * left to whoever binds the holder.
     */
    public static class AwardsButtonHolder extends RecyclerView.ViewHolder {
        public ImageView btCard, btPromo;

        /**
         * Package-private, so only code in this package can build it. Both buttons share one size
         * and both captions share one font and size.
         */
        AwardsButtonHolder(View v, Context context) {
            super(v);

            btCard = (ImageView) v.findViewById(AppUtils.getID("btCard", context));
            btPromo = (ImageView) v.findViewById(AppUtils.getID("btPromo", context));

            FrameLayout.LayoutParams h_param = (FrameLayout.LayoutParams) btCard.getLayoutParams();
            h_param.width = (int) (470f * AppSettings.appScale);
            // Each button is 470 scaled on both sides, e.g. appScale 1.0 gives 470 by 470 px, and
            // appScale 0.6 gives 282 by 282 px.
            h_param.height = (int) (470f * AppSettings.appScale);

            // The h_param variable is reused for the second button; its params object is a
            // different one, so the first button's settings are untouched.
            h_param = (FrameLayout.LayoutParams) btPromo.getLayoutParams();
            h_param.width = (int) (470f * AppSettings.appScale);
            h_param.height = (int) (470f * AppSettings.appScale);

            TextView txt = (TextView) v.findViewById(AppUtils.getID("txtCard", context));
            txt.setTypeface(AppSettings.fontLight);
            // Text size is given in raw pixels, so it follows appScale only and ignores the user's
            // font-size setting; 34 scaled by 0.5 gives 17 px.
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f * AppSettings.appScale);

            txt = (TextView) v.findViewById(AppUtils.getID("txtPromo", context));
            txt.setTypeface(AppSettings.fontLight);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f * AppSettings.appScale);
        }
    }

    /**
     * Maps a numeric server error code to a localized string and shows it in a red alert through
     * the given FragmentManager. The Activity supplies the resources used to look up both the
     * string and the colour.
     */
    public static void showErrorMessage(int code, Activity act, FragmentManager fm) {
        // The network-error text is the fallback: any code not matched below, such as 500 or 0,
        // keeps this message.
        String msg = act.getResources().getString(AppUtils.getIDString("STR_NET_ERROR", act));

        // Only the first equal code wins and each code appears once, e.g. 104 selects
        // STR_ACCOUNT_NOT_ACTIVE and 999 selects STR_ACCOUNT_BANNED; the checks are not in numeric
        // order, so adding a code means adding one more branch anywhere in the chain.
        if (code == 1000)
            msg = act.getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", act));
        else if (code == 1002)
            msg = act.getResources().getString(AppUtils.getIDString("STR_INVALID_EMAIL", act));
        else if (code == 1001)
            msg = act.getResources().getString(AppUtils.getIDString("STR_INVALID_DATA", act));
        else if (code == 103)
            msg = act.getResources().getString(AppUtils.getIDString("STR_INCORRECT_LOGIN_DATA", act));
        else if (code == 104)
            msg = act.getResources().getString(AppUtils.getIDString("STR_ACCOUNT_NOT_ACTIVE", act));
        else if (code == 105)
            msg = act.getResources().getString(AppUtils.getIDString("STR_ACCOUNT_DONT_EXISTS", act));
        else if (code == 999)
            msg = act.getResources().getString(AppUtils.getIDString("STR_ACCOUNT_BANNED", act));
        else if (code == 107)
            msg = act.getResources().getString(AppUtils.getIDString("STR_EMAIL_TAKEN", act));
        else if (code == 106)
            msg = act.getResources().getString(AppUtils.getIDString("STR_PASSWORD_OLD_MATCH", act));
        else if (code == 108)
            msg = act.getResources().getString(AppUtils.getIDString("STR_ERR_MSG_START_SMALLER_THAN_ACTIVE", act));
        else if (code == 109)
            msg = act.getResources().getString(AppUtils.getIDString("STR_ERR_MSG_START_BIGGER_THAN_END", act));
        else if (code == 110)
            msg = act.getResources().getString(AppUtils.getIDString("STR_ERR_MSG_END_SMALLER_THAN_NOW", act));

        // The alert is shown for every code, including unknown ones, with the colour resolved by
        // name from the Activity's resources.
        MyAlertsService.showAlertOk(fm, null, 0, msg, AppUtils.getIDColor("RED", act));
    }

    /**
     * Appends one Notification per array element, in array order, to a list typed as Object so it
     * can share a list with other row types.
     */
    public static void parseNotificationsJson(ArrayList<Object> list, JsonArray jarray) {
        for (int i = 0; i < jarray.size(); i++) {
            // Every element must be a JSON object; a string or number element makes
            // getAsJsonObject throw and stops the loop with the earlier items already added.
            JsonObject jobj = jarray.get(i).getAsJsonObject();

            Notification item = new Notification();
            if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
                item.id = jobj.get("id").getAsString();
            if (jobj.has("id_receiver") && jobj.get("id_receiver") != JsonNull.INSTANCE)
                item.idReceiver = jobj.get("id_receiver").getAsString();
            if (jobj.has("message") && jobj.get("message") != JsonNull.INSTANCE)
                item.message = jobj.get("message").getAsString();
            if (jobj.has("id_area") && jobj.get("id_area") != JsonNull.INSTANCE)
                item.idArea = jobj.get("id_area").getAsString();
            if (jobj.has("area") && jobj.get("area") != JsonNull.INSTANCE)
                item.area = jobj.get("area").getAsString();
            if (jobj.has("id_sender") && jobj.get("id_sender") != JsonNull.INSTANCE)
                item.idSender = jobj.get("id_sender").getAsString();
            if (jobj.has("type") && jobj.get("type") != JsonNull.INSTANCE)
                item.type = jobj.get("type").getAsString();
            // Both dates are read as longs, so the server must send numeric values or numeric
            // strings; other text throws NumberFormatException.
            if (jobj.has("date_read") && jobj.get("date_read") != JsonNull.INSTANCE)
                item.dateRead = jobj.get("date_read").getAsLong();
            if (jobj.has("date_create") && jobj.get("date_create") != JsonNull.INSTANCE)
                item.dateCreate = jobj.get("date_create").getAsLong();
            if (jobj.has("sender_name") && jobj.get("sender_name") != JsonNull.INSTANCE)
                item.senderName = jobj.get("sender_name").getAsString();
            if (jobj.has("sender_image") && jobj.get("sender_image") != JsonNull.INSTANCE)
                item.senderPic = jobj.get("sender_image").getAsString();
            if (jobj.has("sender_is_consumer") && jobj.get("sender_is_consumer") != JsonNull.INSTANCE) {
                // Only the value 1 counts as true; 0, 2 or any other byte sets false. When the key
                // is absent or null the field keeps its default.
                byte b = jobj.get("sender_is_consumer").getAsByte();
                if (b == 1)
                    item.senderIsConsumer = true;
                else
                    item.senderIsConsumer = false;
            }

            list.add(item);
        }
    }

    /**
     * Builds a mixed feed list in input order: POSTS entries become FeedEntry, MERCHANTS entries
     * Merchant, PROMOTION entries PromotionFeed, and entries with any other type are skipped
     * without a trace.
     */
    public static void parseFeedJson(ArrayList<Object> list, JsonArray jarray) {
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobj = jarray.get(i).getAsJsonObject();

            // Each element must carry a non-null entry_type string; the match is exact and
            // case-sensitive, so "posts" is skipped.
            if (jobj.get("entry_type").getAsString().equals("POSTS")) {
                FeedEntry f = new FeedEntry();
                if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
                    f.id = jobj.get("id").getAsString();

                if (jobj.has("user_name") && jobj.get("user_name") != JsonNull.INSTANCE)
                    f.userName = jobj.get("user_name").getAsString();
                if (jobj.has("consumer_name") && jobj.get("consumer_name") != JsonNull.INSTANCE)
                    f.consumerName = jobj.get("consumer_name").getAsString();
                if (jobj.has("id_consumer") && jobj.get("id_consumer") != JsonNull.INSTANCE)
                    f.idConsumer = jobj.get("id_consumer").getAsString();
                if (jobj.has("consumer_following") && jobj.get("consumer_following") != JsonNull.INSTANCE)
                    f.consumerFollowing = jobj.get("consumer_following").getAsByte();
                if (jobj.has("consumer_smile") && jobj.get("consumer_smile") != JsonNull.INSTANCE)
                    f.consumerSmile = jobj.get("consumer_smile").getAsByte();

                // Set unconditionally, so every FeedEntry built here is marked personal whatever
                // the JSON holds.
                f.isPersonal = true;

                if (jobj.has("date_create") && jobj.get("date_create") != JsonNull.INSTANCE)
                    f.dateCreate = jobj.get("date_create").getAsLong();
                if (jobj.has("lat") && jobj.get("lat") != JsonNull.INSTANCE)
                    f.lat = jobj.get("lat").getAsFloat();
                if (jobj.has("lon") && jobj.get("lon") != JsonNull.INSTANCE)
                    f.lon = jobj.get("lon").getAsFloat();
                if (jobj.has("image_width") && jobj.get("image_width") != JsonNull.INSTANCE)
                    f.imageWidth = jobj.get("image_width").getAsInt();
                if (jobj.has("image_height") && jobj.get("image_height") != JsonNull.INSTANCE)
                    f.imageHeight = jobj.get("image_height").getAsInt();
                if (jobj.has("my_like") && jobj.get("my_like") != JsonNull.INSTANCE)
                    f.myLike = jobj.get("my_like").getAsByte();
                if (jobj.has("my_comment") && jobj.get("my_comment") != JsonNull.INSTANCE)
                    f.myComment = jobj.get("my_comment").getAsByte();
                // Counts are read as longs while flags such as my_like and my_comment are bytes; a
                // flag above 127 would throw.
                if (jobj.has("num_likes") && jobj.get("num_likes") != JsonNull.INSTANCE)
                    f.likes = jobj.get("num_likes").getAsLong();
                if (jobj.has("num_comments") && jobj.get("num_comments") != JsonNull.INSTANCE)
                    f.comments = jobj.get("num_comments").getAsLong();
                if (jobj.has("consumer_pic") && jobj.get("consumer_pic") != JsonNull.INSTANCE)
                    f.consumerPic = jobj.get("consumer_pic").getAsString();
                if (jobj.has("merchant_name") && jobj.get("merchant_name") != JsonNull.INSTANCE)
                    f.merchantName = jobj.get("merchant_name").getAsString();
                if (jobj.has("merchant_pic") && jobj.get("merchant_pic") != JsonNull.INSTANCE)
                    f.merchantPic = jobj.get("merchant_pic").getAsString();
                if (jobj.has("promo_name") && jobj.get("promo_name") != JsonNull.INSTANCE)
                    f.promoName = jobj.get("promo_name").getAsString();
                if (jobj.has("promo_pic") && jobj.get("promo_pic") != JsonNull.INSTANCE)
                    f.promoPic = jobj.get("promo_pic").getAsString();
                if (jobj.has("offer_name") && jobj.get("offer_name") != JsonNull.INSTANCE)
                    f.offerName = jobj.get("offer_name").getAsString();
                if (jobj.has("offer_pic") && jobj.get("offer_pic") != JsonNull.INSTANCE)
                    f.offerPic = jobj.get("offer_pic").getAsString();
                if (jobj.has("brand_name") && jobj.get("brand_name") != JsonNull.INSTANCE)
                    f.brandName = jobj.get("brand_name").getAsString();
                if (jobj.has("brand_pic") && jobj.get("brand_pic") != JsonNull.INSTANCE)
                    f.brandPic = jobj.get("brand_pic").getAsString();
                if (jobj.has("id_merchant") && jobj.get("id_merchant") != JsonNull.INSTANCE)
                    f.idMerchant = jobj.get("id_merchant").getAsString();
                if (jobj.has("id_brand") && jobj.get("id_brand") != JsonNull.INSTANCE)
                    f.idBrand = jobj.get("id_brand").getAsString();
                if (jobj.has("id_offer") && jobj.get("id_offer") != JsonNull.INSTANCE)
                    f.idOffer = jobj.get("id_offer").getAsString();
                if (jobj.has("id_post") && jobj.get("id_post") != JsonNull.INSTANCE)
                    f.idPost = jobj.get("id_post").getAsString();
                if (jobj.has("id_original_post") && jobj.get("id_original_post") != JsonNull.INSTANCE)
                    f.idOriginalPost = jobj.get("id_original_post").getAsString();
                if (jobj.has("description") && jobj.get("description") != JsonNull.INSTANCE)
                    f.description = jobj.get("description").getAsString();
                if (jobj.has("image_name") && jobj.get("image_name") != JsonNull.INSTANCE)
                    f.imageName = jobj.get("image_name").getAsString();
                if (jobj.has("original_name") && jobj.get("original_name") != JsonNull.INSTANCE)
                    f.originalUserName = jobj.get("original_name").getAsString();
                if (jobj.has("original_full_name") && jobj.get("original_full_name") != JsonNull.INSTANCE)
                    f.originalFullName = jobj.get("original_full_name").getAsString();
                if (jobj.has("original_id") && jobj.get("original_id") != JsonNull.INSTANCE)
                    f.idOriginalUser = jobj.get("original_id").getAsString();
                if (jobj.has("original_image") && jobj.get("original_image") != JsonNull.INSTANCE)
                    f.originalPic = jobj.get("original_image").getAsString();

                // Created even when no hashtags arrive, so consumers of a post can iterate hashs
                // without a null check.
                f.hashs = new ArrayList<BasicData>();
                if (jobj.has("hashtags") && jobj.get("hashtags") != JsonNull.INSTANCE) {
                    JsonArray jarr = jobj.getAsJsonArray("hashtags");
                    for (int x = 0; x < jarr.size(); x++) {
                        JsonObject item = jarr.get(x).getAsJsonObject();
                        // Feed hashtags use the key "hashtag", not "tag" as in parseMerchant; both
                        // id and hashtag must be present and non-null in each object.
                        f.hashs.add(new BasicData(item.get("id").getAsString(), item.get("hashtag").getAsString()));
                    }
                }

                // Like hashs, the comments list always exists, empty when the JSON has none, and
                // is filled by parseComments.
                f.commentsList = new ArrayList<Comment>();
                if (jobj.has("comments") && jobj.get("comments") != JsonNull.INSTANCE) {
                    JsonArray jarr = jobj.getAsJsonArray("comments");
                    parseComments(f.commentsList, jarr);
                }

                list.add(f);
            }
            else if (jobj.get("entry_type").getAsString().equals("MERCHANTS")) {
                // Merchant entries inside the feed are read directly here rather than through
                // parseMerchant, so they use a stricter key set.
                Merchant m = new Merchant();

                // id and name have no presence check, so every merchant entry must carry both as
                // non-null strings.
                m.id = jobj.get("id").getAsString();
                m.name = jobj.get("name").getAsString();

                // These fields are compared only with JsonNull, so each key must be present in the
                // entry, even if its value is null.
                if (jobj.get("address") != JsonNull.INSTANCE)
                    m.address = jobj.get("address").getAsString();
                if (jobj.get("country") != JsonNull.INSTANCE)
                    m.country = jobj.get("country").getAsString();
                if (jobj.get("city") != JsonNull.INSTANCE)
                    m.city = jobj.get("city").getAsString();
                if (jobj.get("postal_code") != JsonNull.INSTANCE)
                    m.postalCode = jobj.get("postal_code").getAsString();
                if (jobj.get("secondary_email") != JsonNull.INSTANCE)
                    m.secondaryEmail = jobj.get("secondary_email").getAsString();
                if (jobj.get("mobile") != JsonNull.INSTANCE)
                    m.mobile = jobj.get("mobile").getAsString();
                if (jobj.get("lat") != JsonNull.INSTANCE)
                    m.lat = jobj.get("lat").getAsFloat();
                if (jobj.get("lon") != JsonNull.INSTANCE)
                    m.lon = jobj.get("lon").getAsFloat();
                if (jobj.get("image") != JsonNull.INSTANCE) {
                    m.pic = jobj.get("image").getAsString();
                }

                // is_following is required and read as an int; 1 means followed and any other
                // number means not.
                int following = jobj.get("is_following").getAsInt();

                if (following == 1)
                    m.isFollow = true;
                else
                    m.isFollow = false;

                list.add(m);
            } else if (jobj.get("entry_type").getAsString().equals("PROMOTION")) {
                // Promotion entries combine merchant data, the sharing user's data and the
                // promotion itself into one PromotionFeed.
                PromotionFeed feed = new PromotionFeed();

                if (jobj.has("merchant_name") && jobj.get("merchant_name") != JsonNull.INSTANCE)
                    feed.merchant_name = jobj.get("merchant_name").getAsString();
                if (jobj.has("merchant_image") && jobj.get("merchant_image") != JsonNull.INSTANCE)
                    feed.merchant_image = jobj.get("merchant_image").getAsString();
                if (jobj.has("merchant_lat") && jobj.get("merchant_lat") != JsonNull.INSTANCE)
                    feed.merchant_lat = jobj.get("merchant_lat").getAsFloat();
                if (jobj.has("merchant_lon") && jobj.get("merchant_lon") != JsonNull.INSTANCE)
                    feed.merchant_lon = jobj.get("merchant_lon").getAsFloat();
                if (jobj.has("sharer_id") && jobj.get("sharer_id") != JsonNull.INSTANCE)
                    feed.sharer_id = jobj.get("sharer_id").getAsString();
                // The JSON key sharer_pic fills the sharer_image field; the names differ on the
                // two sides.
                if (jobj.has("sharer_pic") && jobj.get("sharer_pic") != JsonNull.INSTANCE)
                    feed.sharer_image = jobj.get("sharer_pic").getAsString();
                if (jobj.has("sharer_user_name") && jobj.get("sharer_user_name") != JsonNull.INSTANCE)
                    feed.sharer_user_name = jobj.get("sharer_user_name").getAsString();
                if (jobj.has("sharer_full_name") && jobj.get("sharer_full_name") != JsonNull.INSTANCE)
                    feed.sharer_full_name = jobj.get("sharer_full_name").getAsString();
                if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
                    feed.id = jobj.get("id").getAsString();
                if (jobj.has("id_merchant") && jobj.get("id_merchant") != JsonNull.INSTANCE)
                    feed.idMerchant = jobj.get("id_merchant").getAsString();
                if (jobj.has("date_create") && jobj.get("date_create") != JsonNull.INSTANCE)
                    feed.dateCreate = jobj.get("date_create").getAsLong();
                if (jobj.has("date_update") && jobj.get("date_update") != JsonNull.INSTANCE)
                    feed.dateUpdate = jobj.get("date_update").getAsLong();
                if (jobj.has("date_start") && jobj.get("date_start") != JsonNull.INSTANCE)
                    feed.dateStart = jobj.get("date_start").getAsLong();
                if (jobj.has("date_end") && jobj.get("date_end") != JsonNull.INSTANCE)
                    feed.dateEnd = jobj.get("date_end").getAsLong();
                if (jobj.has("name") && jobj.get("name") != JsonNull.INSTANCE)
                    feed.name = jobj.get("name").getAsString();
                if (jobj.has("merchant_quote") && jobj.get("merchant_quote") != JsonNull.INSTANCE)
                    feed.quote = jobj.get("merchant_quote").getAsString();
                if (jobj.has("description") && jobj.get("description") != JsonNull.INSTANCE)
                    feed.description = jobj.get("description").getAsString();
                // One image key fills two fields, image and promo_image, with the same string.
                if (jobj.has("image") && jobj.get("image") != JsonNull.INSTANCE) {
                    feed.image = jobj.get("image").getAsString();
                    feed.promo_image = jobj.get("image").getAsString();
                }
                if (jobj.has("image_width") && jobj.get("image_width") != JsonNull.INSTANCE)
                    feed.imageWidth = jobj.get("image_width").getAsInt();
                if (jobj.has("image_height") && jobj.get("image_height") != JsonNull.INSTANCE)
                    feed.imageHeight = jobj.get("image_height").getAsInt();
                if (jobj.has("my_like") && jobj.get("my_like") != JsonNull.INSTANCE)
                    feed.myLike = jobj.get("my_like").getAsByte();
                if (jobj.has("my_comment") && jobj.get("my_comment") != JsonNull.INSTANCE)
                    feed.myComment = jobj.get("my_comment").getAsByte();
                if (jobj.has("num_likes") && jobj.get("num_likes") != JsonNull.INSTANCE)
                    feed.likes = jobj.get("num_likes").getAsLong();
                if (jobj.has("num_comments") && jobj.get("num_comments") != JsonNull.INSTANCE)
                    feed.comments = jobj.get("num_comments").getAsLong();
                if (jobj.has("id_share") && jobj.get("id_share") != JsonNull.INSTANCE)
                    feed.id_share = jobj.get("id_share").getAsString();
                // merchant_connected is stored as a byte in merchantFollowing, unlike MERCHANTS
                // entries, which turn is_following into a boolean.
                if (jobj.has("merchant_connected") && jobj.get("merchant_connected") != JsonNull.INSTANCE)
                    feed.merchantFollowing = jobj.get("merchant_connected").getAsByte();

                // As for posts, the comments list always exists so it can be shown or appended to
                // without a null check.
                feed.commentsList = new ArrayList<Comment>();
                if (jobj.has("comments") && jobj.get("comments") != JsonNull.INSTANCE) {
                    JsonArray jarr = jobj.getAsJsonArray("comments");
                    parseComments(feed.commentsList, jarr);
                }

                list.add(feed);
            }
        }
    }

    /**
     * Appends one new Merchant per element, each filled by parseMerchant; elements must be JSON
     * objects.
     */
    public static void parseMerchants(ArrayList<Object> list, JsonArray jarray) {
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobj = (JsonObject) jarray.get(i).getAsJsonObject();

            Merchant item = new Merchant();

            parseMerchant(item, jobj);

            list.add(item);
        }
    }

    /**
     * Fills an existing Merchant in place, so it can refresh an object already on screen: keys
     * that are absent or null leave the previous values untouched.
     */
    public static void parseMerchant(Merchant item, JsonObject jobj) {
        if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
            item.id = jobj.get("id").getAsString();
        if (jobj.has("name") && jobj.get("name") != JsonNull.INSTANCE)
            item.name = jobj.get("name").getAsString();
        if (jobj.has("quote") && jobj.get("quote") != JsonNull.INSTANCE)
            item.quote = jobj.get("quote").getAsString();

        if (jobj.has("address") && jobj.get("address") != JsonNull.INSTANCE)
            item.address = jobj.get("address").getAsString();
        if (jobj.has("country") && jobj.get("country") != JsonNull.INSTANCE)
            item.country = jobj.get("country").getAsString();
        if (jobj.has("city") && jobj.get("city") != JsonNull.INSTANCE)
            item.city = jobj.get("city").getAsString();
        if (jobj.has("postal_code") && jobj.get("postal_code") != JsonNull.INSTANCE)
            item.postalCode = jobj.get("postal_code").getAsString();
        if (jobj.has("secondary_email") && jobj.get("secondary_email") != JsonNull.INSTANCE)
            item.secondaryEmail = jobj.get("secondary_email").getAsString();
        if (jobj.has("mobile") && jobj.get("mobile") != JsonNull.INSTANCE)
            item.mobile = jobj.get("mobile").getAsString();
        if (jobj.has("lat") && jobj.get("lat") != JsonNull.INSTANCE)
            item.lat = jobj.get("lat").getAsFloat();
        if (jobj.has("lon") && jobj.get("lon") != JsonNull.INSTANCE)
            item.lon = jobj.get("lon").getAsFloat();
        if (jobj.has("image") && jobj.get("image") != JsonNull.INSTANCE)
            item.pic = jobj.get("image").getAsString();
        if (jobj.has("cover") && jobj.get("cover") != JsonNull.INSTANCE)
            item.cover = jobj.get("cover").getAsString();
        if (jobj.has("my_like") && jobj.get("my_like") != JsonNull.INSTANCE)
            item.myLike = jobj.get("my_like").getAsByte();
        // Both is_following and my_follow set isFollow; only the value 1 counts as true.
        if (jobj.has("is_following") && jobj.get("is_following") != JsonNull.INSTANCE) {
            int following = jobj.get("is_following").getAsInt();
            if (following == 1)
                item.isFollow = true;
            else
                item.isFollow = false;
        }
        // Read after is_following, so when both keys are present my_follow decides, e.g.
        // is_following 1 with my_follow 0 leaves isFollow false.
        if (jobj.has("my_follow") && jobj.get("my_follow") != JsonNull.INSTANCE) {
            int following = jobj.get("my_follow").getAsInt();
            if (following == 1)
                item.isFollow = true;
            else
                item.isFollow = false;
        }

        // hashs is replaced by a new list only when hashtags arrive; otherwise the old list, or
        // null, stays.
        if (jobj.has("hashtags") && jobj.get("hashtags") != JsonNull.INSTANCE) {
            item.hashs = new ArrayList<BasicData>();
            JsonArray jarr = jobj.get("hashtags").getAsJsonArray();
            for (int x = 0; x < jarr.size(); x++) {
                JsonObject jo = (JsonObject) jarr.get(x);
                // Merchant hashtags use the key "tag"; each element is cast straight to JsonObject
                // and must hold non-null id and tag.
                item.hashs.add(new BasicData(jo.get("id").getAsString(), jo.get("tag").getAsString()));
            }
        }

        if (jobj.has("tot_points") && jobj.get("tot_points") != JsonNull.INSTANCE)
            item.points = jobj.get("tot_points").getAsLong();
        if (jobj.has("tot_promotions") && jobj.get("tot_promotions") != JsonNull.INSTANCE)
            item.offers = jobj.get("tot_promotions").getAsLong();
        if (jobj.has("tot_followers") && jobj.get("tot_followers") != JsonNull.INSTANCE)
            item.schoppers = jobj.get("tot_followers").getAsLong();
        // tags is the sum of promotions and posts and is set only when both are present and
        // non-null, e.g. tot_promotions 3 and tot_posts 4 give 7.
        if (jobj.has("tot_promotions") && jobj.has("tot_posts") && jobj.get("tot_posts") != JsonNull.INSTANCE && jobj.get("tot_promotions") != JsonNull.INSTANCE)
            item.tags = jobj.get("tot_promotions").getAsLong() + jobj.get("tot_posts").getAsLong();

        if (jobj.has("date_terms") && jobj.get("date_terms") != JsonNull.INSTANCE)
            item.dateTerms = jobj.get("date_terms").getAsString();
        if (jobj.has("date_login") && jobj.get("date_login") != JsonNull.INSTANCE)
            item.dateLogin = jobj.get("date_login").getAsString();

        // Read after tot_points, so when both keys exist this int value wins, e.g. tot_points 500
        // and points 20 leave points at 20.
        if (jobj.has("points") && jobj.get("points") != JsonNull.INSTANCE)
            item.points = jobj.get("points").getAsInt();
        if (jobj.has("web") && jobj.get("web") != JsonNull.INSTANCE)
            item.web = jobj.get("web").getAsString();
    }

    /**
     * Appends one Comment per element to the caller's list; an empty array adds nothing.
     */
    public static void parseComments(ArrayList<Comment> list, JsonArray jarr) {
        for (int x = 0; x < jarr.size(); x++) {
            JsonObject jo = (JsonObject) jarr.get(x).getAsJsonObject();
            Comment item = new Comment();
            if (jo.has("id") && jo.get("id") != JsonNull.INSTANCE)
                item.id = jo.get("id").getAsString();
            if (jo.has("id_user") && jo.get("id_user") != JsonNull.INSTANCE)
                item.idUser = jo.get("id_user").getAsString();
            if (jo.has("user_name") && jo.get("user_name") != JsonNull.INSTANCE)
                item.userName = jo.get("user_name").getAsString();
            if (jo.has("full_name") && jo.get("full_name") != JsonNull.INSTANCE)
                item.fullName = jo.get("full_name").getAsString();
            if (jo.has("user_pic") && jo.get("user_pic") != JsonNull.INSTANCE)
                item.pic = jo.get("user_pic").getAsString();
            if (jo.has("tag_line") && jo.get("tag_line") != JsonNull.INSTANCE)
                item.tagLine = jo.get("tag_line").getAsString();
            if (jo.has("connected") && jo.get("connected") != JsonNull.INSTANCE) {
                // Any value of 1 or more means connected, unlike the consumer and notification
                // flags, which require exactly 1.
                byte b = jo.get("connected").getAsByte();
                item.connected = (b >= 1) ? true : false;
            }

            list.add(item);
        }
    }

    /**
     * Fills a caller-supplied Consumer in place; keys that are absent or null leave its earlier
     * values.
     */
    public static void parseConsumerJson(Consumer item, JsonObject jobj) {
        if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
            item.id = jobj.get("id").getAsString();
        if (jobj.has("username") && jobj.get("username") != JsonNull.INSTANCE) {
            item.userName = jobj.get("username").getAsString();
        }
        if (jobj.has("full_name") && jobj.get("full_name") != JsonNull.INSTANCE) {
            item.fullName = jobj.get("full_name").getAsString();
        }
        if (jobj.has("image") && jobj.get("image") != JsonNull.INSTANCE) {
            item.pic = jobj.get("image").getAsString();
        }
        if (jobj.has("cover") && jobj.get("cover") != JsonNull.INSTANCE) {
            item.cover = jobj.get("cover").getAsString();
        }
        if (jobj.has("quote") && jobj.get("quote") != JsonNull.INSTANCE) {
            item.quote = jobj.get("quote").getAsString();
        }
        if (jobj.has("tot_schnaps") && jobj.get("tot_schnaps") != JsonNull.INSTANCE) {
            // The tot_ counters are all read as longs.
            item.schnaps = jobj.get("tot_schnaps").getAsLong();
        }
        if (jobj.has("tot_followers") && jobj.get("tot_followers") != JsonNull.INSTANCE) {
            item.followers = jobj.get("tot_followers").getAsLong();
        }
        if (jobj.has("tot_following") && jobj.get("tot_following") != JsonNull.INSTANCE) {
            item.following = jobj.get("tot_following").getAsLong();
        }
        if (jobj.has("tot_schmiles") && jobj.get("tot_schmiles") != JsonNull.INSTANCE) {
            item.schmiles = jobj.get("tot_schmiles").getAsLong();
        }
        if (jobj.has("is_connected") && jobj.get("is_connected") != JsonNull.INSTANCE) {
            // Only exactly 1 sets isConnected true; 0 or 2 set false.
            item.isConnected = (jobj.get("is_connected").getAsByte() == 1);
        }
        if (jobj.has("my_like") && jobj.get("my_like") != JsonNull.INSTANCE) {
            // my_like is kept as an int here, while the feed and merchant parsers store it as a
            // byte.
            item.myLike = jobj.get("my_like").getAsInt();
        }
        if (jobj.has("country") && jobj.get("country") != JsonNull.INSTANCE) {
            item.country = jobj.get("country").getAsString();
        }
        if (jobj.has("city") && jobj.get("city") != JsonNull.INSTANCE) {
            item.city = jobj.get("city").getAsString();
        }
        if (jobj.has("address") && jobj.get("address") != JsonNull.INSTANCE) {
            item.address = jobj.get("address").getAsString();
        }
        if (jobj.has("date_birth") && jobj.get("date_birth") != JsonNull.INSTANCE) {
            item.dateBirth = jobj.get("date_birth").getAsString();
        }
        if (jobj.has("mobile") && jobj.get("mobile") != JsonNull.INSTANCE) {
            item.mobile = jobj.get("mobile").getAsString();
        }
        if (jobj.has("is_private") && jobj.get("is_private") != JsonNull.INSTANCE) {
            // Only 1 makes the profile private; any other number clears the flag.
            item.isPrivate = (jobj.get("is_private").getAsInt() == 1);
        }
        if (jobj.has("date_terms") && jobj.get("date_terms") != JsonNull.INSTANCE) {
            item.dateTerms = jobj.get("date_terms").getAsString();
        }
        if (jobj.has("date_login") && jobj.get("date_login") != JsonNull.INSTANCE) {
            item.dateLogin = jobj.get("date_login").getAsString();
        }
        // Brands are appended to item.topBrands, so that list must already exist when the array is
        // non-empty, and repeated calls on one Consumer add duplicates.
        if (jobj.has("brands") && jobj.get("brands") != JsonNull.INSTANCE) {
            JsonArray jarr = jobj.get("brands").getAsJsonArray();
            parseBrandsJson(item.topBrands, jarr);
        }
    }

    /**
     * Appends one new Consumer per element, each filled by parseConsumerJson, to an Object list.
     */
    public static void parseConsumersJson(ArrayList<Object> list, JsonArray jarray) {
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobj = jarray.get(i).getAsJsonObject();
            Consumer item = new Consumer();
            parseConsumerJson(item, jobj);
            list.add(item);
        }
    }

    /**
     * This appends to list without clearing it first; keys as in a merchant's customer object.
     */
    public static void parseCustomersJson(ArrayList<Customer> list, JsonArray jarray) {
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobj = jarray.get(i).getAsJsonObject();
            Customer item = new Customer();
            if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
                item.id = jobj.get("id").getAsString();
            if (jobj.has("user_name") && jobj.get("user_name") != JsonNull.INSTANCE)
                item.userName = jobj.get("user_name").getAsString();
            if (jobj.has("full_name") && jobj.get("full_name") != JsonNull.INSTANCE)
                item.fullName = jobj.get("full_name").getAsString();
            // Customers use the key "pic" for their picture, where consumers use "image".
            if (jobj.has("pic") && jobj.get("pic") != JsonNull.INSTANCE)
                item.pic = jobj.get("pic").getAsString();
            list.add(item);
        }
    }

    /**
     * Appends one Brand per element; fields missing from an element keep the Brand defaults.
     */
    public static void parseBrandsJson(ArrayList<Brand> list, JsonArray jarray) {
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobj = jarray.get(i).getAsJsonObject();

            Brand item = new Brand();
            if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
                item.id = jobj.get("id").getAsString();
            if (jobj.has("is_brand") && jobj.get("is_brand") != JsonNull.INSTANCE)
                item.isBrand = jobj.get("is_brand").getAsByte();
            if (jobj.has("name") && jobj.get("name") != JsonNull.INSTANCE)
                item.name = jobj.get("name").getAsString();
            // The picture comes from the image_name key.
            if (jobj.has("image_name") && jobj.get("image_name") != JsonNull.INSTANCE) {
                item.pic = jobj.get("image_name").getAsString();
            }
            if (jobj.has("hits") && jobj.get("hits") != JsonNull.INSTANCE)
                item.hits = jobj.get("hits").getAsLong();
            if (jobj.has("city") && jobj.get("city") != JsonNull.INSTANCE)
                item.city = jobj.get("city").getAsString();
            if (jobj.has("address") && jobj.get("address") != JsonNull.INSTANCE)
                item.address = jobj.get("address").getAsString();

            list.add(item);
        }
    }

    /**
     * Fills the card's id, name, end date and points from one object, leaving other fields as they
     * were.
     */
    public static void parseCardJson(Card card, JsonObject jobj) {
        if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
            card.id = jobj.get("id").getAsString();
        if (jobj.has("name") && jobj.get("name") != JsonNull.INSTANCE)
            card.name = jobj.get("name").getAsString();
        // dateEnd is read as a long, so the server must send a number or numeric string.
        if (jobj.has("date_end") && jobj.get("date_end") != JsonNull.INSTANCE)
            card.dateEnd = jobj.get("date_end").getAsLong();
        // points is checked only for presence, so a JSON null value here throws.
        if (jobj.has("points"))
            card.points = jobj.get("points").getAsInt();
    }

    /**
     * Appends one BasicData per element, using the "hashtag" key for the name as the feed parser
     * does.
     */
    public static void parseHashTags(ArrayList<BasicData> list, JsonArray jarr) {
        for (int x = 0; x < jarr.size(); x++) {
            JsonObject jobj = jarr.get(x).getAsJsonObject();
            BasicData item = new BasicData();
            if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
                item.id = jobj.get("id").getAsString();
            if (jobj.has("hashtag") && jobj.get("hashtag") != JsonNull.INSTANCE)
                item.name = jobj.get("hashtag").getAsString();
            // The hit count goes into xtra and the follow value into follow, both as longs.
            if (jobj.has("hits") && jobj.get("hits") != JsonNull.INSTANCE)
                item.xtra = jobj.get("hits").getAsLong();
            if (jobj.has("follow") && jobj.get("follow") != JsonNull.INSTANCE)
                item.follow = jobj.get("follow").getAsLong();

            list.add(item);
        }
    }

    /**
     * Appends one Promotion per element, including its comments and keywords; elements must be
     * JSON objects.
     */
    public static void parsePromosJson(ArrayList<Promotion> list, JsonArray jarray) {
        for (int i = 0; i < jarray.size(); i++) {
            JsonObject jobj = jarray.get(i).getAsJsonObject();

            Promotion item = new Promotion();
            if (jobj.has("id") && jobj.get("id") != JsonNull.INSTANCE)
                item.id = jobj.get("id").getAsString();
            if (jobj.has("id_merchant") && jobj.get("id_merchant") != JsonNull.INSTANCE)
                item.idMerchant = jobj.get("id_merchant").getAsString();
            if (jobj.has("date_create") && jobj.get("date_create") != JsonNull.INSTANCE)
                item.dateCreate = jobj.get("date_create").getAsLong();
            if (jobj.has("date_update") && jobj.get("date_update") != JsonNull.INSTANCE)
                item.dateUpdate = jobj.get("date_update").getAsLong();
            if (jobj.has("date_start") && jobj.get("date_start") != JsonNull.INSTANCE)
                item.dateStart = jobj.get("date_start").getAsLong();
            if (jobj.has("date_end") && jobj.get("date_end") != JsonNull.INSTANCE)
                item.dateEnd = jobj.get("date_end").getAsLong();
            if (jobj.has("name") && jobj.get("name") != JsonNull.INSTANCE)
                item.name = jobj.get("name").getAsString();
            if (jobj.has("description") && jobj.get("description") != JsonNull.INSTANCE)
                item.description = jobj.get("description").getAsString();
            if (jobj.has("image") && jobj.get("image") != JsonNull.INSTANCE)
                item.image = jobj.get("image").getAsString();
            if (jobj.has("image_width") && jobj.get("image_width") != JsonNull.INSTANCE)
                item.imageWidth = jobj.get("image_width").getAsInt();
            if (jobj.has("image_height") && jobj.get("image_height") != JsonNull.INSTANCE)
                item.imageHeight = jobj.get("image_height").getAsInt();
            if (jobj.has("my_like") && jobj.get("my_like") != JsonNull.INSTANCE)
                item.myLike = jobj.get("my_like").getAsByte();
            if (jobj.has("my_comment") && jobj.get("my_comment") != JsonNull.INSTANCE)
                item.myComment = jobj.get("my_comment").getAsByte();
            if (jobj.has("num_likes") && jobj.get("num_likes") != JsonNull.INSTANCE)
                item.likes = jobj.get("num_likes").getAsLong();
            if (jobj.has("num_comments") && jobj.get("num_comments") != JsonNull.INSTANCE)
                item.comments = jobj.get("num_comments").getAsLong();
            // merchant_connected is stored as a byte flag, as in PROMOTION feed entries.
            if (jobj.has("merchant_connected") && jobj.get("merchant_connected") != JsonNull.INSTANCE)
                item.merchantFollowing = jobj.get("merchant_connected").getAsByte();

            // commentsList always exists, empty when no comments arrive.
            item.commentsList = new ArrayList<Comment>();
            if (jobj.has("comments") && jobj.get("comments") != JsonNull.INSTANCE) {
                JsonArray jarr = jobj.getAsJsonArray("comments");
                parseComments(item.commentsList, jarr);
            }


            // keywords is created only when hashtags arrive, so it stays null otherwise.
            if (jobj.has("hashtags") && jobj.get("hashtags") != JsonNull.INSTANCE) {
                item.keywords = new ArrayList<BasicData>();
                JsonArray jarr = jobj.get("hashtags").getAsJsonArray();
                for (int x = 0; x < jarr.size(); x++) {
                    JsonObject jo = (JsonObject) jarr.get(x);
                    String tag = null;
                    // Accepts either key: "tag" is tried first, then "hashtag", e.g. an element
                    // holding both uses tag.
                    if (jo.has("tag"))
                        tag = jo.get("tag").getAsString();
                    else if (jo.has("hashtag"))
                        tag = jo.get("hashtag").getAsString();
                    // Elements with neither key are skipped; kept ones must still carry a non-null
                    // id.
                    if (tag != null)
                        item.keywords.add(new BasicData(jo.get("id").getAsString(), tag));
                }
            }

            list.add(item);
        }
    }
}
