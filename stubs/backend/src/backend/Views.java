// Stand-in for the app's backend (https://api.backend.example/v2/): reply objects.
// Builds the JSON objects the client parses (SupportHelpers.parse*), with the key names it reads,
// from the Store's data. "viewer" is the consumer making the call (null for merchants), and the
// per-viewer flags (is_connected, my_like, my_comment, ...) are computed for that viewer.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

final class Views {

    private Views() {
    }

    static void put(JsonObject o, String k, String v) {
        if (v == null) o.add(k, JsonNull.INSTANCE);
        else o.addProperty(k, v);
    }

    static void put(JsonObject o, String k, Number v) {
        if (v == null) o.add(k, JsonNull.INSTANCE);
        else o.addProperty(k, v);
    }

    static int bit(boolean b) {
        return b ? 1 : 0;
    }

    static String viewerId(Store.Consumer viewer) {
        return viewer == null ? null : viewer.id;
    }

    // ---------------------------------------------------------------- {Consumer}

    /** {Consumer} (SupportHelpers.parseConsumerJson). self adds the private fields of one's own profile. */
    static JsonObject consumer(Store s, Store.Consumer c, Store.Consumer viewer, boolean self) {
        JsonObject o = new JsonObject();
        put(o, "id", c.id);
        put(o, "username", c.username);
        put(o, "full_name", c.fullName);
        put(o, "image", c.image);
        put(o, "cover", c.cover);
        put(o, "quote", c.quote);
        put(o, "country", c.country);
        put(o, "city", c.city);
        o.addProperty("is_private", bit(c.isPrivate));
        o.addProperty("tot_schnaps", s.postsByConsumer(c.id).size());
        o.addProperty("tot_followers", s.countLiveSources(s.followConsumer, c.id));
        o.addProperty("tot_following", s.countLiveConsumerTargets(s.followConsumer, c.id));
        int smiled = 0;
        for (String pid : s.smilePost.targets(c.id)) if (s.livePost(pid) != null) smiled++;
        o.addProperty("tot_schmiles", smiled);
        String v = viewerId(viewer);
        o.addProperty("is_connected", bit(s.followConsumer.has(v, c.id)));
        o.addProperty("my_like", bit(s.smileConsumer.has(v, c.id)));
        JsonArray brands = new JsonArray();
        for (Store.Brand b : s.topBrands(c.id, 5)) brands.add(brand(s, b));
        o.add("brands", brands);
        if (self) {
            put(o, "email", c.email);
            put(o, "mobile", c.mobile);
            put(o, "address", c.address);
            put(o, "date_birth", c.dateBirth);
            put(o, "date_terms", c.dateTerms);
            put(o, "date_login", c.dateLogin);
        }
        return o;
    }

    // ---------------------------------------------------------------- {Merchant}

    /**
     * {Merchant} (SupportHelpers.parseMerchant). viewerPoints adds "points" = the viewer's stars on the
     * merchant's current card (the client lets "points" override "tot_points"; the grids show stars).
     */
    static JsonObject merchant(Store s, Store.Merchant m, Store.Consumer viewer, boolean viewerPoints, boolean self) {
        JsonObject o = new JsonObject();
        put(o, "id", m.id);
        put(o, "name", m.name);
        put(o, "quote", m.quote);
        put(o, "address", m.address);
        put(o, "country", m.country);
        put(o, "city", m.city);
        put(o, "postal_code", m.postalCode);
        put(o, "secondary_email", m.secondaryEmail);
        put(o, "mobile", m.mobile);
        put(o, "web", m.web);
        put(o, "lat", m.lat);
        put(o, "lon", m.lon);
        put(o, "image", m.image);
        put(o, "cover", m.cover);
        String v = viewerId(viewer);
        o.addProperty("my_like", bit(s.smileMerchant.has(v, m.id)));
        o.addProperty("is_following", bit(s.followMerchant.has(v, m.id)));
        o.addProperty("my_follow", bit(s.followMerchant.has(v, m.id)));
        JsonArray tags = new JsonArray();
        for (String hid : m.hashtagIds) {
            Store.Hashtag h = s.hashtags.get(hid);
            if (h == null) continue;
            JsonObject t = new JsonObject();
            t.addProperty("id", h.id);
            t.addProperty("tag", h.tag);
            tags.add(t);
        }
        o.add("hashtags", tags);
        o.addProperty("tot_points", s.merchantTotalPoints(m.id));
        o.addProperty("tot_promotions", s.promotionsOf(m.id));
        o.addProperty("tot_followers", s.countLiveSources(s.followMerchant, m.id));
        o.addProperty("tot_posts", s.postsAtMerchant(m.id));
        if (viewerPoints) o.addProperty("points", s.cardPoints(m.id, v));
        if (self) {
            put(o, "email", m.email);
            put(o, "date_terms", m.dateTerms);
            put(o, "date_login", m.dateLogin);
        }
        return o;
    }

    /** MERCHANTS feed entry: every key of parseFeedJson's MERCHANTS branch is present, even when null. */
    static JsonObject merchantEntry(Store s, Store.Merchant m, Store.Consumer viewer) {
        JsonObject o = merchant(s, m, viewer, true, false);
        o.addProperty("entry_type", "MERCHANTS");
        return o;
    }

    // ---------------------------------------------------------------- {Brand}, {Hashtag}, {Comment}

    static JsonObject brand(Store s, Store.Brand b) {
        JsonObject o = new JsonObject();
        put(o, "id", b.id);
        o.addProperty("is_brand", 1);
        put(o, "name", b.name);
        put(o, "image_name", b.image);
        o.addProperty("hits", s.postsWithBrand(b.id));
        return o;
    }

    static JsonObject hashtag(Store s, Store.Hashtag h, Store.Consumer viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", h.id);
        o.addProperty("hashtag", h.tag);
        o.addProperty("hits", s.postsWithHashtag(h.id));
        o.addProperty("follow", bit(s.followHashtag.has(viewerId(viewer), h.id)));
        return o;
    }

    static JsonObject comment(Store s, Store.Comment c, Store.Consumer viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("id_user", c.userId);
        Store.Account a = s.account(c.userId);
        if (a instanceof Store.Consumer) {
            put(o, "user_name", ((Store.Consumer) a).username);
            put(o, "full_name", ((Store.Consumer) a).fullName);
        } else if (a instanceof Store.Merchant) {
            put(o, "user_name", ((Store.Merchant) a).name);
            put(o, "full_name", ((Store.Merchant) a).name);
        }
        put(o, "user_pic", a == null ? null : a.image);
        Store.Tagline t = s.taglines.get(c.taglineId);
        put(o, "tag_line", t == null ? null : t.name);
        put(o, "id_tag_line", c.taglineId);
        o.addProperty("connected", bit(s.followConsumer.has(viewerId(viewer), c.userId)));
        o.addProperty("date_create", c.created);
        return o;
    }

    static JsonArray firstComments(Store s, List<Store.Comment> all, Store.Consumer viewer, int max) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < all.size() && i < max; i++) a.add(comment(s, all.get(i), viewer));
        return a;
    }

    // ---------------------------------------------------------------- POSTS / PROMOTION feed entries

    /** POSTS feed entry (parseFeedJson, RecyclerFeedAdapter). */
    static JsonObject postEntry(Store s, Store.Post p, Store.Consumer viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("entry_type", "POSTS");
        o.addProperty("id", p.id);
        o.addProperty("id_post", p.id);
        o.addProperty("id_consumer", p.consumerId);
        Store.Consumer author = s.consumers.get(p.consumerId);
        put(o, "user_name", author == null ? null : author.username);
        put(o, "consumer_name", author == null ? null : author.fullName);
        put(o, "consumer_pic", author == null ? null : author.image);
        String v = viewerId(viewer);
        o.addProperty("consumer_following", bit(s.followConsumer.has(v, p.consumerId)));
        o.addProperty("consumer_smile", bit(s.smileConsumer.has(v, p.consumerId)));
        o.addProperty("date_create", p.created);
        if (p.lat != null && p.lon != null) {
            o.addProperty("lat", p.lat);
            o.addProperty("lon", p.lon);
        }
        if (p.image != null && p.width > 0) {
            o.addProperty("image_name", p.image);
            o.addProperty("image_width", p.width);
            o.addProperty("image_height", p.height);
        }
        o.addProperty("my_like", bit(s.smilePost.has(v, p.id)));
        List<Store.Comment> cs = s.commentsOf(p.id, null);
        o.addProperty("my_comment", bit(s.commented(v, p.id, null)));
        o.addProperty("num_likes", s.likesOfPost(p.id));
        o.addProperty("num_comments", cs.size());
        Store.Merchant m = p.merchantId == null ? null : s.merchants.get(p.merchantId);
        Store.Brand b = p.brandId == null ? null : s.brands.get(p.brandId);
        if (m != null) {
            o.addProperty("id_merchant", m.id);
            put(o, "merchant_name", m.name);
            put(o, "merchant_pic", m.image);
        } else if (b != null) {
            o.addProperty("id_brand", b.id);
            put(o, "brand_name", b.name);
            put(o, "brand_pic", b.image);
        }
        Store.Tagline t = p.taglineId == null ? null : s.taglines.get(p.taglineId);
        if (t != null) {
            o.addProperty("description", t.name);
            o.addProperty("id_comment", t.id);
        }
        if (p.originalPostId != null) {
            Store.Post orig = s.posts.get(p.originalPostId);
            Store.Consumer oa = orig == null ? null : s.consumers.get(orig.consumerId);
            o.addProperty("id_original_post", p.originalPostId);
            if (oa != null) {
                o.addProperty("original_id", oa.id);
                put(o, "original_name", oa.username);
                put(o, "original_full_name", oa.fullName);
                put(o, "original_image", oa.image);
            }
        }
        JsonArray tags = new JsonArray();
        for (String hid : p.hashtagIds) {
            Store.Hashtag h = s.hashtags.get(hid);
            if (h == null || h.tag == null || !h.tag.contains("$")) continue;
            JsonObject ht = new JsonObject();
            ht.addProperty("id", h.id);
            ht.addProperty("hashtag", h.tag);
            tags.add(ht);
        }
        o.add("hashtags", tags);
        o.add("comments", firstComments(s, cs, viewer, 3));
        return o;
    }

    /** PROMOTION feed entry (parseFeedJson); share is the consumer's share of it, or null. */
    static JsonObject promotionEntry(Store s, Store.Promotion p, Store.PromoShare share, Store.Consumer viewer) {
        JsonObject o = promotionFields(s, p, viewer);
        o.addProperty("entry_type", "PROMOTION");
        Store.Merchant m = s.merchants.get(p.merchantId);
        if (m != null) {
            put(o, "merchant_name", m.name);
            put(o, "merchant_image", m.image);
            if (m.lat != null && m.lon != null) {
                o.addProperty("merchant_lat", m.lat);
                o.addProperty("merchant_lon", m.lon);
            }
            put(o, "merchant_quote", m.quote);
        }
        if (share != null) {
            Store.Consumer c = s.consumers.get(share.consumerId);
            o.addProperty("id_share", share.id);
            o.addProperty("sharer_id", share.consumerId);
            if (c != null) {
                put(o, "sharer_pic", c.image);
                put(o, "sharer_user_name", c.username);
                put(o, "sharer_full_name", c.fullName);
            }
            o.addProperty("share_date", share.created);
        }
        return o;
    }

    /** {Promotion} (parsePromosJson); also the common part of PROMOTION entries. */
    static JsonObject promotionFields(Store s, Store.Promotion p, Store.Consumer viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("id_merchant", p.merchantId);
        o.addProperty("date_create", p.created);
        o.addProperty("date_update", p.updated);
        o.addProperty("date_start", p.dateStart);
        o.addProperty("date_end", p.dateEnd);
        put(o, "name", p.name);
        put(o, "description", p.description);
        if (p.image != null && p.width > 0) {
            o.addProperty("image", p.image);
            o.addProperty("image_width", p.width);
            o.addProperty("image_height", p.height);
        }
        String v = viewerId(viewer);
        List<Store.Comment> cs = s.commentsOf(null, p.id);
        o.addProperty("my_like", bit(s.smilePromotion.has(v, p.id)));
        o.addProperty("my_comment", bit(s.commented(v, null, p.id)));
        o.addProperty("num_likes", s.likesOfPromotion(p.id));
        o.addProperty("num_comments", cs.size());
        o.addProperty("merchant_connected", bit(s.followMerchant.has(v, p.merchantId)));
        JsonArray tags = new JsonArray();
        for (String hid : p.keywordIds) {
            Store.Hashtag h = s.hashtags.get(hid);
            if (h == null) continue;
            JsonObject t = new JsonObject();
            t.addProperty("id", h.id);
            t.addProperty("tag", h.tag);
            t.addProperty("hashtag", h.tag);
            tags.add(t);
        }
        o.add("hashtags", tags);
        o.add("comments", firstComments(s, cs, viewer, 3));
        return o;
    }
}
