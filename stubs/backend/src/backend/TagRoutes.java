// Stand-in for the app's backend (https://api.backend.example/v2/): what posting a tag needs.
// GET brand (brands and merchants to pick from), POST brand, GET hashtags, POST hashtag,
// POST tagline (a new statement) and POST consumer/schnapp (the post itself, with its picture).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TagRoutes {

    private TagRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "brand", TagRoutes::brands);
        router.add("POST", "brand", TagRoutes::createBrand);
        router.add("GET", "hashtags", TagRoutes::hashtags);
        router.add("POST", "hashtag", TagRoutes::createHashtag);
        router.add("POST", "tagline", TagRoutes::createTagline);
        router.add("POST", "consumer/schnapp", TagRoutes::createPost);
    }

    /** One row of the brand list: a brand (is_brand 1) or a merchant (is_brand 0, with its city and address). */
    private static final class Pick {
        final String name;
        final int hits;
        final JsonObject json;

        Pick(String name, int hits, JsonObject json) {
            this.name = name;
            this.hits = hits;
            this.json = json;
        }
    }

    /** Brands and merchants whose name matches ?query, most posted first. */
    static Object brands(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        r.user();
        String q = r.query();
        List<Pick> l = new ArrayList<>();
        for (Store.Brand b : s.brands.values())
            if (q == null || SearchRoutes.contains(b.name, q)) l.add(new Pick(b.name, s.postsWithBrand(b.id), Views.brand(s, b)));
        for (Store.Merchant m : s.merchants.values()) {
            if (!s.active(m) || (q != null && !SearchRoutes.contains(m.name, q))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("is_brand", 0);
            Views.put(o, "name", m.name);
            Views.put(o, "image_name", m.image);
            o.addProperty("hits", s.postsAtMerchant(m.id));
            Views.put(o, "city", m.city);
            Views.put(o, "address", m.address);
            l.add(new Pick(m.name, s.postsAtMerchant(m.id), o));
        }
        l.sort(Comparator.comparingInt((Pick p) -> -p.hits).thenComparing(p -> p.name == null ? "" : p.name.toLowerCase()));
        return Paging.page(r, l, "brands", p -> (JsonElement) p.json);
    }

    /** Body {"name","picture": base64 JPEG}; answers {"id","filename": the picture's URL}. */
    static Object createBrand(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Account me = r.user();
        String name = r.required("name");
        Images.Img img = s.images.putBase64(r.required("picture"));
        Store.Brand b = new Store.Brand();
        b.id = s.newId();
        b.name = name;
        b.image = img.url;
        b.createdBy = me.id;
        s.brands.put(b.id, b);
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("filename", b.image);
        return o;
    }

    /** Hashtags matching ?query, most used first: {"id","hashtag","hits","follow"}. */
    static Object hashtags(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumerOrNull();
        String q = r.query();
        List<Store.Hashtag> l = new ArrayList<>();
        for (Store.Hashtag h : s.hashtags.values())
            if (q == null || SearchRoutes.hashtagMatches(h, q)) l.add(h);
        l.sort(Comparator.comparingInt((Store.Hashtag h) -> -s.postsWithHashtag(h.id)).thenComparing(h -> h.tag.toLowerCase()));
        return Paging.page(r, l, "hashtags", h -> Views.hashtag(s, h, me));
    }

    /** Body {"hashtag":"$text"} (the client's own pattern); an existing tag answers with its id. */
    static Object createHashtag(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumerOrNull();
        String tag = r.required("hashtag");
        if (!tag.matches("\\$\\w*[0-9A-Za-z_]+\\w*")) throw new Router.ApiError(Store.ERR_INVALID_DATA, "bad hashtag " + tag);
        Store.Hashtag h = null;
        for (Store.Hashtag x : s.hashtags.values()) if (x.tag.equalsIgnoreCase(tag)) h = x;
        if (h == null) {
            h = new Store.Hashtag();
            h.id = s.newId();
            h.tag = tag;
            s.hashtags.put(h.id, h);
        }
        return Views.hashtag(s, h, me);
    }

    /** Body {"statement": text}: a new tag line, which can be picked at once. */
    static Object createTagline(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Account me = r.user();
        Store.Tagline t = new Store.Tagline();
        t.id = s.newId();
        t.name = r.required("statement");
        t.createdBy = me.id;
        s.taglines.put(t.id, t);
        return SocialRoutes.idData(t.id);
    }

    /** Body {id_consumer, id_brand | id_merchant, id_comment (a tag line), [lat, lon], [tags], pic}. */
    static Object createPost(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumer();
        if (!me.id.equals(r.required("id_consumer"))) throw new Router.ApiError(Store.ERR_INVALID_DATA, "not you");
        Store.Post p = new Store.Post();
        p.brandId = r.str("id_brand");
        p.merchantId = p.brandId == null ? r.required("id_merchant") : null;
        if (p.brandId != null ? !s.brands.containsKey(p.brandId) : s.activeMerchant(p.merchantId) == null)
            throw new Router.ApiError(Store.ERR_INVALID_DATA, "no brand or merchant");
        Store.Tagline t = s.taglines.get(r.required("id_comment"));
        if (t == null || !t.approved) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no tag line");
        p.taglineId = t.id;
        JsonObject body = r.bodyObject();
        if (body.has("lat") && body.has("lon")) {
            p.lat = body.get("lat").getAsDouble();
            p.lon = body.get("lon").getAsDouble();
        }
        if (body.has("tags")) {
            for (JsonElement e : body.getAsJsonArray("tags")) {
                if (!s.hashtags.containsKey(e.getAsString())) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no hashtag " + e);
                p.hashtagIds.add(e.getAsString());
            }
        }
        Images.Img img = s.images.putBase64(r.required("pic"));
        p.image = img.url;
        p.width = img.width;
        p.height = img.height;
        p.id = s.newId();
        p.consumerId = me.id;
        p.created = s.now();
        s.posts.put(p.id, p);
        return SocialRoutes.idData(p.id);
    }
}
