// Stand-in for the app's backend (https://api.backend.example/v2/): the merchants' screens.
// GET merchant/{id}/public, GET merchant/{id}/offers, GET posts (filtered), and with a merchant token
// PUT merchant, GET merchant/myoffers, GET merchant/customers, GET merchant/stats.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class MerchantRoutes {

    private MerchantRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "merchant/{id}/public", r -> {
            Store.Consumer viewer = r.consumerOrNull();
            Store.Merchant m = merchant(r, r.param("id"));
            return Views.merchant(r.store, m, viewer, viewer != null, m.id.equals(r.user().id));
        });
        router.add("GET", "merchant/{id}/offers", r -> {
            Store.Consumer viewer = r.consumerOrNull();
            Store.Merchant m = merchant(r, r.param("id"));
            return offers(r, m, true, viewer);
        });
        router.add("GET", "merchant/myoffers", r -> offers(r, r.merchant(), !"ARCHIVE".equals(r.q("datestatus")), null));
        router.add("GET", "posts", MerchantRoutes::posts);
        router.add("PUT", "merchant", MerchantRoutes::update);
        router.add("GET", "merchant/customers", MerchantRoutes::customers);
        router.add("GET", "merchant/stats", MerchantRoutes::stats);
        MerchantToolRoutes.register(router);
    }

    static Store.Merchant merchant(Router.Req r, String id) throws Router.ApiError {
        Store.Merchant m = r.store.activeMerchant(id);
        if (m == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no merchant " + id);
        return m;
    }

    /** A merchant's promotions, newest first: live ones (not yet ended) or ended ones; with the live ones its current card. */
    static Object offers(Router.Req r, Store.Merchant m, boolean live, Store.Consumer viewer) throws Router.ApiError {
        Store s = r.store;
        long cutoff = r.cutoff();
        List<Store.Promotion> l = new ArrayList<>();
        for (Store.Promotion p : s.promotions.values())
            if (m.id.equals(p.merchantId) && p.created <= cutoff && (p.dateEnd >= s.now()) == live) l.add(p);
        l.sort(Comparator.comparingLong((Store.Promotion p) -> p.created).reversed());
        JsonObject o = Paging.page(r, l, "promotions", p -> Views.promotionFields(s, p, viewer));
        Store.Card c = live ? s.currentCard(m.id) : null;
        if (c == null) {
            o.add("card", null);
        } else {
            JsonObject card = new JsonObject();
            card.addProperty("id", c.id);
            card.addProperty("name", c.name);
            card.addProperty("date_end", c.dateEnd);
            card.addProperty("points", s.cardPoints(m.id, Views.viewerId(viewer)));
            o.add("card", card);
        }
        return o;
    }

    /** Posts (POSTS entries only) with at most one filter: brand, merchant, smile (posts a consumer smiled), consumer, post or tag. */
    static Object posts(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer viewer = r.consumerOrNull();
        long cutoff = r.cutoff();
        String smile = r.q("smile");
        List<Store.Post> l = new ArrayList<>();
        for (Store.Post p : s.posts.values()) {
            if (!s.visibleTo(p, viewer) || p.created > cutoff) continue;
            if (r.q("onlywithimg") != null && p.image == null) continue;
            if (r.q("brand") != null && !r.q("brand").equals(p.brandId)) continue;
            if (r.q("merchant") != null && !r.q("merchant").equals(p.merchantId)) continue;
            if (smile != null && !s.smilePost.has(smile, p.id)) continue;
            if (r.q("consumer") != null && !r.q("consumer").equals(p.consumerId)) continue;
            if (r.q("post") != null && !r.q("post").equals(p.id)) continue;
            if (r.q("tag") != null && !p.hashtagIds.contains(r.q("tag"))) continue;
            l.add(p);
        }
        l.sort(Comparator.comparingLong((Store.Post p) -> p.created).reversed());
        return Paging.page(r, l, "entries", p -> Views.postEntry(s, p, viewer));
    }

    /**
     * Body: any of pic, cover (base64), name, quote, mobile, address, city, secondary_email, postal_code,
     * country, web, hashtags ([{"id","name"}]: a known id, or a new "$tag" name), lat/lon (0,0 = unchanged).
     * Reply {"image_name","cover"}: the new URLs, or "" when unchanged.
     */
    static Object update(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Merchant me = r.merchant();
        JsonObject b = r.bodyObject();
        List<String> tags = MerchantToolRoutes.keywords(s, b, "hashtags");
        // Decode both pictures before changing anything, so a bad one changes nothing.
        String pic = r.str("pic");
        String cover = r.str("cover");
        Images.Img picImg = pic == null ? null : s.images.putBase64(pic);
        Images.Img coverImg = cover == null ? null : s.images.putBase64(cover);
        if (r.str("name") != null) me.name = r.str("name");
        if (r.str("quote") != null) me.quote = r.str("quote");
        if (r.str("mobile") != null) me.mobile = r.str("mobile");
        if (r.str("address") != null) me.address = r.str("address");
        if (r.str("city") != null) me.city = r.str("city");
        if (r.str("secondary_email") != null) me.secondaryEmail = r.str("secondary_email");
        if (r.str("postal_code") != null) me.postalCode = r.str("postal_code");
        if (r.str("country") != null) me.country = r.str("country");
        if (r.str("web") != null) me.web = r.str("web");
        if (tags != null) me.hashtagIds = tags;
        if (b.has("lat") && b.has("lon") && (b.get("lat").getAsDouble() != 0 || b.get("lon").getAsDouble() != 0)) {
            me.lat = b.get("lat").getAsDouble();
            me.lon = b.get("lon").getAsDouble();
        }
        if (picImg != null) me.image = picImg.url;
        if (coverImg != null) me.cover = coverImg.url;
        JsonObject o = new JsonObject();
        o.addProperty("image_name", picImg == null ? "" : picImg.url);
        o.addProperty("cover", coverImg == null ? "" : coverImg.url);
        return o;
    }

    /** The id of the hashtag with this text, made if new; the text must hold a '$' (the client crashes otherwise). */
    static String hashtagNamed(Store s, String name) throws Router.ApiError {
        if (name == null || !name.contains("$")) throw new Router.ApiError(Store.ERR_INVALID_DATA, "bad hashtag " + name);
        for (Store.Hashtag h : s.hashtags.values()) if (h.tag.equalsIgnoreCase(name)) return h.id;
        Store.Hashtag h = new Store.Hashtag();
        h.id = s.newId();
        h.tag = name;
        s.hashtags.put(h.id, h);
        return h.id;
    }

    /** The merchant's customers: its followers, the consumers who posted at it and its card holders; ?query narrows by name. */
    static Object customers(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Merchant me = r.merchant();
        Set<String> ids = new LinkedHashSet<>(s.followMerchant.sources(me.id));
        for (Store.Post p : s.posts.values()) if (me.id.equals(p.merchantId) && s.livePost(p.id) != null) ids.add(p.consumerId);
        for (Store.Card c : s.cards.values()) if (me.id.equals(c.merchantId)) ids.addAll(c.points.keySet());
        String q = r.query();
        List<Store.Consumer> l = new ArrayList<>();
        for (String id : ids) {
            Store.Consumer c = s.activeConsumer(id);
            if (c == null) continue;
            if (q != null && !(c.username + " " + c.fullName).toLowerCase().contains(q)) continue;
            l.add(c);
        }
        l.sort(Comparator.comparing((Store.Consumer c) -> c.username.toLowerCase()));
        return Paging.page(r, l, "users", c -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            Views.put(o, "username", c.username);
            Views.put(o, "user_name", c.username);
            Views.put(o, "full_name", c.fullName);
            Views.put(o, "image", c.image);
            Views.put(o, "pic", c.image);
            return o;
        });
    }

    static Object stats(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Merchant me = r.merchant();
        int smiles = s.countLiveSources(s.smileMerchant, me.id);
        int postComments = 0;
        int promoComments = 0;
        for (Store.Post p : s.posts.values())
            if (me.id.equals(p.merchantId) && s.livePost(p.id) != null) postComments += s.commentsOf(p.id, null).size();
        for (Store.Promotion p : s.promotions.values())
            if (me.id.equals(p.merchantId)) {
                smiles += s.likesOfPromotion(p.id);
                promoComments += s.commentsOf(null, p.id).size();
            }
        int cards = 0;
        for (Store.Card c : s.cards.values()) if (me.id.equals(c.merchantId)) cards++;
        JsonObject o = new JsonObject();
        o.addProperty("tot_smiles", smiles);
        o.addProperty("tot_followers", s.countLiveSources(s.followMerchant, me.id));
        o.addProperty("tot_posts_comments", postComments);
        o.addProperty("tot_shares_comments", promoComments);
        o.addProperty("tot_points", s.merchantTotalPoints(me.id));
        o.addProperty("tot_cards", cards);
        o.addProperty("tot_promotions", s.promotionsOf(me.id));
        return o;
    }
}
