// Stand-in for the app's backend (https://api.backend.example/v2/): accounts and profiles.
// POST user/auth, POST consumer (sign-up), GET/PUT consumer, GET merchant, GET user/{email}/recover,
// POST user/device, PUT user/accept/terms, POST user/invite/friends/email.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.regex.Pattern;

final class AccountRoutes {

    private AccountRoutes() {
    }

    // android.util.Patterns.EMAIL_ADDRESS, as SignupActivity checks it.
    static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    // SignupActivity's password rule: 6-20 chars, at least one digit and one letter.
    static final Pattern PASSWORD = Pattern.compile("^(?=.{6,20}$)(?=.*\\d)(?=.*[a-zA-Z])(.).*$");

    static void register(Router router) {
        router.add("POST", "user/auth", AccountRoutes::auth);
        router.add("POST", "consumer", AccountRoutes::signup);
        router.add("GET", "consumer", r -> {
            Store.Consumer me = r.consumer();
            return Views.consumer(r.store, me, me, true);
        });
        router.add("PUT", "consumer", AccountRoutes::updateConsumer);
        router.add("GET", "merchant", AccountRoutes::getMerchant);
        router.add("GET", "user/{email}/recover", AccountRoutes::recover);
        router.add("POST", "user/device", AccountRoutes::addDevice);
        router.add("PUT", "user/accept/terms", r -> {
            Store.Account a = r.user();
            if (a.dateTerms == null) a.dateTerms = Store.formatDate(r.store.now());
            JsonObject o = new JsonObject();
            o.addProperty("date_terms", a.dateTerms);
            return o;
        });
        router.add("POST", "user/invite/friends/email", AccountRoutes::invite);
    }

    /** Body {"email","password"(md5 hex)}. */
    static Object auth(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        String email = r.required("email");
        String password = r.required("password");
        Store.Account a = s.accountByEmail(email);
        if (a == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no account " + email);
        if (!password.equalsIgnoreCase(a.passwordMd5)) throw new Router.ApiError(Store.ERR_INCORRECT_LOGIN, "wrong password");
        if ("banned".equals(a.status)) throw new Router.ApiError(Store.ERR_BANNED, "banned");
        if (!"active".equals(a.status)) throw new Router.ApiError(Store.ERR_NOT_ACTIVE, "not active");
        JsonObject o = new JsonObject();
        o.addProperty("auth_token", s.newToken(a.id));
        o.addProperty("is_consumer", a.isConsumer() ? 1 : 0);
        Views.put(o, "date_terms", a.dateTerms);
        Views.put(o, "date_login", a.dateLogin); // the previous login
        a.dateLogin = Store.formatDate(s.now());
        return o;
    }

    /** Body {"full_name","user_name","email","password"(plain),"pic"?}. The user logs in afterwards. */
    static Object signup(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        String fullName = r.required("full_name");
        String userName = r.required("user_name");
        String email = r.required("email");
        String password = r.required("password");
        if (!EMAIL.matcher(email).matches()) throw new Router.ApiError(Store.ERR_INVALID_EMAIL, "bad email");
        if (s.accountByEmail(email) != null) throw new Router.ApiError(Store.ERR_EMAIL_TAKEN, "email taken");
        if (!PASSWORD.matcher(password).matches()) throw new Router.ApiError(Store.ERR_INVALID_DATA, "weak password");
        if (usernameTaken(s, userName, null)) throw new Router.ApiError(Store.ERR_INVALID_DATA, "username taken");
        String pic = r.str("pic");
        Images.Img img = pic == null ? null : s.images.putBase64(pic);
        Store.Consumer c = new Store.Consumer();
        c.id = s.newId();
        c.email = email;
        c.passwordMd5 = Store.md5Hex(password);
        c.fullName = fullName;
        c.username = userName;
        c.image = img == null ? null : img.url;
        c.created = s.now();
        s.consumers.put(c.id, c);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        return o;
    }

    static boolean usernameTaken(Store s, String userName, String exceptId) {
        for (Store.Consumer c : s.consumers.values())
            if (!"deleted".equals(c.status) && userName.equalsIgnoreCase(c.username) && !c.id.equals(exceptId)) return true;
        return false;
    }

    /**
     * Body: any of pic, cover (base64), user_name, quote, full_name, mobile, address, city, country,
     * date_birth (yyyyMMdd). Reply {"image_name","cover"}: the new URLs, or "" when unchanged.
     */
    static Object updateConsumer(Router.Req r) throws Router.ApiError {
        Store s = r.store;
        Store.Consumer me = r.consumer();
        String userName = r.str("user_name");
        if (userName != null && usernameTaken(s, userName, me.id))
            throw new Router.ApiError(Store.ERR_INVALID_DATA, "username taken");
        String dateBirth = r.str("date_birth");
        if (dateBirth != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            f.setLenient(false);
            try {
                if (dateBirth.length() != 8) throw new ParseException(dateBirth, 0);
                f.parse(dateBirth);
            } catch (ParseException e) {
                throw new Router.ApiError(Store.ERR_INVALID_DATA, "bad date_birth");
            }
        }
        // Decode both pictures before changing anything, so a bad one changes nothing.
        String pic = r.str("pic");
        String cover = r.str("cover");
        Images.Img picImg = pic == null ? null : s.images.putBase64(pic);
        Images.Img coverImg = cover == null ? null : s.images.putBase64(cover);
        if (userName != null) me.username = userName;
        if (r.str("quote") != null) me.quote = r.str("quote");
        if (r.str("full_name") != null) me.fullName = r.str("full_name");
        if (r.str("mobile") != null) me.mobile = r.str("mobile");
        if (r.str("address") != null) me.address = r.str("address");
        if (r.str("city") != null) me.city = r.str("city");
        if (r.str("country") != null) me.country = r.str("country");
        if (dateBirth != null) me.dateBirth = dateBirth;
        if (picImg != null) me.image = picImg.url;
        if (coverImg != null) me.cover = coverImg.url;
        JsonObject o = new JsonObject();
        o.addProperty("image_name", picImg == null ? "" : picImg.url);
        o.addProperty("cover", coverImg == null ? "" : coverImg.url);
        return o;
    }

    /** Own merchant profile; with ?page=... the merchants list (doGetMerchants / doGetMerchantsMap). */
    static Object getMerchant(Router.Req r) throws Router.ApiError {
        if (r.q("page") != null) return SearchRoutes.merchantsList(r, "merchants");
        Store.Merchant me = r.merchant();
        return Views.merchant(r.store, me, null, false, true);
    }

    static Object recover(Router.Req r) throws Router.ApiError {
        String email = r.param("email").trim();
        Store.Account a = r.store.accountByEmail(email);
        if (a == null) throw new Router.ApiError(Store.ERR_NO_ACCOUNT, "no account " + email);
        JsonObject rec = new JsonObject();
        rec.addProperty("account", a.id);
        rec.addProperty("email", a.email);
        rec.addProperty("date", r.store.now());
        r.store.recoveries.add(rec);
        System.out.println("password recovery requested for " + a.email + " (account " + a.id + ")");
        return null;
    }

    /** Body {"platform","device_name","firebase_token"?,"device_id"?}. One record per user and device name. */
    static Object addDevice(Router.Req r) throws Router.ApiError {
        Store.Account a = r.user();
        String platform = r.str("platform");
        String name = r.str("device_name");
        JsonObject d = new JsonObject();
        d.addProperty("user", a.id);
        Views.put(d, "platform", platform);
        Views.put(d, "device_name", name);
        Views.put(d, "device_id", r.str("device_id"));
        Views.put(d, "firebase_token", r.str("firebase_token"));
        d.addProperty("date", r.store.now());
        r.store.devices.removeIf(x -> x.get("user").getAsString().equals(a.id)
                && Objects.equals(name, x.get("device_name").isJsonNull() ? null : x.get("device_name").getAsString()));
        r.store.devices.add(d);
        System.out.println("device " + name + " of account " + a.id + " registered, push token " + r.str("firebase_token"));
        int n = 0;
        for (JsonObject x : r.store.devices) if (x.get("user").getAsString().equals(a.id)) n++;
        JsonObject o = new JsonObject();
        o.addProperty("devices", n);
        return o;
    }

    /** Body: JSON array [{"id":email,"name"?,...}]. Each invite is written to the log in place of the e-mail. */
    static Object invite(Router.Req r) throws Router.ApiError {
        Store.Account a = r.user();
        int n = 0;
        for (JsonElement e : r.bodyArray()) {
            if (!e.isJsonObject()) throw new Router.ApiError(Store.ERR_INVALID_DATA, "invite is not an object");
            JsonObject in = e.getAsJsonObject();
            String email = in.has("id") && !in.get("id").isJsonNull() ? in.get("id").getAsString().trim() : "";
            if (email.isEmpty()) throw new Router.ApiError(Store.ERR_MISSING, "invite without email");
            if (!EMAIL.matcher(email).matches()) throw new Router.ApiError(Store.ERR_INVALID_EMAIL, "bad email " + email);
        }
        for (JsonElement e : r.bodyArray()) {
            JsonObject in = e.getAsJsonObject();
            JsonObject rec = new JsonObject();
            rec.addProperty("inviter", a.id);
            rec.addProperty("email", in.get("id").getAsString().trim());
            if (in.has("name") && !in.get("name").isJsonNull()) rec.addProperty("name", in.get("name").getAsString());
            rec.addProperty("date", r.store.now());
            r.store.invites.add(rec);
            System.out.println("invite sent to " + rec.get("email").getAsString() + " (from account " + a.id + ")");
            n++;
        }
        if (n == 0) throw new Router.ApiError(Store.ERR_MISSING, "no invites");
        JsonObject o = new JsonObject();
        o.addProperty("sent", n);
        return o;
    }
}
