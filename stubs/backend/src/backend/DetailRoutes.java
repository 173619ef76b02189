// Stand-in for the app's backend (https://api.backend.example/v2/): the lists behind the detail screens.
// GET posts?<one of brand|merchant|smile|consumer|post|tag>=<id>[&onlywithimg=1] (filtered posts) and
// GET consumers?<one of following|followers|schoppers>=<id> (a consumer's follows and followers, a
// merchant's followers). An unknown id is answered with an error code.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class DetailRoutes {

    private DetailRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "posts", DetailRoutes::posts);
        router.add("GET", "consumers", DetailRoutes::consumers);
    }

    /** POSTS entries, newest first, for the one filter the client sends (in its precedence order). */
    static Object posts(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer viewer = r.consumerOrNull();
        String brand = r.q("brand"), merchant = r.q("merchant"), smile = r.q("smile");
        String consumer = r.q("consumer"), post = r.q("post"), tag = r.q("tag");
        if (brand != null && !s.brands.containsKey(brand)) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no brand " + brand);
        if (merchant != null && s.activeMerchant(merchant) == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no merchant " + merchant);
        for (String id : new String[]{smile, consumer})
            if (id != null && s.activeConsumer(id) == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no consumer " + id);
        if (post != null && s.livePost(post) == null) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no post " + post);
        if (tag != null && !s.hashtags.containsKey(tag)) throw new Router.ApiError(Store.ERR_INVALID_DATA, "no hashtag " + tag);
        boolean onlyWithImage = "1".equals(r.q("onlywithimg"));
        long cutoff = r.cutoff();
        List<Store.Post> l = new ArrayList<>();
        for (Store.Post p : s.posts.values()) {
            if (!s.visibleTo(p, viewer) || p.created > cutoff || (onlyWithImage && p.image == null)) continue;
            boolean in = brand != null ? brand.equals(p.brandId)
                    : merchant != null ? merchant.equals(p.merchantId)
                    : smile != null ? s.smilePost.has(smile, p.id)
                    : consumer != null ? consumer.equals(p.consumerId)
                    : post != null ? post.equals(p.id)
                    : tag != null && p.hashtagIds.contains(tag);
            if (in) l.add(p);
        }
        l.sort(Comparator.comparingLong((Store.Post p) -> p.created).reversed());
        return Paging.page(r, l, "entries", p -> Views.postEntry(s, p, viewer));
    }

    /** {Consumer} entries: whom a consumer follows, who follows a consumer, or who follows a merchant; latest link first. */
    static Object consumers(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer viewer = r.consumerOrNull();
        String following = r.q("following"), followers = r.q("followers"), schoppers = r.q("schoppers");
        List<String> ids;
        if (following != null || followers != null) {
            String of = following != null ? following : followers;
            if (s.activeConsumer(of) == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no consumer " + of);
            ids = following != null ? s.followConsumer.targets(of) : latestFirst(s.followConsumer, of);
        } else {
            if (schoppers == null || s.activeMerchant(schoppers) == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no merchant " + schoppers);
            ids = latestFirst(s.followMerchant, schoppers);
        }
        List<Store.Consumer> l = new ArrayList<>();
        for (String id : ids) if (s.activeConsumer(id) != null) l.add(s.activeConsumer(id));
        return Paging.page(r, l, "entries", c -> Views.consumer(s, c, viewer, false));
    }

    static List<String> latestFirst(Store.Rel rel, String to) {
        List<String> l = rel.sources(to);
        l.sort(Comparator.comparingLong((String from) -> rel.time(from, to)).reversed());
        return l;
    }
}
