// Stand-in for the app's backend (https://api.backend.example/v2/): what a consumer does to posts,
// promotions, people, merchants and hashtags: smile/unsmile, follow/unfollow, comment, share, flag,
// delete own post, ignore a post. All need a consumer token (a merchant may comment on its own promotion);
// adds and removes are idempotent.
package backend;

import com.google.gson.JsonObject;

final class SocialRoutes {

    private SocialRoutes() {
    }

    interface RelTarget {
        /** Checks the target exists (ApiError otherwise) and returns its id. */
        String check(Router.Req r, Store.Consumer me, String id) throws Router.ApiError;
    }

    static void register(Router router) {
        // smiles (likes)
        toggle(router, "consumer/schnapp/{id}/like", s -> s.smilePost, SocialRoutes::post);
        toggle(router, "offer/{id}/like", s -> s.smilePromotion, SocialRoutes::promotion);
        toggle(router, "consumer/{id}/like", s -> s.smileConsumer, SocialRoutes::otherConsumer);
        toggle(router, "merchant/{id}/like", s -> s.smileMerchant, SocialRoutes::merchant);
        // follows
        toggle(router, "consumer/{id}/follow", s -> s.followConsumer, SocialRoutes::otherConsumer);
        toggle(router, "merchant/{id}/follow", s -> s.followMerchant, SocialRoutes::merchant);
        toggle(router, "hashtag/{id}/follow", s -> s.followHashtag, SocialRoutes::hashtag);
        // comments: body {"id_tag_line": <tagline id>}
        router.add("POST", "consumer/schnapp/{id}/comment", r -> {
            Store.Consumer me = r.consumer();
            return addComment(r, me, post(r, me, r.param("id")), null);
        });
        router.add("POST", "offer/{id}/comment", r -> {
            Store.Account me = r.user();
            String id = promotion(r, null, r.param("id"));
            if (!(me instanceof Store.Consumer) && !me.id.equals(r.store.promotions.get(id).merchantId))
                throw new Router.ApiError(Store.ERR_WRONG_ACCOUNT, "consumer token required");
            return addComment(r, me, null, id);
        });
        // shares
        router.add("POST", "post/{id}/share", SocialRoutes::sharePost);
        router.add("POST", "merchant/{merchantId}/offer/{id}/share", SocialRoutes::sharePromotion);
        // flags
        router.add("POST", "flag/post/{id}", r -> flag(r, "post", post(r, r.consumer(), r.param("id"))));
        router.add("POST", "flag/promotion/{id}", r -> flag(r, "promotion", promotion(r, r.consumer(), r.param("id"))));
        router.add("POST", "flag/share/promotion/{id}", r -> flag(r, "share/promotion", promotion(r, r.consumer(), r.param("id"))));
        // own post removal, someone else's post hidden for me
        router.add("DELETE", "post/{id}", r -> {
            Store.Consumer me = r.consumer();
            Store.Post p = r.store.posts.get(post(r, me, r.param("id")));
            if (!me.id.equals(p.consumerId)) throw new Router.ApiError(Store.ERR_INVALID_DATA, "not your post");
            p.deleted = true;
            return idData(p.id);
        });
        router.add("POST", "post/{id}/ignore", r -> {
            Store.Consumer me = r.consumer();
            String id = post(r, me, r.param("id"));
            r.store.ignoredPost.add(me.id, id, r.store.now());
            return idData(id);
        });
    }

    interface RelOf {
        Store.Rel of(Store s);
    }

    /** POST adds the link from the caller to {id}, DELETE removes it. Both answer the new state. */
    static void toggle(Router router, String pattern, RelOf rel, RelTarget target) {
        router.add("POST", pattern, r -> {
            Store.Consumer me = r.consumer();
            String id = target.check(r, me, r.param("id"));
            rel.of(r.store).add(me.id, id, r.store.now());
            return state(id, true);
        });
        router.add("DELETE", pattern, r -> {
            Store.Consumer me = r.consumer();
            String id = target.check(r, me, r.param("id"));
            rel.of(r.store).remove(me.id, id);
            return state(id, false);
        });
    }

    static JsonObject state(String id, boolean on) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("status", on ? 1 : 0);
        return o;
    }

    static JsonObject idData(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    // ---------------------------------------------------------------- target checks

    static String post(Router.Req r, Store.Consumer me, String id) throws Router.ApiError {
        Store.Post p = r.store.livePost(id);
        if (p == null) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no post " + id);
        return p.id;
    }

    static String promotion(Router.Req r, Store.Consumer me, String id) throws Router.ApiError {
        Store.Promotion p = r.store.promotions.get(id);
        if (p == null) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no promotion " + id);
        return p.id;
    }

    static String otherConsumer(Router.Req r, Store.Consumer me, String id) throws Router.ApiError {
        Store.Consumer c = r.store.activeConsumer(id);
        if (c == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no consumer " + id);
        if (c.id.equals(me.id)) throw new Router.ApiError(Store.ERR_INVALID_DATA, "that is you");
        return c.id;
    }

    static String merchant(Router.Req r, Store.Consumer me, String id) throws Router.ApiError {
        Store.Merchant m = r.store.activeMerchant(id);
        if (m == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no merchant " + id);
        return m.id;
    }

    static String hashtag(Router.Req r, Store.Consumer me, String id) throws Router.ApiError {
        Store.Hashtag h = r.store.hashtags.get(id);
        if (h == null) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no hashtag " + id);
        return h.id;
    }

    // ---------------------------------------------------------------- actions

    static Object addComment(Router.Req r, Store.Account me, String postId, String promotionId) throws Router.ApiError {
        Store s = r.store;
        String taglineId = r.required("id_tag_line");
        Store.Tagline t = s.taglines.get(taglineId);
        if (t == null || !t.approved) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no tagline " + taglineId);
        Store.Comment c = new Store.Comment();
        c.id = s.newId();
        c.postId = postId;
        c.promotionId = promotionId;
        c.userId = me.id;
        c.taglineId = t.id;
        c.created = s.now();
        s.comments.put(c.id, c);
        return Views.comment(s, c, r.consumerOrNull());
    }

    /** A new post by the sharer pointing at the original (the root one when sharing a share). */
    static Object sharePost(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumer();
        Store.Post src = s.posts.get(post(r, me, r.param("id")));
        Store.Post root = src;
        if (src.originalPostId != null && s.posts.containsKey(src.originalPostId)) root = s.posts.get(src.originalPostId);
        Store.Post p = new Store.Post();
        p.id = s.newId();
        p.consumerId = me.id;
        p.brandId = src.brandId;
        p.merchantId = src.merchantId;
        p.taglineId = src.taglineId;
        p.lat = src.lat;
        p.lon = src.lon;
        p.image = src.image;
        p.width = src.width;
        p.height = src.height;
        p.hashtagIds.addAll(src.hashtagIds);
        p.created = s.now();
        p.originalPostId = root.id;
        s.posts.put(p.id, p);
        return idData(p.id);
    }

    static Object sharePromotion(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumer();
        Store.Promotion p = s.promotions.get(promotion(r, me, r.param("id")));
        if (!p.merchantId.equals(r.param("merchantId")))
            throw new Router.ApiError(Store.ERR_INVALID_DATA, "promotion " + p.id + " is not merchant " + r.param("merchantId") + "'s");
        Store.PromoShare sh = new Store.PromoShare();
        sh.id = s.newId();
        sh.promotionId = p.id;
        sh.consumerId = me.id;
        sh.created = s.now();
        s.shares.put(sh.id, sh);
        return idData(sh.id);
    }

    static Object flag(Router.Req r, String kind, String id) throws Router.ApiError {
        Store.Consumer me = r.consumer();
        JsonObject f = new JsonObject();
        f.addProperty("kind", kind);
        f.addProperty("target", id);
        f.addProperty("by", me.id);
        f.addProperty("date", r.store.now());
        r.store.flags.add(f);
        System.out.println("flag: " + f);
        return idData(id);
    }
}
