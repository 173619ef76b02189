// Stand-in for the app's backend (https://api.backend.example/v2/): the people lists behind the detail screens.
// GET consumers?<one of following|followers|schoppers>=<id> (a consumer's follows and followers, a
// merchant's followers). An unknown id is answered with an error code. (GET posts is in MerchantRoutes.)
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class DetailRoutes {

    private DetailRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "consumers", DetailRoutes::consumers);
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
