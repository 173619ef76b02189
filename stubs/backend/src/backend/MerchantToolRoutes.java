// Stand-in for the app's backend (https://api.backend.example/v2/): the merchant's tools and settings.
// With a merchant token: POST merchant/card, POST merchant/promotion, PUT merchant/promotion/{id},
// GET merchant/customer/{id}/redeem/info, PUT merchant/customer/{id}/redeem/{points}/card/{cardId}.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class MerchantToolRoutes {

    private MerchantToolRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "merchant/card", MerchantToolRoutes::createCard);
        router.add("POST", "merchant/promotion", r -> savePromotion(r, null));
        router.add("PUT", "merchant/promotion/{id}", r -> {
            Store.Promotion p = r.store.promotions.get(r.param("id"));
            if (p == null || !p.merchantId.equals(r.merchant().id)) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no promotion " + r.param("id"));
            return savePromotion(r, p);
        });
        router.add("GET", "merchant/customer/{id}/redeem/info", MerchantToolRoutes::redeemInfo);
        router.add("PUT", "merchant/customer/{id}/redeem/{points}/card/{cardId}", MerchantToolRoutes::redeem);
    }

    static long time(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    /** The hashtag ids of the body's array under key ([{"id","name"}]: a known id, or a new "$tag" name); null when absent. */
    static List<String> keywords(Store s, JsonObject b, String key) throws Router.ApiError {
        if (!b.has(key) || !b.get(key).isJsonArray()) return null;
        List<String> ids = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray(key)) {
            JsonObject t = e.getAsJsonObject();
            String id = t.has("id") && !t.get("id").isJsonNull() ? t.get("id").getAsString() : null;
            String name = t.has("name") && !t.get("name").isJsonNull() ? t.get("name").getAsString().trim() : null;
            if (id == null || !s.hashtags.containsKey(id)) id = MerchantRoutes.hashtagNamed(s, name);
            if (!ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    /**
     * Dates are the client's local midnights, so a day is compared with a day's slack: 110 when the end day
     * is before today, 109 when the start is after the end, 108 when the start day is before the
     * publication (now for a new promotion, its creation for an existing one).
     */
    static void checkDates(Store s, long start, long end, long published) throws Router.ApiError {
        if (end + Store.DAY <= s.now()) throw new Router.ApiError(Store.ERR_END_BEFORE_NOW, "end before today");
        if (start > end) throw new Router.ApiError(Store.ERR_START_AFTER_END, "start after end");
        if (start + Store.DAY <= published) throw new Router.ApiError(Store.ERR_START_BEFORE_ACTIVE, "start before publication");
    }

    /** Body {"name","date_start","date_end","keywords"?}; a date_start of 0 is now. */
    static Object createCard(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Merchant me = r.merchant();
        JsonObject b = r.bodyObject();
        String name = r.required("name");
        long end = time(b, "date_end");
        long start = time(b, "date_start") == 0 ? s.now() : time(b, "date_start");
        if (end == 0) throw new Router.ApiError(Store.ERR_MISSING, "missing date_end");
        checkDates(s, start, end, s.now() - Store.DAY);
        keywords(s, b, "keywords");
        Store.Card c = new Store.Card();
        c.id = s.newId();
        c.merchantId = me.id;
        c.name = name;
        c.dateStart = start;
        c.dateEnd = end;
        c.created = s.now();
        s.cards.put(c.id, c);
        return null;
    }

    /** Body {"name","description","date_start","date_end","keywords"?,"pic"?}; on update what is left out is kept. */
    static Object savePromotion(Router.Req r, Store.Promotion p) throws Router.ApiError {
        Store s = r.store;
        Store.Merchant me = r.merchant();
        JsonObject b = r.bodyObject();
        String name = r.required("name");
        String description = r.required("description");
        long start = time(b, "date_start");
        long end = time(b, "date_end");
        if (start == 0 || end == 0) throw new Router.ApiError(Store.ERR_MISSING, "missing dates");
        checkDates(s, start, end, p == null ? s.now() : p.created);
        List<String> keywords = keywords(s, b, "keywords");
        String pic = r.str("pic");
        Images.Img img = pic == null ? null : s.images.putBase64(pic);
        if (p == null) {
            p = new Store.Promotion();
            p.id = s.newId();
            p.merchantId = me.id;
            p.created = s.now();
            s.promotions.put(p.id, p);
        }
        p.name = name;
        p.description = description;
        p.dateStart = start;
        p.dateEnd = end;
        p.updated = s.now();
        if (keywords != null) p.keywordIds = keywords;
        if (img != null) {
            p.image = img.url;
            p.width = img.width;
            p.height = img.height;
        }
        return null;
    }

    /** This customer's activity with the merchant, its name and picture, and its stars on the merchant's current card. */
    static Object redeemInfo(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Merchant me = r.merchant();
        Store.Consumer c = s.activeConsumer(r.param("id"));
        if (c == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no consumer " + r.param("id"));
        int smiles = s.smileMerchant.has(c.id, me.id) ? 1 : 0;
        int postComments = 0;
        int promoComments = 0;
        int shares = 0;
        for (Store.Post p : s.posts.values())
            if (me.id.equals(p.merchantId) && s.livePost(p.id) != null)
                for (Store.Comment cm : s.commentsOf(p.id, null)) if (c.id.equals(cm.userId)) postComments++;
        for (Store.Promotion p : s.promotions.values()) {
            if (!me.id.equals(p.merchantId)) continue;
            if (s.smilePromotion.has(c.id, p.id)) smiles++;
            for (Store.Comment cm : s.commentsOf(null, p.id)) if (c.id.equals(cm.userId)) promoComments++;
            for (Store.PromoShare sh : s.shares.values()) if (p.id.equals(sh.promotionId) && c.id.equals(sh.consumerId)) shares++;
        }
        int redeemed = s.cardsRedeemed.getOrDefault(me.id + "|" + c.id, 0);
        long points = 10L * redeemed;
        for (Store.Card card : s.cards.values()) if (me.id.equals(card.merchantId)) points += card.points.getOrDefault(c.id, 0);
        JsonObject stats = new JsonObject();
        stats.addProperty("tot_smiles", smiles);
        stats.addProperty("tot_posts_comments", postComments);
        stats.addProperty("tot_shares_comments", promoComments);
        stats.addProperty("tot_points", points);
        stats.addProperty("tot_cards", redeemed);
        stats.addProperty("tot_shares", shares);
        JsonObject customer = new JsonObject();
        Views.put(customer, "user_name", c.username);
        Views.put(customer, "full_name", c.fullName);
        Views.put(customer, "pic", c.image);
        JsonObject o = new JsonObject();
        o.add("stats", stats);
        o.add("customer", customer);
        Store.Card card = s.currentCard(me.id);
        if (card == null) {
            o.add("card", null);
        } else {
            JsonObject jc = new JsonObject();
            jc.addProperty("id", card.id);
            jc.addProperty("name", card.name);
            jc.addProperty("start", card.dateStart);
            jc.addProperty("end", card.dateEnd);
            jc.addProperty("points", card.points.getOrDefault(c.id, 0));
            o.add("card", jc);
        }
        return o;
    }

    /** Adds stars to the customer's card; at ten the card counts as redeemed and starts again from none. */
    static Object redeem(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Merchant me = r.merchant();
        Store.Consumer c = s.activeConsumer(r.param("id"));
        Store.Card card = s.cards.get(r.param("cardId"));
        if (c == null || card == null || !me.id.equals(card.merchantId)) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no such customer or card");
        int add;
        try {
            add = Integer.parseInt(r.param("points"));
        } catch (NumberFormatException e) {
            throw new Router.ApiError(Store.ERR_INVALID_DATA, "bad points " + r.param("points"));
        }
        int total = card.points.getOrDefault(c.id, 0) + add;
        if (add < 1 || total > 10) throw new Router.ApiError(Store.ERR_INVALID_DATA, "points out of range");
        if (total == 10) {
            s.cardsRedeemed.merge(me.id + "|" + c.id, 1, Integer::sum);
            total = 0;
        }
        card.points.put(c.id, total);
        return null;
    }
}
