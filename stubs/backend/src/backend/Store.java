// Stand-in for the app's backend (https://api.backend.example/v2/): the in-memory data.
// Everything the server knows lives here, seeded at start from the seed file (stubs/backend/seed.json)
// and changed by the calls. Every reply is computed from this data. Not thread-safe on its own:
// BackendServer runs each request while holding the Store's monitor.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    // Error codes, as the client maps them (SupportHelpers.showErrorMessage).
    static final int OK = 0;
    static final int ERR_INCORRECT_LOGIN = 103;
    static final int ERR_NOT_ACTIVE = 104;
    static final int ERR_NO_ACCOUNT = 105;
    static final int ERR_PASSWORD_OLD = 106;
    static final int ERR_EMAIL_TAKEN = 107;
    static final int ERR_BANNED = 999;
    static final int ERR_MISSING = 1000;
    static final int ERR_INVALID_DATA = 1001;
    static final int ERR_INVALID_EMAIL = 1002;
    /** Unknown or missing token. The client has no message for it, so it shows its generic error. */
    static final int ERR_BAD_TOKEN = 401;
    /** The token's account is of the wrong kind (merchant on a consumer-only call or the reverse). */
    static final int ERR_WRONG_ACCOUNT = 403;

    static final long MINUTE = 60_000L;
    static final long DAY = 86_400_000L;

    // ---------------------------------------------------------------- entities

    abstract static class Account {
        String id;
        String email;
        String passwordMd5;
        String status = "active"; // active | inactive | banned | deleted
        String dateTerms;
        String dateLogin;
        String image;
        String cover;
        String quote;
        String mobile;
        String address;
        String city;
        String country;
        long created;

        abstract boolean isConsumer();
    }

    static final class Consumer extends Account {
        String username;
        String fullName;
        String dateBirth;
        boolean isPrivate;

        boolean isConsumer() {
            return true;
        }
    }

    static final class Merchant extends Account {
        String name;
        String postalCode;
        String secondaryEmail;
        String web;
        Double lat;
        Double lon;
        List<String> hashtagIds = new ArrayList<>();

        boolean isConsumer() {
            return false;
        }
    }

    static final class Brand {
        String id;
        String name;
        String image;
        String createdBy;
    }

    static final class Hashtag {
        String id;
        String tag;
    }

    static final class Tagline {
        String id;
        String name;
        boolean approved = true;
        String createdBy;
    }

    static final class Post {
        String id;
        String consumerId;
        String brandId;
        String merchantId;
        String taglineId;
        Double lat;
        Double lon;
        String image;
        int width;
        int height;
        List<String> hashtagIds = new ArrayList<>();
        long created;
        String originalPostId;
        boolean deleted;
    }

    static final class Comment {
        String id;
        String postId;
        String promotionId;
        String userId;
        String taglineId;
        long created;
    }

    static final class Promotion {
        String id;
        String merchantId;
        String name;
        String description;
        String image;
        int width;
        int height;
        long dateStart;
        long dateEnd;
        long created;
        long updated;
        List<String> keywordIds = new ArrayList<>();
    }

    static final class PromoShare {
        String id;
        String promotionId;
        String consumerId;
        long created;
    }

    static final class Card {
        String id;
        String merchantId;
        String name;
        long dateStart;
        long dateEnd;
        long created;
        Map<String, Integer> points = new LinkedHashMap<>();
    }

    /** A relation from one id to others, each link stamped with the time it was made. */
    static final class Rel {
        private final Map<String, LinkedHashMap<String, Long>> out = new HashMap<>();

        boolean add(String from, String to, long time) {
            LinkedHashMap<String, Long> m = out.computeIfAbsent(from, k -> new LinkedHashMap<>());
            if (m.containsKey(to)) return false;
            m.put(to, time);
            return true;
        }

        boolean remove(String from, String to) {
            LinkedHashMap<String, Long> m = out.get(from);
            return m != null && m.remove(to) != null;
        }

        boolean has(String from, String to) {
            if (from == null || to == null) return false;
            LinkedHashMap<String, Long> m = out.get(from);
            return m != null && m.containsKey(to);
        }

        /** Targets of from, most recent link first. */
        List<String> targets(String from) {
            LinkedHashMap<String, Long> m = out.get(from);
            List<String> l = new ArrayList<>();
            if (m == null) return l;
            List<Map.Entry<String, Long>> es = new ArrayList<>(m.entrySet());
            es.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            for (Map.Entry<String, Long> e : es) l.add(e.getKey());
            return l;
        }

        long time(String from, String to) {
            LinkedHashMap<String, Long> m = out.get(from);
            Long t = m == null ? null : m.get(to);
            return t == null ? 0 : t;
        }

        List<String> sources(String to) {
            List<String> l = new ArrayList<>();
            for (Map.Entry<String, LinkedHashMap<String, Long>> e : out.entrySet())
                if (e.getValue().containsKey(to)) l.add(e.getKey());
            return l;
        }
    }

    // ---------------------------------------------------------------- state

    final long startTime = System.currentTimeMillis();
    final Images images;
    final String baseUrl;
    private long nextId = 10000;
    private final SecureRandom random = new SecureRandom();

    final Map<String, Consumer> consumers = new LinkedHashMap<>();
    final Map<String, Merchant> merchants = new LinkedHashMap<>();
    final Map<String, Brand> brands = new LinkedHashMap<>();
    final Map<String, Hashtag> hashtags = new LinkedHashMap<>();
    final Map<String, Tagline> taglines = new LinkedHashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, Promotion> promotions = new LinkedHashMap<>();
    final Map<String, PromoShare> shares = new LinkedHashMap<>();
    final Map<String, Card> cards = new LinkedHashMap<>();

    final Map<String, String> tokens = new HashMap<>(); // token -> account id

    final Rel followConsumer = new Rel();  // consumer -> consumer
    final Rel followMerchant = new Rel();  // consumer -> merchant
    final Rel followHashtag = new Rel();   // consumer -> hashtag
    final Rel smilePost = new Rel();       // consumer -> post
    final Rel smilePromotion = new Rel();  // consumer -> promotion
    final Rel smileMerchant = new Rel();   // consumer -> merchant
    final Rel smileConsumer = new Rel();   // consumer -> consumer
    final Rel ignoredPost = new Rel();     // consumer -> post

    // Records kept for later calls and for inspection in the log.
    final List<JsonObject> flags = new ArrayList<>();
    final List<JsonObject> devices = new ArrayList<>();
    final List<JsonObject> invites = new ArrayList<>();
    final List<JsonObject> recoveries = new ArrayList<>();

    /** Listing key -> server time when its page 1 was asked for (see listingCutoff). */
    private final Map<String, Long> listings = new LinkedHashMap<String, Long>() {
        protected boolean removeEldestEntry(Map.Entry<String, Long> e) {
            return size() > 5000;
        }
    };

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        this.images = new Images(baseUrl);
    }

    // ---------------------------------------------------------------- ids, time, tokens

    String newId() {
        return String.valueOf(nextId++);
    }

    private void seenId(String id) {
        try {
            long n = Long.parseLong(id);
            if (n >= nextId) nextId = n + 1;
        } catch (NumberFormatException ignored) {
        }
    }

    long now() {
        return System.currentTimeMillis();
    }

    static String formatDate(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    String newToken(String accountId) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        tokens.put(s.toString(), accountId);
        return s.toString();
    }

    Account account(String id) {
        if (id == null) return null;
        Consumer c = consumers.get(id);
        if (c != null) return c;
        return merchants.get(id);
    }

    Account accountForToken(String token) throws Router.ApiError {
        if (token == null || token.isEmpty()) throw new Router.ApiError(ERR_BAD_TOKEN, "no token");
        Account a = account(tokens.get(token));
        if (a == null) throw new Router.ApiError(ERR_BAD_TOKEN, "unknown token");
        if (!"active".equals(a.status)) throw new Router.ApiError(ERR_BAD_TOKEN, "account not active");
        return a;
    }

    Account accountByEmail(String email) {
        if (email == null) return null;
        for (Consumer c : consumers.values())
            if (email.equalsIgnoreCase(c.email) && !"deleted".equals(c.status)) return c;
        for (Merchant m : merchants.values())
            if (email.equalsIgnoreCase(m.email) && !"deleted".equals(m.status)) return m;
        return null;
    }

    static String md5Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder b = new StringBuilder();
            for (byte x : md.digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Paging keeps a listing stable: items created after the listing began are left out of all its
     * pages. A listing is one caller, one endpoint and one client timestamp; it begins (again) with
     * its page 1. The cutoff is our clock at that moment: the client's timestamp is only the key,
     * since the client clock (e.g. under Robolectric) need not match ours.
     */
    long listingCutoff(String token, String path, long clientTimestamp, int page) {
        if (clientTimestamp <= 0) return Long.MAX_VALUE;
        String key = token + "|" + path + "|" + clientTimestamp;
        if (page <= 1) {
            long t = now();
            listings.put(key, t);
            return t;
        }
        return listings.computeIfAbsent(key, k -> now());
    }

    // ---------------------------------------------------------------- lookups and derived data

    boolean active(Account a) {
        return a != null && "active".equals(a.status);
    }

    Consumer activeConsumer(String id) {
        Consumer c = consumers.get(id);
        return active(c) ? c : null;
    }

    Merchant activeMerchant(String id) {
        Merchant m = merchants.get(id);
        return active(m) ? m : null;
    }

    /** A post anyone may see: not deleted, author still there. */
    Post livePost(String id) {
        Post p = id == null ? null : posts.get(id);
        if (p == null || p.deleted) return null;
        Consumer author = consumers.get(p.consumerId);
        if (author == null || "deleted".equals(author.status)) return null;
        return p;
    }

    boolean visibleTo(Post p, Consumer viewer) {
        return livePost(p.id) != null && (viewer == null || !ignoredPost.has(viewer.id, p.id));
    }

    List<Post> postsByConsumer(String consumerId) {
        List<Post> l = new ArrayList<>();
        for (Post p : posts.values())
            if (consumerId.equals(p.consumerId) && livePost(p.id) != null) l.add(p);
        return l;
    }

    int postsAtMerchant(String merchantId) {
        int n = 0;
        for (Post p : posts.values())
            if (merchantId.equals(p.merchantId) && livePost(p.id) != null) n++;
        return n;
    }

    int countLiveSources(Rel rel, String to) {
        int n = 0;
        for (String s : rel.sources(to)) if (activeConsumer(s) != null) n++;
        return n;
    }

    int countLiveConsumerTargets(Rel rel, String from) {
        int n = 0;
        for (String t : rel.targets(from)) if (activeConsumer(t) != null) n++;
        return n;
    }

    int likesOfPost(String postId) {
        return countLiveSources(smilePost, postId);
    }

    int likesOfPromotion(String promoId) {
        return countLiveSources(smilePromotion, promoId);
    }

    /** Comments on a post (postId set) or a promotion (promotionId set), newest first. */
    List<Comment> commentsOf(String postId, String promotionId) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (postId != null && !postId.equals(c.postId)) continue;
            if (promotionId != null && !promotionId.equals(c.promotionId)) continue;
            if (account(c.userId) == null || "deleted".equals(account(c.userId).status)) continue;
            l.add(c);
        }
        l.sort(Comparator.comparingLong((Comment c) -> c.created).reversed());
        return l;
    }

    boolean commented(String userId, String postId, String promotionId) {
        if (userId == null) return false;
        for (Comment c : commentsOf(postId, promotionId)) if (userId.equals(c.userId)) return true;
        return false;
    }

    int postsWithHashtag(String hashtagId) {
        int n = 0;
        for (Post p : posts.values())
            if (p.hashtagIds.contains(hashtagId) && livePost(p.id) != null) n++;
        return n;
    }

    int postsWithBrand(String brandId) {
        int n = 0;
        for (Post p : posts.values())
            if (brandId.equals(p.brandId) && livePost(p.id) != null) n++;
        return n;
    }

    int taglineHits(String taglineId) {
        int n = 0;
        for (Post p : posts.values())
            if (taglineId.equals(p.taglineId) && livePost(p.id) != null) n++;
        for (Comment c : comments.values())
            if (taglineId.equals(c.taglineId)) n++;
        return n;
    }

    int promotionsOf(String merchantId) {
        int n = 0;
        for (Promotion p : promotions.values()) if (merchantId.equals(p.merchantId)) n++;
        return n;
    }

    boolean isLive(Promotion p) {
        long t = now();
        return p.dateStart <= t && p.dateEnd >= t;
    }

    /** The merchant's current loyalty card (started, not ended; the newest if several). */
    Card currentCard(String merchantId) {
        Card best = null;
        long t = now();
        for (Card c : cards.values()) {
            if (!merchantId.equals(c.merchantId)) continue;
            if (c.dateStart > t || c.dateEnd < t) continue;
            if (best == null || c.created > best.created) best = c;
        }
        return best;
    }

    int cardPoints(String merchantId, String consumerId) {
        Card c = currentCard(merchantId);
        if (c == null || consumerId == null) return 0;
        Integer p = c.points.get(consumerId);
        return p == null ? 0 : p;
    }

    long merchantTotalPoints(String merchantId) {
        long n = 0;
        for (Card c : cards.values())
            if (merchantId.equals(c.merchantId)) for (int p : c.points.values()) n += p;
        return n;
    }

    /** Brands this consumer posted most, most used first. */
    List<Brand> topBrands(String consumerId, int max) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Post p : postsByConsumer(consumerId))
            if (p.brandId != null && brands.containsKey(p.brandId)) count.merge(p.brandId, 1, Integer::sum);
        List<Map.Entry<String, Integer>> es = new ArrayList<>(count.entrySet());
        es.sort((a, b) -> b.getValue() - a.getValue());
        List<Brand> l = new ArrayList<>();
        for (Map.Entry<String, Integer> e : es) {
            if (l.size() >= max) break;
            l.add(brands.get(e.getKey()));
        }
        return l;
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---------------------------------------------------------------- seed

    static Store load(Path seedFile, String baseUrl) throws IOException {
        Store s = new Store(baseUrl);
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8))
                .getAsJsonObject();
        s.seed(root);
        return s;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Double dbl(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    private static long lng(JsonObject o, String k, long def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsLong();
    }

    private static List<String> strList(JsonObject o, String k) {
        List<String> l = new ArrayList<>();
        JsonElement e = o.get(k);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) l.add(x.getAsString());
        return l;
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** {"color":"#rrggbb","w":W,"h":H} -> a generated picture; a string is taken as a URL as-is. */
    private Images.Img seedImage(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) return new Images.Img(null, e.getAsString(), null, null, 640, 480);
        JsonObject spec = e.getAsJsonObject();
        int w = spec.has("w") ? spec.get("w").getAsInt() : 640;
        int h = spec.has("h") ? spec.get("h").getAsInt() : 480;
        return images.generate(spec.has("color") ? spec.get("color").getAsString() : "#888888", Math.max(1, w), Math.max(1, h));
    }

    private long ago(JsonObject o) {
        return startTime - lng(o, "ago_min", 0) * MINUTE;
    }

    private void seedAccount(Account a, JsonObject o) {
        a.id = str(o, "id");
        seenId(a.id);
        a.email = str(o, "email");
        a.passwordMd5 = str(o, "password_md5");
        if (a.passwordMd5 == null && str(o, "password") != null) a.passwordMd5 = md5Hex(str(o, "password"));
        if (str(o, "status") != null) a.status = str(o, "status");
        a.dateTerms = str(o, "date_terms");
        a.dateLogin = str(o, "date_login");
        Images.Img img = seedImage(o, "image");
        a.image = img == null ? null : img.url;
        Images.Img cov = seedImage(o, "cover");
        a.cover = cov == null ? null : cov.url;
        a.quote = str(o, "quote");
        a.mobile = str(o, "mobile");
        a.address = str(o, "address");
        a.city = str(o, "city");
        a.country = str(o, "country");
        a.created = ago(o);
    }

    private void seed(JsonObject root) {
        for (JsonElement e : arr(root, "consumers")) {
            JsonObject o = e.getAsJsonObject();
            Consumer c = new Consumer();
            seedAccount(c, o);
            c.username = str(o, "username");
            c.fullName = str(o, "full_name");
            c.dateBirth = str(o, "date_birth");
            c.isPrivate = o.has("is_private") && o.get("is_private").getAsInt() == 1;
            consumers.put(c.id, c);
        }
        for (JsonElement e : arr(root, "merchants")) {
            JsonObject o = e.getAsJsonObject();
            Merchant m = new Merchant();
            seedAccount(m, o);
            m.name = str(o, "name");
            m.postalCode = str(o, "postal_code");
            m.secondaryEmail = str(o, "secondary_email");
            m.web = str(o, "web");
            m.lat = dbl(o, "lat");
            m.lon = dbl(o, "lon");
            m.hashtagIds = strList(o, "hashtags");
            merchants.put(m.id, m);
        }
        for (JsonElement e : arr(root, "brands")) {
            JsonObject o = e.getAsJsonObject();
            Brand b = new Brand();
            b.id = str(o, "id");
            seenId(b.id);
            b.name = str(o, "name");
            Images.Img img = seedImage(o, "image");
            b.image = img == null ? null : img.url;
            brands.put(b.id, b);
        }
        for (JsonElement e : arr(root, "hashtags")) {
            JsonObject o = e.getAsJsonObject();
            Hashtag h = new Hashtag();
            h.id = str(o, "id");
            seenId(h.id);
            h.tag = str(o, "hashtag");
            if (h.tag == null || !h.tag.contains("$"))
                throw new IllegalArgumentException("seed hashtag " + h.id + " must contain '$' (the client crashes otherwise)");
            hashtags.put(h.id, h);
        }
        for (JsonElement e : arr(root, "taglines")) {
            JsonObject o = e.getAsJsonObject();
            Tagline t = new Tagline();
            t.id = str(o, "id");
            seenId(t.id);
            t.name = str(o, "name");
            if (o.has("approved")) t.approved = o.get("approved").getAsBoolean();
            taglines.put(t.id, t);
        }
        for (JsonElement e : arr(root, "posts")) {
            JsonObject o = e.getAsJsonObject();
            Post p = new Post();
            p.id = str(o, "id");
            seenId(p.id);
            p.consumerId = str(o, "consumer");
            p.brandId = str(o, "brand");
            p.merchantId = str(o, "merchant");
            p.taglineId = str(o, "tagline");
            p.lat = dbl(o, "lat");
            p.lon = dbl(o, "lon");
            Images.Img img = seedImage(o, "image");
            if (img != null) {
                p.image = img.url;
                p.width = img.width;
                p.height = img.height;
            }
            p.hashtagIds = strList(o, "hashtags");
            p.created = ago(o);
            p.originalPostId = str(o, "original_post");
            posts.put(p.id, p);
        }
        for (JsonElement e : arr(root, "promotions")) {
            JsonObject o = e.getAsJsonObject();
            Promotion p = new Promotion();
            p.id = str(o, "id");
            seenId(p.id);
            p.merchantId = str(o, "merchant");
            p.name = str(o, "name");
            p.description = str(o, "description");
            Images.Img img = seedImage(o, "image");
            if (img != null) {
                p.image = img.url;
                p.width = img.width;
                p.height = img.height;
            }
            p.dateStart = startTime + lng(o, "start_days", 0) * DAY;
            p.dateEnd = startTime + lng(o, "end_days", 30) * DAY;
            p.created = ago(o);
            p.updated = p.created;
            p.keywordIds = strList(o, "keywords");
            promotions.put(p.id, p);
        }
        for (JsonElement e : arr(root, "promotion_shares")) {
            JsonObject o = e.getAsJsonObject();
            PromoShare s = new PromoShare();
            s.id = str(o, "id");
            seenId(s.id);
            s.promotionId = str(o, "promotion");
            s.consumerId = str(o, "consumer");
            s.created = ago(o);
            shares.put(s.id, s);
        }
        for (JsonElement e : arr(root, "comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment c = new Comment();
            c.id = str(o, "id");
            seenId(c.id);
            c.postId = str(o, "post");
            c.promotionId = str(o, "promotion");
            c.userId = str(o, "user");
            c.taglineId = str(o, "tagline");
            c.created = ago(o);
            comments.put(c.id, c);
        }
        for (JsonElement e : arr(root, "cards")) {
            JsonObject o = e.getAsJsonObject();
            Card c = new Card();
            c.id = str(o, "id");
            seenId(c.id);
            c.merchantId = str(o, "merchant");
            c.name = str(o, "name");
            c.dateStart = startTime + lng(o, "start_days", 0) * DAY;
            c.dateEnd = startTime + lng(o, "end_days", 60) * DAY;
            c.created = ago(o);
            for (JsonElement pe : arr(o, "points")) {
                JsonArray pa = pe.getAsJsonArray();
                c.points.put(pa.get(0).getAsString(), pa.get(1).getAsInt());
            }
            cards.put(c.id, c);
        }
        JsonObject follows = root.has("follows") ? root.getAsJsonObject("follows") : new JsonObject();
        seedRel(follows, "consumers", followConsumer);
        seedRel(follows, "merchants", followMerchant);
        seedRel(follows, "hashtags", followHashtag);
        JsonObject smiles = root.has("smiles") ? root.getAsJsonObject("smiles") : new JsonObject();
        seedRel(smiles, "posts", smilePost);
        seedRel(smiles, "promotions", smilePromotion);
        seedRel(smiles, "merchants", smileMerchant);
        seedRel(smiles, "consumers", smileConsumer);
        JsonObject ignored = root.has("ignored") ? root.getAsJsonObject("ignored") : new JsonObject();
        seedRel(ignored, "posts", ignoredPost);
    }

    private void seedRel(JsonObject o, String key, Rel rel) {
        int i = 0;
        for (JsonElement e : arr(o, key)) {
            JsonArray pair = e.getAsJsonArray();
            // Seeded links get distinct times in file order (later = more recent), all before start.
            rel.add(pair.get(0).getAsString(), pair.get(1).getAsString(), startTime - 1000 * MINUTE + (i++) * MINUTE);
        }
    }

    // ---------------------------------------------------------------- merchant tools and settings (MerchantToolRoutes)

    static final int ERR_START_BEFORE_ACTIVE = 108;
    static final int ERR_START_AFTER_END = 109;
    static final int ERR_END_BEFORE_NOW = 110;

    /** "merchantId|consumerId" -> cards of that merchant the consumer filled (ten stars). */
    final Map<String, Integer> cardsRedeemed = new HashMap<>();

    // ---------------------------------------------------------------- settings (SettingsRoutes)

    /** Notification preferences by account id: key -> 1 (on) or 0 (off). */
    final Map<String, Map<String, Integer>> notificationPrefs = new HashMap<>();
}
