// Stand-in for the app's backend (https://api.backend.example/v2/): paging of list replies.
// Query ?page=<1-based>&rows=<n>&timestamp=<ms>; the reply's data holds the page under one key and
// "has_more" (1 = there is a next page; the client keeps paging only while it is 1).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Function;

final class Paging {

    private Paging() {
    }

    /** An item of a mixed, time-ordered list (feeds): its time and how to render it. */
    static final class Timed {
        final long time;
        final double distance;
        final java.util.function.Supplier<JsonElement> json;

        Timed(long time, double distance, java.util.function.Supplier<JsonElement> json) {
            this.time = time;
            this.distance = distance;
            this.json = json;
        }
    }

    static <T> JsonObject page(Router.Req r, List<T> items, String key, Function<T, JsonElement> render) {
        int page = Math.max(1, r.qInt("page", 1));
        int rows = r.qInt("rows", 20);
        if (rows < 1) rows = 20;
        if (rows > 500) rows = 500;
        long from = (long) (page - 1) * rows;
        JsonArray a = new JsonArray();
        for (long i = from; i < Math.min(from + rows, items.size()); i++) a.add(render.apply(items.get((int) i)));
        JsonObject o = new JsonObject();
        o.addProperty("has_more", from + rows < items.size() ? 1 : 0);
        o.add(key, a);
        return o;
    }

    static JsonObject pageTimed(Router.Req r, List<Timed> items, String key) {
        return page(r, items, key, t -> t.json.get());
    }
}
