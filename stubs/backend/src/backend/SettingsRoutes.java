// Stand-in for the app's backend (https://api.backend.example/v2/): the account settings and the
// notifications list. DELETE user, PUT user/password, PUT user/email, GET/PUT user/notifications/prefs,
// GET user/notifications. The notifications are made from the data itself (who follows, smiles at,
// comments on or shares what of the caller's, new posts and promotions reaching the caller), newest first.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SettingsRoutes {

    private SettingsRoutes() {
    }

    /** The preference keys each kind of account has (ConsumerNotificationsFragment, MerchantNotificationsFragment). */
    static final List<String> CONSUMER_PREFS = Arrays.asList("FOLLOW_CONSUMER", "COMMENT_POST", "POST", "PROMO_MERCHANT",
            "LIKE_POST", "FW_POST", "LOOK_PROFILE", "CARD_MERCHANT");
    static final List<String> MERCHANT_PREFS = Arrays.asList("LIKE_ON_MERCH", "FOLLOW_ON_MERCH", "COMMENT_ON_MERCH",
            "POST_ON_MERCH", "FW_ON_MERCH", "LOOK_ON_MERCH");

    static void register(Router router) {
        router.add("DELETE", "user", r -> {
            Store.Account a = r.user();
            a.status = "deleted";
            r.store.tokens.values().removeIf(a.id::equals);
            return null;
        });
        router.add("PUT", "user/password", SettingsRoutes::changePassword);
        router.add("PUT", "user/email", SettingsRoutes::changeEmail);
        router.add("GET", "user/notifications/prefs", r -> {
            JsonObject o = new JsonObject();
            o.add("prefs", prefsJson(prefs(r.store, r.user())));
            return o;
        });
        router.add("PUT", "user/notifications/prefs", SettingsRoutes::updatePrefs);
        router.add("GET", "user/notifications", SettingsRoutes::notifications);
    }

    /** Body {"old_password","new_password"}, both plain. 106 when the old one is wrong. */
    static Object changePassword(Router.Req r) throws Router.ApiError {
        Store.Account a = r.user();
        String old = r.required("old_password");
        String pw = r.required("new_password");
        if (!Store.md5Hex(old).equalsIgnoreCase(a.passwordMd5)) throw new Router.ApiError(Store.ERR_PASSWORD_OLD, "wrong old password");
        if (!AccountRoutes.PASSWORD.matcher(pw).matches()) throw new Router.ApiError(Store.ERR_INVALID_DATA, "weak password");
        a.passwordMd5 = Store.md5Hex(pw);
        return null;
    }

    /** Body {"email"}. 107 when another account has it. */
    static Object changeEmail(Router.Req r) throws Router.ApiError {
        Store.Account a = r.user();
        String email = r.required("email");
        if (!AccountRoutes.EMAIL.matcher(email).matches()) throw new Router.ApiError(Store.ERR_INVALID_EMAIL, "bad email");
        Store.Account other = r.store.accountByEmail(email);
        if (other != null && other != a) throw new Router.ApiError(Store.ERR_EMAIL_TAKEN, "email taken");
        a.email = email;
        JsonObject o = new JsonObject();
        o.addProperty("email", a.email);
        return o;
    }

    /** The account's preferences, every key of its kind (on until turned off). */
    static Map<String, Integer> prefs(Store s, Store.Account a) {
        Map<String, Integer> p = s.notificationPrefs.computeIfAbsent(a.id, k -> new LinkedHashMap<>());
        for (String k : a.isConsumer() ? CONSUMER_PREFS : MERCHANT_PREFS) p.putIfAbsent(k, 1);
        return p;
    }

    static JsonObject prefsJson(Map<String, Integer> p) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Integer> e : p.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    /** Body {"<KEY>":0|1,...}: only the account's own keys; the reply holds them all. */
    static Object updatePrefs(Router.Req r) throws Router.ApiError {
        Map<String, Integer> p = prefs(r.store, r.user());
        JsonObject body = r.bodyObject();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!p.containsKey(e.getKey())) throw new Router.ApiError(Store.ERR_INVALID_DATA, "unknown preference " + e.getKey());
            try {
                p.put(e.getKey(), e.getValue().getAsInt() == 1 ? 1 : 0);
            } catch (RuntimeException ex) {
                throw new Router.ApiError(Store.ERR_INVALID_DATA, "bad value for " + e.getKey());
            }
        }
        JsonObject o = new JsonObject();
        o.add("prefs", prefsJson(p));
        return o;
    }

    // ---------------------------------------------------------------- the notifications list

    /** GET user/notifications?page&rows&timestamp&type=ALL: {Notification} items, newest first. */
    static Object notifications(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Account me = r.user();
        long cutoff = r.cutoff();
        List<Paging.Timed> items = new ArrayList<>();
        if (me instanceof Store.Consumer) consumerNotifications(s, me.id, items);
        else merchantNotifications(s, me.id, items);
        items.removeIf(t -> t.time > cutoff);
        items.sort(SearchRoutes.newestFirst());
        return Paging.pageTimed(r, items, "notifications");
    }

    static void consumerNotifications(Store s, String me, List<Paging.Timed> items) {
        for (String id : s.followConsumer.sources(me))
            add(s, items, me, id, "FOLLOW_CONSUMER", id, "started following you", s.followConsumer.time(id, me));
        for (String id : s.smileConsumer.sources(me))
            add(s, items, me, id, "LOOK_PROFILE", id, "smiled at your profile", s.smileConsumer.time(id, me));
        for (Store.Post p : s.postsByConsumer(me)) {
            for (String id : s.smilePost.sources(p.id))
                add(s, items, me, id, "LIKE_POST", p.id, "smiled at your post", s.smilePost.time(id, p.id));
            for (Store.Comment c : s.commentsOf(p.id, null))
                add(s, items, me, c.userId, "COMMENT_POST", p.id, "commented on your post", c.created);
        }
        for (Store.Post p : s.posts.values()) {
            Store.Post orig = p.originalPostId == null ? null : s.livePost(p.originalPostId);
            if (s.livePost(p.id) == null) continue;
            if (orig != null && me.equals(orig.consumerId))
                add(s, items, me, p.consumerId, "FW_POST", p.id, "shared your post", p.created);
            boolean followed = s.followConsumer.has(me, p.consumerId) || (p.merchantId != null && s.followMerchant.has(me, p.merchantId));
            for (String hid : p.hashtagIds) followed |= s.followHashtag.has(me, hid);
            if (followed && orig == null && !s.ignoredPost.has(me, p.id))
                add(s, items, me, p.consumerId, "POST", p.id, "posted a new photo", p.created);
        }
        for (Store.Promotion p : s.promotions.values())
            if (s.followMerchant.has(me, p.merchantId) && p.dateStart <= s.now())
                add(s, items, me, p.merchantId, "PROMO_MERCHANT", p.id, "has a new promotion: " + p.name, Math.max(p.created, p.dateStart));
        for (Store.Card c : s.cards.values())
            if (c.points.getOrDefault(me, 0) > 0)
                add(s, items, me, c.merchantId, "CARD_MERCHANT", c.id, "gave you stars on the " + c.name, c.created);
    }

    static void merchantNotifications(Store s, String me, List<Paging.Timed> items) {
        for (String id : s.followMerchant.sources(me))
            add(s, items, me, id, "FOLLOW_ON_MERCH", id, "started following you", s.followMerchant.time(id, me));
        for (String id : s.smileMerchant.sources(me))
            add(s, items, me, id, "LIKE_ON_MERCH", id, "smiled at you", s.smileMerchant.time(id, me));
        for (Store.Post p : s.posts.values())
            if (me.equals(p.merchantId) && s.livePost(p.id) != null)
                add(s, items, me, p.consumerId, "POST_ON_MERCH", p.consumerId, "posted a photo at your place", p.created);
        for (Store.Promotion p : s.promotions.values()) {
            if (!me.equals(p.merchantId)) continue;
            for (Store.Comment c : s.commentsOf(null, p.id))
                add(s, items, me, c.userId, "COMMENT_ON_MERCH", c.userId, "commented on " + p.name, c.created);
            for (Store.PromoShare sh : s.shares.values())
                if (p.id.equals(sh.promotionId))
                    add(s, items, me, sh.consumerId, "FW_ON_MERCH", sh.consumerId, "shared " + p.name, sh.created);
        }
    }

    /** One {Notification}: its message starts with the sender's name, as the client's cell requires. */
    static void add(Store s, List<Paging.Timed> items, String me, String senderId, String area, String idArea, String text, long time) {
        Store.Account sender = s.account(senderId);
        if (sender == null || !s.active(sender) || me.equals(senderId)) return;
        String name = sender instanceof Store.Consumer ? ((Store.Consumer) sender).username : ((Store.Merchant) sender).name;
        JsonObject o = new JsonObject();
        o.addProperty("id", area + "-" + idArea + "-" + senderId);
        o.addProperty("id_receiver", me);
        o.addProperty("id_sender", senderId);
        o.addProperty("sender_name", name);
        Views.put(o, "sender_image", sender.image);
        o.addProperty("sender_is_consumer", sender.isConsumer() ? 1 : 0);
        o.addProperty("type", sender.isConsumer() ? "CONSUMER" : "MERCHANT");
        o.addProperty("area", area);
        o.addProperty("id_area", idArea);
        o.addProperty("message", name + " " + text);
        o.addProperty("date_create", time);
        items.add(new Paging.Timed(time, 0, () -> o));
    }
}
