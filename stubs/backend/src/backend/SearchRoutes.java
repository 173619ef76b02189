// Stand-in for the app's backend (https://api.backend.example/v2/): the lists the consumer screens load.
// GET consumer/myfeed, consumer/{id}/public, consumer/{id}/posts, consumer/smile/on/{posts|merchants|
// consumers|promotions}, search/{consumers|merchants|tags|posts|nearby}, offers/nearby,
// post/{id}/comments, offer/{id}/comments, taglines; and the merchants list behind GET merchant?page=.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SearchRoutes {

    private SearchRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "consumer/myfeed", SearchRoutes::myFeed);
        router.add("GET", "consumer/{id}/public", SearchRoutes::consumerPublic);
        router.add("GET", "consumer/{id}/posts", SearchRoutes::consumerPosts);
        router.add("GET", "consumer/smile/on/posts", SearchRoutes::smiledPosts);
        router.add("GET", "consumer/smile/on/merchants", SearchRoutes::smiledMerchants);
        router.add("GET", "consumer/smile/on/consumers", SearchRoutes::smiledConsumers);
        router.add("GET", "consumer/smile/on/promotions", SearchRoutes::smiledPromotions);
        router.add("GET", "search/consumers", SearchRoutes::searchConsumers);
        router.add("GET", "search/merchants", r -> merchantsList(r, "merchants"));
        router.add("GET", "search/tags", SearchRoutes::searchTags);
        router.add("GET", "search/posts", SearchRoutes::searchPosts);
        router.add("GET", "search/nearby", SearchRoutes::searchNearby);
        router.add("GET", "offers/nearby", SearchRoutes::offersNearby);
        router.add("GET", "post/{id}/comments", r -> {
            Store.Post p = r.store.livePost(r.param("id"));
            if (p == null) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no post " + r.param("id"));
            return comments(r, p.id, null);
        });
        router.add("GET", "offer/{id}/comments", r -> {
            Store.Promotion p = r.store.promotions.get(r.param("id"));
            if (p == null) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no promotion " + r.param("id"));
            return comments(r, null, p.id);
        });
        router.add("GET", "taglines", SearchRoutes::taglines);
    }

    // ---------------------------------------------------------------- matching helpers

    static boolean contains(String field, String q) {
        return field != null && field.toLowerCase().contains(q);
    }

    /** q without a leading '$', for hashtag matching. */
    static String bare(String q) {
        return q.startsWith("$") ? q.substring(1) : q;
    }

    static boolean hashtagMatches(Store.Hashtag h, String q) {
        return h != null && h.tag != null && (h.tag.toLowerCase().contains(q) || bare(h.tag.toLowerCase()).contains(bare(q)));
    }

    static boolean postMatches(Store s, Store.Post p, String q) {
        if (q == null) return true;
        Store.Consumer a = s.consumers.get(p.consumerId);
        if (a != null && (contains(a.username, q) || contains(a.fullName, q))) return true;
        Store.Brand b = p.brandId == null ? null : s.brands.get(p.brandId);
        if (b != null && contains(b.name, q)) return true;
        Store.Merchant m = p.merchantId == null ? null : s.merchants.get(p.merchantId);
        if (m != null && contains(m.name, q)) return true;
        Store.Tagline t = p.taglineId == null ? null : s.taglines.get(p.taglineId);
        if (t != null && contains(t.name, q)) return true;
        for (String hid : p.hashtagIds) if (hashtagMatches(s.hashtags.get(hid), q)) return true;
        return false;
    }

    static boolean consumerMatches(Store.Consumer c, String q) {
        return q == null || contains(c.username, q) || contains(c.fullName, q) || contains(c.city, q);
    }

    static boolean merchantMatches(Store s, Store.Merchant m, String q) {
        if (q == null) return true;
        if (contains(m.name, q) || contains(m.city, q) || contains(m.quote, q) || contains(m.address, q)) return true;
        for (String hid : m.hashtagIds) if (hashtagMatches(s.hashtags.get(hid), q)) return true;
        return false;
    }

    static boolean promotionMatches(Store s, Store.Promotion p, String q) {
        if (q == null) return true;
        if (contains(p.name, q) || contains(p.description, q)) return true;
        Store.Merchant m = s.merchants.get(p.merchantId);
        if (m != null && contains(m.name, q)) return true;
        for (String hid : p.keywordIds) if (hashtagMatches(s.hashtags.get(hid), q)) return true;
        return false;
    }

    static Comparator<Paging.Timed> newestFirst() {
        return (a, b) -> Long.compare(b.time, a.time);
    }

    // ---------------------------------------------------------------- feed and profile

    /** Own posts, posts by followed consumers, at followed merchants or with followed hashtags; shares of
     * promotions by me or by followed consumers; live promotions of followed merchants. Ignored posts are left out. */
    static Object myFeed(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumer();
        long cutoff = r.cutoff();
        List<Paging.Timed> items = new ArrayList<>();
        for (Store.Post p : s.posts.values()) {
            if (!s.visibleTo(p, me) || p.created > cutoff) continue;
            boolean in = p.consumerId.equals(me.id)
                    || s.followConsumer.has(me.id, p.consumerId)
                    || (p.merchantId != null && s.followMerchant.has(me.id, p.merchantId));
            for (String hid : p.hashtagIds) in |= s.followHashtag.has(me.id, hid);
            if (in) items.add(new Paging.Timed(p.created, 0, () -> Views.postEntry(s, p, me)));
        }
        for (Store.PromoShare sh : s.shares.values()) {
            Store.Promotion p = s.promotions.get(sh.promotionId);
            if (p == null || sh.created > cutoff || s.activeConsumer(sh.consumerId) == null) continue;
            if (sh.consumerId.equals(me.id) || s.followConsumer.has(me.id, sh.consumerId))
                items.add(new Paging.Timed(sh.created, 0, () -> Views.promotionEntry(s, p, sh, me)));
        }
        for (Store.Promotion p : s.promotions.values()) {
            if (p.created > cutoff || !s.isLive(p) || s.activeMerchant(p.merchantId) == null) continue;
            if (s.followMerchant.has(me.id, p.merchantId))
                items.add(new Paging.Timed(Math.max(p.created, Math.min(p.dateStart, s.now())), 0,
                        () -> Views.promotionEntry(s, p, null, me)));
        }
        items.sort(newestFirst());
        return Paging.pageTimed(r, items, "entries");
    }

    static Object consumerPublic(Router.Req r) throws Router.ApiError {
        Store.Consumer viewer = r.consumerOrNull();
        Store.Consumer c = r.store.activeConsumer(r.param("id"));
        if (c == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no consumer " + r.param("id"));
        return Views.consumer(r.store, c, viewer, viewer != null && viewer.id.equals(c.id));
    }

    /** The consumer's posts (POSTS only: the profile grid casts each to FeedEntry); &merchant= narrows to one merchant. */
    static Object consumerPosts(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer viewer = r.consumerOrNull();
        Store.Consumer c = s.activeConsumer(r.param("id"));
        if (c == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no consumer " + r.param("id"));
        String merchant = r.q("merchant");
        long cutoff = r.cutoff();
        List<Store.Post> l = new ArrayList<>();
        for (Store.Post p : s.postsByConsumer(c.id)) {
            if (p.created > cutoff || !s.visibleTo(p, viewer)) continue;
            if (merchant != null && !merchant.equals(p.merchantId)) continue;
            l.add(p);
        }
        l.sort(Comparator.comparingLong((Store.Post p) -> p.created).reversed());
        return Paging.page(r, l, "entries", p -> Views.postEntry(s, p, viewer));
    }

    // ---------------------------------------------------------------- what I smiled

    static Object smiledPosts(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumer();
        String q = r.query();
        long cutoff = r.cutoff();
        List<Store.Post> l = new ArrayList<>();
        for (String id : s.smilePost.targets(me.id)) {
            Store.Post p = s.livePost(id);
            if (p == null || !s.visibleTo(p, me) || s.smilePost.time(me.id, id) > cutoff) continue;
            if (postMatches(s, p, q)) l.add(p);
        }
        return Paging.page(r, l, "entries", p -> Views.postEntry(s, p, me));
    }

    static Object smiledMerchants(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumer();
        String q = r.query();
        List<Store.Merchant> l = new ArrayList<>();
        for (String id : s.smileMerchant.targets(me.id)) {
            Store.Merchant m = s.activeMerchant(id);
            if (m != null && merchantMatches(s, m, q)) l.add(m);
        }
        return Paging.page(r, l, "entries", m -> Views.merchant(s, m, me, true, false));
    }

    static Object smiledConsumers(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumer();
        String q = r.query();
        List<Store.Consumer> l = new ArrayList<>();
        for (String id : s.smileConsumer.targets(me.id)) {
            Store.Consumer c = s.activeConsumer(id);
            if (c != null && consumerMatches(c, q)) l.add(c);
        }
        return Paging.page(r, l, "entries", c -> Views.consumer(s, c, me, false));
    }

    /** PROMOTION entries only (RecyclerPromotionsAdapter casts each to PromotionFeed). */
    static Object smiledPromotions(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumer();
        String q = r.query();
        List<Store.Promotion> l = new ArrayList<>();
        for (String id : s.smilePromotion.targets(me.id)) {
            Store.Promotion p = s.promotions.get(id);
            if (p != null && s.activeMerchant(p.merchantId) != null && promotionMatches(s, p, q)) l.add(p);
        }
        return Paging.page(r, l, "entries", p -> Views.promotionEntry(s, p, null, me));
    }

    // ---------------------------------------------------------------- search

    /** Other consumers (an empty query lists them all: onboarding's first call has none), most followed first. */
    static Object searchConsumers(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumerOrNull();
        String q = r.query();
        List<Store.Consumer> l = new ArrayList<>();
        for (Store.Consumer c : s.consumers.values()) {
            if (!s.active(c) || (me != null && me.id.equals(c.id))) continue;
            if (consumerMatches(c, q)) l.add(c);
        }
        l.sort(Comparator.comparingInt((Store.Consumer c) -> -s.countLiveSources(s.followConsumer, c.id))
                .thenComparing(c -> c.username == null ? "" : c.username.toLowerCase()));
        return Paging.page(r, l, "consumers", c -> Views.consumer(s, c, me, false));
    }

    /** Merchants matching ?query, nearest first when lat/lon are given (within ?radius km if given), else by name. */
    static JsonObject merchantsList(Router.Req r, String key) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumerOrNull();
        String q = r.query();
        Double lat = r.qDouble("lat");
        Double lon = r.qDouble("lon");
        Double radius = r.qDouble("radius");
        List<Store.Merchant> l = new ArrayList<>();
        for (Store.Merchant m : s.merchants.values()) {
            if (!s.active(m) || !merchantMatches(s, m, q)) continue;
            if (radius != null && lat != null && lon != null
                    && (m.lat == null || m.lon == null || Store.distanceKm(lat, lon, m.lat, m.lon) > radius)) continue;
            l.add(m);
        }
        if (lat != null && lon != null)
            l.sort(Comparator.comparingDouble(m -> m.lat == null || m.lon == null ? Double.MAX_VALUE
                    : Store.distanceKm(lat, lon, m.lat, m.lon)));
        else
            l.sort(Comparator.comparing(m -> m.name == null ? "" : m.name.toLowerCase()));
        return Paging.page(r, l, key, m -> Views.merchant(s, m, me, true, false));
    }

    /** Hashtags matching ?query (with or without '$'), most used first, with "follow" for the caller. */
    static Object searchTags(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumerOrNull();
        String q = r.query();
        List<Store.Hashtag> l = new ArrayList<>();
        for (Store.Hashtag h : s.hashtags.values())
            if (h.tag != null && h.tag.contains("$") && (q == null || hashtagMatches(h, q))) l.add(h);
        l.sort(Comparator.comparingInt((Store.Hashtag h) -> -s.postsWithHashtag(h.id)).thenComparing(h -> h.tag.toLowerCase()));
        return Paging.page(r, l, "hashtags", h -> Views.hashtag(s, h, me));
    }

    static Object searchPosts(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumerOrNull();
        String q = r.query();
        long cutoff = r.cutoff();
        List<Store.Post> l = new ArrayList<>();
        for (Store.Post p : s.posts.values())
            if (s.visibleTo(p, me) && p.created <= cutoff && postMatches(s, p, q)) l.add(p);
        l.sort(Comparator.comparingLong((Store.Post p) -> p.created).reversed());
        return Paging.page(r, l, "entries", p -> Views.postEntry(s, p, me));
    }

    /** Located posts, merchants and live promotions (at located merchants): nearest first with lat/lon, else newest first. */
    static Object searchNearby(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumerOrNull();
        Double lat = r.qDouble("lat");
        Double lon = r.qDouble("lon");
        long cutoff = r.cutoff();
        List<Paging.Timed> items = new ArrayList<>();
        for (Store.Post p : s.posts.values()) {
            if (p.lat == null || p.lon == null || !s.visibleTo(p, me) || p.created > cutoff) continue;
            items.add(new Paging.Timed(p.created, dist(lat, lon, p.lat, p.lon), () -> Views.postEntry(s, p, me)));
        }
        for (Store.Merchant m : s.merchants.values()) {
            if (!s.active(m) || m.lat == null || m.lon == null) continue;
            items.add(new Paging.Timed(m.created, dist(lat, lon, m.lat, m.lon), () -> Views.merchantEntry(s, m, me)));
        }
        for (Store.Promotion p : s.promotions.values()) {
            Store.Merchant m = s.activeMerchant(p.merchantId);
            if (m == null || m.lat == null || m.lon == null || !s.isLive(p) || p.created > cutoff) continue;
            items.add(new Paging.Timed(p.created, dist(lat, lon, m.lat, m.lon), () -> Views.promotionEntry(s, p, null, me)));
        }
        sortByPlace(items, lat, lon);
        return Paging.pageTimed(r, items, "entries");
    }

    /** Live promotions (PROMOTION entries only: LocalPromotionsFragment casts each to PromotionFeed). */
    static Object offersNearby(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumerOrNull();
        Double lat = r.qDouble("lat");
        Double lon = r.qDouble("lon");
        long cutoff = r.cutoff();
        List<Paging.Timed> items = new ArrayList<>();
        for (Store.Promotion p : s.promotions.values()) {
            Store.Merchant m = s.activeMerchant(p.merchantId);
            if (m == null || !s.isLive(p) || p.created > cutoff) continue;
            double d = m.lat == null || m.lon == null ? Double.MAX_VALUE : dist(lat, lon, m.lat, m.lon);
            items.add(new Paging.Timed(p.dateStart, d, () -> Views.promotionEntry(s, p, null, me)));
        }
        sortByPlace(items, lat, lon);
        return Paging.pageTimed(r, items, "entries");
    }

    static double dist(Double lat, Double lon, double lat2, double lon2) {
        return lat == null || lon == null ? 0 : Store.distanceKm(lat, lon, lat2, lon2);
    }

    static void sortByPlace(List<Paging.Timed> items, Double lat, Double lon) {
        if (lat != null && lon != null)
            items.sort(Comparator.comparingDouble((Paging.Timed t) -> t.distance).thenComparing(newestFirst()));
        else
            items.sort(newestFirst());
    }

    // ---------------------------------------------------------------- comments, taglines

    /** Comments of a post or a promotion, newest first. */
    static Object comments(Router.Req r, String postId, String promotionId) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumerOrNull();
        long cutoff = r.cutoff();
        List<Store.Comment> l = new ArrayList<>();
        for (Store.Comment c : s.commentsOf(postId, promotionId)) if (c.created <= cutoff) l.add(c);
        return Paging.page(r, l, "comments", c -> Views.comment(s, c, me));
    }

    /** Approved taglines matching ?query, most used first: {"id","name","hits"} (all required by the client). */
    static Object taglines(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        r.user();
        String q = r.query();
        List<Store.Tagline> l = new ArrayList<>();
        for (Store.Tagline t : s.taglines.values())
            if (t.approved && t.name != null && (q == null || contains(t.name, q))) l.add(t);
        l.sort(Comparator.comparingInt((Store.Tagline t) -> -s.taglineHits(t.id)).thenComparing(t -> t.name.toLowerCase()));
        return Paging.page(r, l, "tags", t -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("name", t.name);
            o.addProperty("hits", s.taglineHits(t.id));
            return (JsonElement) o;
        });
    }
}
