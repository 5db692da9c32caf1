// Stands in for the app's backend: every REST endpoint the Api calls, over in-memory state seeded from seed.json.
package com.selreto.stub;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * An HTTP server bound to the loopback address that matches each request against a route table and
 * runs one handler at a time under this object's lock. Seed data stays in the parsed JSON maps,
 * and per-account records live in User objects.
 */
public class BackendServer {

    /** Page size of every paged list; "limit" overrides it. */
    public static final int PAGE_SIZE = 5;
    /**
     * One day in milliseconds (86,400,000); a coupon's lifetime is the seed's "days" times this.
     */
    static final long DAY = 24L * 3600 * 1000;
    // Wire values written by the server itself (the seed file carries the others).
    static final String CASHBACK_PENDING = "pending";
    /**
     * inBasket counts statuses 1, 5 and 7. Only 1 and 7 can still be claimed by a receipt, and
     * only 1 can be removed from the basket.
     */
    static final int REWARD_ACTIVATED = 1, REWARD_PENDING_VALIDATION = 5, REWARD_PENDING_SUBMISSION = 7;
    /**
     * A receipt at status 4 may be sent again, which moves it back to 1; statuses 3 and 4 are the
     * ones listed as refused.
     */
    static final int RECEIPT_PENDING = 1, RECEIPT_REJECTED = 3, RECEIPT_REJECTED_SUBMITTABLE = 4;

    /**
     * The single server that start hands out; starting on a different port stops this one first.
     */
    private static BackendServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dir;
    private final int port;
    /**
     * Parses into maps, lists, strings, booleans and doubles, which is why load passes the result
     * through integral.
     */
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();

    /**
     * Counter behind newId; load sets it to 0x1000, so the first id after loading ends in 1001 and
     * seeded ids are the same on every load.
     */
    private long idSequence;
    /**
     * Numeric ids for C-wallet rewards and receipts, shared by both; load sets it to 5000, so the
     * first one made is 5001.
     */
    private long cwalletSequence;
    private Map<String, Object> seed;
    /**
     * Keyed by user id in creation order, so userByEmail and login scan accounts oldest first and
     * the first match wins.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Token to account; a user may hold many tokens, and none is removed until reset.
     */
    private final Map<String, User> tokens = new HashMap<>();

    /** While set, a request whose raw query contains this text waits before it is answered (tests order answers so). */
    public volatile String hold;

    /** One account and everything the server keeps for it. Records are kept as their JSON maps. */
    public static class User {
        /**
         * Set once by newId; it is also the "user_id" sent with each token.
         */
        public final String id;
        public String email, password, firstname, lastname, gender, birthdate, bankIban, bankBic, facebookId;
        public boolean registered, optInNewsletter, optInPartner, cwalletLinked;
        public String identifierHash, wifiMacAddress;
        public int lostPasswordRequests;
        /**
         * Every form field sent to the install route, merged so that later posts overwrite keys
         * already present.
         */
        public final Map<String, String> install = new LinkedHashMap<>();
        public final Map<String, String> cwalletAccount = new LinkedHashMap<>();
        /**
         * Retailer id to the loyalty card number stored for it.
         */
        public final Map<Long, Long> retailerCards = new HashMap<>();
        /**
         * Retailer id to the "updatedAt" date of the newest reward clipped there.
         */
        public final Map<Long, String> lastClipAt = new HashMap<>();
        /**
         * Records are the JSON maps that handlers return; keys starting with "$" are server-only
         * and are dropped by out.
         */
        public final List<Map<String, Object>> uses = new ArrayList<>(), coupons = new ArrayList<>(),
                receipts = new ArrayList<>(), cashbacks = new ArrayList<>(), cards = new ArrayList<>(),
                rewards = new ArrayList<>(), cwalletReceipts = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    /**
     * Thrown from any handler or helper; exchange turns it into that status with a JSON body
     * {"userMessage": message}.
     */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * A handler that returns one of these has it sent unchanged, as for images and HTML pages; a
     * null or empty body sends no body.
     */
    static class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Built fresh for each request by dispatch; ids are filled by match with the path segments
     * that fell on "*", in order.
     */
    class Req {
        String method, base;
        String[] path;
        final List<String> ids = new ArrayList<>();
        final Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        final Map<String, List<byte[]>> files = new HashMap<>();
        User user;

        String id(int i) {
            return ids.get(i);
        }

        String q(String name) {
            return query.get(name);
        }

        String f(String name) {
            return form.get(name);
        }

        /**
         * True only when both "lat" and "lon" in the query parse as numbers.
         */
        boolean located() {
            return number(q("lat")) != null && number(q("lon")) != null;
        }

        /**
         * Kilometres from the request's position to the store's "location". Without a position
         * every store is 0, and since List.sort is stable a sort by this keeps the seed order.
         */
        double distance(Map<String, Object> store) {
            if (!located()) {
                return 0;
            }
            Map<String, Object> location = asMap(store.get("location"));
            return haversine(number(q("lat")), number(q("lon")), num(location.get("lat")).doubleValue(), num(location.get("lon")).doubleValue());
        }

        /**
         * A missing parameter gives the fallback; one that is not an int, such as "limit=abc",
         * gives 400 "Invalid limit".
         */
        int integer(String name, int fallback) {
            String value = q(name);
            if (value == null) {
                return fallback;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new Fail(400, "Invalid " + name);
            }
        }
    }

    /**
     * Returning null gives 204, a Resp is sent as it is, and anything else is written as JSON
     * through out.
     */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static class Route {
        final String method;
        final String[] pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.auth = auth;
            this.handler = handler;
        }
    }

    /**
     * Seed and routes are ready before the socket opens, so the first request already sees data.
     * Backlog 0 leaves the queue size to the system, and the four worker threads are daemons so
     * they do not keep the JVM alive.
     */
    private BackendServer(int port, File dir) throws IOException {
        this.port = port;
        this.dir = dir;
        load();
        declareRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.start();
    }

    // ---------------------------------------------------------------- test-facing API

    public static void main(String[] args) throws IOException {
        // Optional arguments: the port (default 18080), then the data directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port, new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
    }

    /** Starts the server on the port with the data under stubs/server, or returns the one already running there. */
    public static BackendServer start(int port) throws IOException {
        return start(port, new File("stubs/server"));
    }

    /**
     * When the port matches the running server, that server is returned and dir is ignored;
     * otherwise the old one is stopped first, so at most one runs at a time.
     */
    public static synchronized BackendServer start(int port, File dir) throws IOException {
        if (running != null && running.port == port) {
            return running;
        }
        if (running != null) {
            running.stop();
        }
        running = new BackendServer(port, dir);
        return running;
    }

    public static synchronized BackendServer running() {
        return running;
    }

    /**
     * Stops at once without waiting for exchanges in progress, and clears running only when it
     * still points to this server.
     */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (BackendServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * Used as the "{base}" replacement when a request carries no Host header.
     */
    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    /** Forgets every account, token and record and reloads the seed. */
    public synchronized void reset() throws IOException {
        hold = null;
        users.clear();
        tokens.clear();
        load();
    }

    public synchronized Collection<User> users() {
        return new ArrayList<>(users.values());
    }

    /**
     * Case-insensitive; accounts without an e-mail are skipped, and the oldest match is returned.
     */
    public synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userByToken(String token) {
        return tokens.get(token);
    }

    /** Issues a new access token for the user, as a login would. */
    public synchronized String issueToken(User user) {
        String token = hex(16);
        tokens.put(token, user);
        return token;
    }

    /** Creates an anonymous account, as GET users/anonymous would. */
    public synchronized User createAnonymous() {
        User user = new User(newId());
        users.put(user.id, user);
        return user;
    }

    // ---------------------------------------------------------------- seed

    private void load() throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8);
        // The whole seed stays in this map; handlers such as find hand out its maps directly, and
        // out copies them before they are written.
        seed = asMap(integral(json.fromJson(text)));
        idSequence = 0x1000;
        cwalletSequence = 5000;
        // Each seeded account gets the next id, so its position in the seed decides its id.
        for (Map<String, Object> s : asList(seed.get("users"))) {
            User user = createAnonymous();
            user.email = str(s.get("email"));
            user.password = str(s.get("password"));
            user.firstname = str(s.get("firstname"));
            user.lastname = str(s.get("lastname"));
            user.gender = str(s.get("gender"));
            user.birthdate = str(s.get("birthdate"));
            user.bankIban = str(s.get("bankIban"));
            user.bankBic = str(s.get("bankBic"));
            user.registered = true;
            for (Map<String, Object> c : asList(s.get("cashbacks"))) {
                Map<String, Object> cashback = new LinkedHashMap<>(c);
                // The seed names the offer by id; it is expanded into offer JSON with no position
                // (stores in seed order), and the raw id is kept under "$offer" for the duplicate
                // check in cashback.
                cashback.put("id", newId());
                cashback.put("offer", offerJson(offer(str(c.get("offer"))), null));
                cashback.put("$offer", c.get("offer"));
                user.cashbacks.add(cashback);
            }
            for (Map<String, Object> c : asList(s.get("cards"))) {
                user.cards.add(card(newId(), str(c.get("name")), str(c.get("data")), str(c.get("format")), str(c.get("template"))));
            }
            for (Map<String, Object> w : asList(s.get("rewards"))) {
                // Built like a freshly clipped reward with the next C-wallet id, then its status
                // and date are replaced by the seed's.
                Map<String, Object> reward = reward(cwOffer(num(w.get("offer")).longValue()));
                reward.put("status", w.get("status"));
                reward.put("updatedAt", w.get("updatedAt"));
                user.rewards.add(reward);
            }
            for (Map<String, Object> c : asList(s.get("receipts"))) {
                Map<String, Object> receipt = new LinkedHashMap<>(c);
                receipt.put("id", ++cwalletSequence);
                // The seed's "reward" is an index into this user's rewards list, which is complete
                // by now because rewards are read first; 0 means the first reward.
                receipt.put("reward", user.rewards.get(num(c.get("reward")).intValue()));
                // Counts the pictures received; a resubmission adds to it.
                receipt.put("$snapshots", 1L);
                user.cwalletReceipts.add(receipt);
            }
        }
    }

    /** JSON numbers arrive as doubles; whole ones become longs so they are written without ".0". */
    private static Object integral(Object o) {
        // Works in place on the parsed maps and lists. A double such as 3.0 becomes 3L, 2.5 stays
        // a double, and whole values of 1e15 or more also stay doubles.
        if (o instanceof Map) {
            Map<String, Object> map = asMap(o);
            map.replaceAll((k, v) -> integral(v));
        } else if (o instanceof List) {
            @SuppressWarnings("unchecked") List<Object> list = (List<Object>) o;
            list.replaceAll(BackendServer::integral);
        } else if (o instanceof Double && (Double) o == Math.rint((Double) o) && Math.abs((Double) o) < 1e15) {
            return ((Double) o).longValue();
        }
        return o;
    }

    private List<Map<String, Object>> list(String key) {
        return asList(seed.get(key));
    }

    /**
     * Ids are compared as strings, so a seed id stored as 12L matches the path segment "12"; no
     * match gives 404 "<what> not found".
     */
    private Map<String, Object> find(String key, Object id, String what) {
        for (Map<String, Object> item : list(key)) {
            if (String.valueOf(item.get("id")).equals(String.valueOf(id))) {
                return item;
            }
        }
        throw new Fail(404, what + " not found");
    }

    private Map<String, Object> offer(String id) {
        return find("offers", id, "Offer");
    }

    private Map<String, Object> cwOffer(long id) {
        return find("cwalletOffers", id, "Offer");
    }

    // ---------------------------------------------------------------- routes

    private void declareRoutes() {
        // The file name is checked inside image, not by the route pattern.
        route("GET", "images/*", false, this::image);
        // Gives an HTML page whose title and body are both the path segment.
        route("GET", "web/*", false, r -> page(r.id(0), "<p>" + r.id(0) + "</p>"));
        // The first segment becomes the title and the second the body.
        route("GET", "redirect/*/*", false, r -> page(r.id(0), "<p>" + r.id(1) + "</p>"));
        // Titled with the offer's short description, with the seed's "$interstitial" HTML as the
        // body; an unknown offer gives 404.
        route("GET", "offers/*/interstitial", false, r -> {
            Map<String, Object> offer = offer(r.id(0));
            return page(str(offer.get("shortDescription")), str(offer.get("$interstitial")));
        });

        route("GET", "users/anonymous", false, this::anonymous);
        route("POST", "oauth/auth", false, this::login);
        route("POST", "users/lost_password", false, this::lostPassword);
        route("PUT", "users/me/facebook", true, this::linkFacebook);
        route("GET", "users/me/facebook", true, r -> map("linked", r.user.facebookId != null));
        route("DELETE", "users/me/facebook", true, r -> {
            r.user.facebookId = null;
            return null;
        });
        route("GET", "users/me", true, this::me);
        route("PATCH", "users/me", true, this::patchMe);
        route("PUT", "users/me/password", true, this::password);
        // "identifierHash" must be non-blank; "wifiMacAddress" may be absent and then clears the
        // stored value.
        route("POST", "init/device", true, r -> {
            r.user.identifierHash = required(r, "identifierHash");
            r.user.wifiMacAddress = r.f("wifiMacAddress");
            return null;
        });
        route("POST", "init/android/playstore/install", true, r -> {
            r.user.install.putAll(r.form);
            return null;
        });

        route("GET", "universes", true, r -> map("universes", list("universes")));
        route("GET", "universes/*", true, r -> find("universes", r.id(0), "Universe"));
        route("GET", "universes/*/offers", true, this::universeOffers);

        // With onlyWithOffer=1, keeps only stores that appear in some offer's "$stores"; any other
        // value keeps all. The result is sorted by distance and paged.
        route("GET", "stores", true, r -> {
            Set<String> withOffer = new HashSet<>();
            for (Map<String, Object> offer : list("offers")) {
                withOffer.addAll(strings(offer.get("$stores")));
            }
            boolean only = "1".equals(r.q("onlyWithOffer"));
            return stores(r, s -> !only || withOffer.contains(str(s.get("id"))));
        });
        route("GET", "stores/categories", true, this::categories);
        route("GET", "stores/categories/*/stores", true, r -> {
            // Looked up only for its 404 when the category is unknown.
            find("storeCategories", r.id(0), "Category");
            return stores(r, s -> strings(s.get("$categories")).contains(r.id(0)));
        });
        // Case-insensitive substring match over store name, sign name, city and street; without q
        // every store whose fields are present matches, since "" is contained in any text.
        route("GET", "stores/search", true, r -> stores(r, s -> matches(r.q("q"), s.get("name"),
                asMap(s.get("sign")).get("name"), asMap(s.get("address")).get("city"), asMap(s.get("address")).get("street"))));
        route("GET", "stores/*", true, r -> find("stores", r.id(0), "Store"));
        route("GET", "stores/*/offers", true, r -> {
            find("stores", r.id(0), "Store");
            return offers(r, filter(list("offers"), o -> strings(o.get("$stores")).contains(r.id(0))), false);
        });

        route("GET", "fuels/stores", true, this::fuelStores);
        route("GET", "fuels/stores/*", true, r -> {
            Map<String, Object> store = find("stores", r.id(0), "Store");
            // A store without "_extras" counts as selling no fuel.
            if (store.get("_extras") == null) {
                throw new Fail(404, "This store sells no fuel");
            }
            return store;
        });

        // Offers flagged "$promoted", in seed order, neither paged nor sorted.
        route("GET", "offers/promotions", true, r -> {
            List<Map<String, Object>> promoted = filter(list("offers"), o -> Boolean.TRUE.equals(o.get("$promoted")));
            return map("offers", mapAll(promoted, o -> offerJson(o, r)));
        });
        // Searches short description, baseline, long description and publisher sign name; results
        // are sorted by distance only when the request has a position.
        route("GET", "offers/search", true, r -> offers(r, filter(list("offers"), o -> matches(r.q("q"),
                o.get("shortDescription"), o.get("baseline"), o.get("longDescription"), asMap(asMap(o.get("publisher")).get("sign")).get("name"))), r.located()));
        route("GET", "offers/*", true, r -> offerJson(offer(r.id(0)), r));
        route("GET", "offers/*/stores", true, r -> {
            List<Map<String, Object>> stores = offerStores(offer(r.id(0)), r);
            return paged(r, "stores", stores, s -> s);
        });
        route("POST", "offers/*/use/basic", true, r -> {
            use(r, "basic");
            return null;
        });
        // Answers with the seed's "$useUrl" for the offer.
        route("POST", "offers/*/use/url", true, r -> map("url", use(r, "url").get("$useUrl")));
        route("POST", "offers/*/use/coupon/basic", true, this::useCoupon);
        // Accepts an offer of either cashback type.
        route("POST", "offers/*/use/cashback/receipt", true, r -> {
            use(r, "cashback_receipt", "cashback_ticket");
            return null;
        });

        route("GET", "coupons", true, r -> map("coupons", mapAll(r.user.coupons, c -> coupon(c, r))));
        route("GET", "coupons/*", true, r -> coupon(own(r.user.coupons, r.id(0), "Coupon"), r));

        route("GET", "cashbacks/receipts/offers", true, r -> {
            // Offers whose result type is "cashback_receipt", sorted by distance when located.
            return offers(r, filter(list("offers"), o -> "cashback_receipt".equals(resultType(o))), r.located());
        });
        // Each route names the file parts it requires: one "image", or "front" and "back".
        route("POST", "cashbacks/receipts", true, r -> receipt(r, "receipt", "image"));
        route("POST", "cashbacks/receipts-multi-image", true, r -> receipt(r, "ticket", "front", "back"));
        route("POST", "cashbacks", true, this::cashback);
        route("GET", "cashbacks", true, r -> map("cashbacks", r.user.cashbacks));

        route("GET", "loyalty/cards", true, r -> map("cards", r.user.cards));
        route("POST", "loyalty/cards", true, r -> {
            // Name and barcode data are required; format and template may be left out.
            Map<String, Object> card = card(newId(), required(r, "name"), required(r, "barcodeData"), r.f("barcodeFormat"), r.f("template"));
            r.user.cards.add(card);
            return card;
        });
        route("PATCH", "loyalty/cards/*", true, r -> {
            Map<String, Object> old = own(r.user.cards, r.id(0), "Card");
            // The form's template is ignored and the old one kept; the card is replaced at the
            // same index so the list order stays.
            Map<String, Object> card = card(r.id(0), required(r, "name"), required(r, "barcodeData"), r.f("barcodeFormat"), str(old.get("$template")));
            r.user.cards.set(r.user.cards.indexOf(old), card);
            return card;
        });
        route("DELETE", "loyalty/cards/*", true, r -> {
            r.user.cards.remove(own(r.user.cards, r.id(0), "Card"));
            return null;
        });
        route("GET", "loyalty/templates", true, r -> map("templates", list("templates")));

        declareCwalletRoutes();
    }

    private void declareCwalletRoutes() {
        route("GET", "cwallet/account/link", true, r -> map("linked", r.user.cwalletLinked));
        route("POST", "cwallet/account/link", true, r -> {
            // An account with no password, such as an anonymous one, always gets "Wrong password".
            if (r.user.password == null || !r.user.password.equals(r.f("password"))) {
                throw new Fail(400, "Wrong password");
            }
            r.user.cwalletLinked = true;
            return null;
        });
        // Returns the user's own map; out copies it before it is written.
        route("GET", "cwallet/account", true, r -> r.user.cwalletAccount);
        route("PUT", "cwallet/account", true, this::cwalletAccount);
        // Each retailer is copied and given this user's last clip date and card number, both null
        // when there is none.
        route("GET", "cwallet/retailers", true, r -> map("retailers", mapAll(list("retailers"), t -> {
            Map<String, Object> retailer = new LinkedHashMap<>(t);
            long id = num(t.get("id")).longValue();
            retailer.put("lastClipAt", r.user.lastClipAt.get(id));
            retailer.put("loyaltyCardRef", r.user.retailerCards.get(id));
            return retailer;
        })));
        route("POST", "cwallet/retailers/*/loyaltyCard", true, r -> {
            long retailer = retailer(r.id(0));
            // Trimmed, then limited to 1 to 18 digits so Long.parseLong cannot overflow; "  0012 "
            // is kept as 12, losing the leading zeros.
            String ref = required(r, "ref").trim();
            if (!ref.matches("[0-9]{1,18}")) {
                throw new Fail(400, "The card number must contain digits only");
            }
            r.user.retailerCards.put(retailer, Long.parseLong(ref));
            return null;
        });
        route("DELETE", "cwallet/retailers/*/loyaltyCard", true, r -> {
            r.user.retailerCards.remove(retailer(r.id(0)));
            return null;
        });
        route("GET", "cwallet/offers/categories", true, r -> {
            // A missing retailer parameter reaches longId as null and gives 400 "Invalid id null".
            long retailer = retailer(r.q("retailer"));
            Set<Long> used = new HashSet<>();
            for (Map<String, Object> offer : list("cwalletOffers")) {
                if (num(offer.get("$retailer")).longValue() == retailer) {
                    // Collects the categories used by this retailer's offers, so only categories
                    // with at least one of its offers are listed.
                    for (Object category : asList(offer.get("$categories"))) {
                        used.add(num(category).longValue());
                    }
                }
            }
            return map("categories", filter(list("cwalletCategories"), c -> used.contains(num(c.get("id")).longValue())));
        });
        route("GET", "cwallet/offers", true, r -> {
            long retailer = retailer(r.q("retailer"));
            Long category = r.q("category") == null ? null : longId(r.q("category"));
            // The category is compared as a Long with the seed's "$categories" entries, which
            // integral turned into longs.
            List<Map<String, Object>> offers = filter(list("cwalletOffers"), o -> num(o.get("$retailer")).longValue() == retailer
                    && (category == null || asList(o.get("$categories")).contains(category)));
            return map("offers", mapAll(offers, o -> {
                Map<String, Object> offer = new LinkedHashMap<>(o);
                // The user's current basket reward for the offer, or null when the offer is not in
                // the basket.
                offer.put("reward", basketReward(r.user, num(o.get("id")).longValue()));
                return offer;
            }), "totalCount", (long) offers.size());
        });
        route("GET", "cwallet/offers/*", true, r -> cwOffer(longId(r.id(0))));
        route("POST", "cwallet/basket/rewards", true, this::clip);
        route("DELETE", "cwallet/basket/rewards/*", true, r -> {
            Map<String, Object> reward = own(r.user.rewards, longId(r.id(0)), "Reward");
            // Only a reward still at status 1 can be removed.
            if (num(reward.get("status")).intValue() != REWARD_ACTIVATED) {
                throw new Fail(400, "This reward can no longer be removed");
            }
            r.user.rewards.remove(reward);
            return null;
        });
        route("GET", "cwallet/basket/rewards", true, r -> {
            long retailer = retailer(r.q("retailer"));
            // Rewards at statuses 1, 5 or 7 whose offer belongs to the retailer.
            return map("rewards", filter(r.user.rewards, w -> inBasket(w)
                    && num(asMap(w.get("offer")).get("$retailer")).longValue() == retailer));
        });
        route("GET", "cwallet/basket/rewardIdByCode", true, this::rewardIdByCode);
        route("POST", "cwallet/receipts", true, this::cwalletReceipt);
        route("POST", "cwallet/receipts/*", true, r -> {
            Map<String, Object> receipt = own(r.user.cwalletReceipts, longId(r.id(0)), "Receipt");
            if (num(receipt.get("status")).intValue() != RECEIPT_REJECTED_SUBMITTABLE) {
                throw new Fail(400, "This receipt cannot be submitted again");
            }
            int snapshots = snapshots(r);
            // New pictures are added to the count, so a receipt sent with 1 and again with 2 ends
            // at 3.
            receipt.put("$snapshots", num(receipt.get("$snapshots")).longValue() + snapshots);
            receipt.put("status", (long) RECEIPT_PENDING);
            receipt.put("updatedAt", date(System.currentTimeMillis()));
            return null;
        });
        route("GET", "cwallet/wallet/rewards", true, r -> map("rewards", r.user.rewards));
        route("GET", "cwallet/receipts/refused", true, r -> map("receipts", filter(r.user.cwalletReceipts, c -> {
            int status = num(c.get("status")).intValue();
            return status == RECEIPT_REJECTED || status == RECEIPT_REJECTED_SUBMITTABLE;
        })));
    }

    private void route(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern, auth, handler));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            resp = dispatch(exchange);
        } catch (Fail fail) {
            // A Fail keeps its status and message; any other exception becomes 500 with the
            // exception's text.
            resp = error(fail.status, fail.getMessage());
        } catch (Exception e) {
            resp = error(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", resp.type);
        boolean empty = resp.body == null || resp.body.length == 0;
        // Length -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(resp.body);
            }
        }
        exchange.close();
    }

    private Resp dispatch(HttpExchange exchange) throws Exception {
        Req r = new Req();
        r.method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        // Taken from the Host header so "{base}" links point back to the address the client used,
        // such as another host name or port.
        r.base = host != null ? "http://" + host + "/" : baseUrl();
        // Leading and trailing slashes are cut first: "/offers/12/" gives ["offers", "12"].
        String rawPath = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        r.path = rawPath.split("/");
        for (int i = 0; i < r.path.length; i++) {
            // Segments are decoded after the split, so an encoded "%2F" stays inside its segment;
            // URLDecoder also turns "+" into a space.
            r.path[i] = decode(r.path[i]);
        }
        decodePairs(exchange.getRequestURI().getRawQuery(), r.query);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            decodePairs(new String(body, StandardCharsets.UTF_8), r.form);
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            // The boundary is read from the header with or without quotes: 'boundary="xyz"' and
            // 'boundary=xyz' both give xyz.
            multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        }
        // Polls every 10 ms before the lock is taken, so a held request does not block the others;
        // reset or clearing hold lets it go on.
        while (hold != null && String.valueOf(exchange.getRequestURI().getRawQuery()).contains(hold)) {
            Thread.sleep(10);
        }
        Route route = match(r);
        if (route == null) {
            throw new Fail(404, "Not found");
        }
        // Handlers run one at a time, which keeps the records and id counters consistent; the
        // token lookup is inside the lock for the same reason.
        synchronized (this) {
            if (route.auth) {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                // The token is the text after "Bearer ", trimmed; no header, another scheme or an
                // unknown token gives 401.
                r.user = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
                if (r.user == null) {
                    throw new Fail(401, "Please sign in again");
                }
            }
            Object result = route.handler.handle(r);
            if (result instanceof Resp) {
                return (Resp) result;
            }
            if (result == null) {
                return new Resp(204, "text/plain", null);
            }
            return new Resp(200, "application/json; charset=utf-8",
                    json.toJson(out(result, r.base)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Routes are tried in order. A route whose segments match fixes pathKnown even when its method
     * differs, so "DELETE universes" gives 405 while "GET nowhere" gives 404. On success the "*"
     * segments, e.g. "12" from "offers/12/stores", go into the request's ids.
     */
    private Route match(Req r) {
        boolean pathKnown = false;
        for (Route route : routes) {
            if (route.pattern.length != r.path.length) {
                continue;
            }
            List<String> ids = new ArrayList<>();
            boolean same = true;
            for (int i = 0; i < r.path.length && same; i++) {
                if (route.pattern[i].equals("*")) {
                    ids.add(r.path[i]);
                } else {
                    same = route.pattern[i].equals(r.path[i]);
                }
            }
            if (same) {
                pathKnown = true;
                if (route.method.equals(r.method)) {
                    r.ids.addAll(ids);
                    return route;
                }
            }
        }
        if (pathKnown) {
            throw new Fail(405, "Method not allowed");
        }
        return null;
    }

    private Resp error(int status, String message) {
        return new Resp(status, "application/json; charset=utf-8",
                json.toJson(map("userMessage", message)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Title and body are put into the HTML as given.
     */
    private static Resp page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + (body != null ? body : "") + "</body></html>";
        return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private Resp image(Req r) throws IOException {
        File file = new File(new File(dir, "images"), r.id(0));
        // Only names made of letters, digits, "_" and "-" ending in ".png" are served, so a name
        // holding "/" or ".." never matches; a missing file also gives 404.
        if (!r.id(0).matches("[A-Za-z0-9_-]+\\.png") || !file.isFile()) {
            throw new Fail(404, "No such image");
        }
        return new Resp(200, "image/png", Files.readAllBytes(file.toPath()));
    }

    /**
     * A pair without "=" gets an empty value, and a repeated name keeps the last value.
     */
    private static void decodePairs(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Splits a multipart body; parts with a file name go to files (repeated names kept), others to form. */
    private static void multipart(byte[] body, String boundary, Req r) {
        // Walks from one delimiter to the next. Each part's headers run up to the blank line, and
        // the content ends two bytes before the next delimiter, which drops the CRLF that precedes
        // it.
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            // "--" right after a delimiter marks the closing boundary, so parsing ends there.
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            // Stops at a part with no next delimiter or no blank line before it, keeping what was
            // read so far.
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            // The max keeps the range from going backwards when a part is shorter than its CRLF.
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            // The field name comes from the Content-Disposition header's name="..." value.
            String name = headers.replaceAll("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                r.files.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
            } else {
                r.form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    /**
     * Plain byte-by-byte search from from; -1 when the needle does not occur.
     */
    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Deep copy for the wire: keys starting with "$" stay on the server, "{base}" becomes this server's address. */
    private static Object out(Object o, String base) {
        if (o instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                String key = String.valueOf(entry.getKey());
                if (!key.startsWith("$")) {
                    copy.put(key, out(entry.getValue(), base));
                }
            }
            return copy;
        }
        if (o instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) o) {
                copy.add(out(item, base));
            }
            return copy;
        }
        if (o instanceof String && ((String) o).startsWith("{base}")) {
            return base + ((String) o).substring(6);
        }
        return o;
    }

    // ---------------------------------------------------------------- accounts

    private Object oauth(User user) {
        // "expires_in" is ten years in seconds, 315,360,000. The refresh token is random and not
        // stored anywhere.
        return map("access_token", issueToken(user), "expires_in", 10L * 365 * 24 * 3600,
                "refresh_token", hex(16), "user_id", user.id);
    }

    private Object anonymous(Req r) {
        // clientId comes from the query string only.
        if (blank(r.q("clientId"))) {
            throw new Fail(400, "Missing clientId");
        }
        return oauth(createAnonymous());
    }

    private Object login(Req r) {
        // client_id may come from the query or the form.
        if (blank(r.q("client_id")) && blank(r.f("client_id"))) {
            throw new Fail(400, "Missing client_id");
        }
        String facebookToken = r.f("facebookToken");
        for (User user : users.values()) {
            // With a facebookToken only the linked Facebook id is compared; otherwise the e-mail
            // matches case-insensitively and the password exactly, and accounts without a password
            // never match.
            if (facebookToken != null ? facebookToken.equals(user.facebookId)
                    : user.password != null && user.email != null && user.email.equalsIgnoreCase(r.f("username"))
                    && user.password.equals(r.f("password"))) {
                return oauth(user);
            }
        }
        throw new Fail(401, facebookToken != null ? "No account is linked to this Facebook identity" : "Wrong e-mail or password");
    }

    private Object lostPassword(Req r) {
        // Anonymous accounts count as unknown here; each accepted request only increments the
        // counter.
        User user = userByEmail(required(r, "email"));
        if (user == null || !user.registered) {
            throw new Fail(400, "No account uses this e-mail address");
        }
        user.lostPasswordRequests++;
        return null;
    }

    private Object linkFacebook(Req r) {
        String token = required(r, "token");
        // Takes the token away from any other account first, so one account at most holds a given
        // Facebook id.
        for (User user : users.values()) {
            if (token.equals(user.facebookId)) {
                user.facebookId = null;
            }
        }
        r.user.facebookId = token;
        r.user.registered = true;
        return null;
    }

    private Object me(Req r) {
        User u = r.user;
        Map<String, Object> me = map("email", u.email, "firstname", u.firstname, "lastname", u.lastname,
                "gender", u.gender, "birthdate", u.birthdate);
        // Bank details are sent only when both IBAN and BIC are stored.
        if (u.bankIban != null && u.bankBic != null) {
            me.put("bankDetails", map("iban", u.bankIban, "bic", u.bankBic));
        }
        return me;
    }

    private Object patchMe(Req r) {
        User u = r.user;
        Map<String, String> f = r.form;
        String email = f.get("email");
        // Setting a password needs a non-blank e-mail in the same request.
        if (f.containsKey("password") && (blank(email) || blank(f.get("password")))) {
            throw new Fail(400, "An e-mail address and a password are required");
        }
        if (email != null) {
            if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Fail(400, "Invalid e-mail address");
            }
            User other = userByEmail(email.trim());
            // The user's own address may be sent again; another account's address, in any case,
            // gives 400.
            if (other != null && other != u) {
                throw new Fail(400, "This e-mail address is already used");
            }
        }
        String gender = f.get("gender");
        // An empty gender is accepted and later clears the stored one.
        if (gender != null && !gender.isEmpty() && !gender.equals("male") && !gender.equals("female")) {
            throw new Fail(400, "Invalid gender");
        }
        String birthdate = f.get("birthdate");
        if (birthdate != null && !birthdate.isEmpty()) {
            try {
                // Strict parsing in UTC rejects "2001-02-30"; a date after now is also rejected.
                SimpleDateFormat format = format("yyyy-MM-dd");
                format.setLenient(false);
                if (format.parse(birthdate).getTime() > System.currentTimeMillis()) {
                    throw new Fail(400, "Invalid birth date");
                }
            } catch (ParseException e) {
                throw new Fail(400, "Invalid birth date");
            }
        }
        String iban = f.get("bankDetailsIban"), bic = f.get("bankDetailsBic");
        if (iban != null || bic != null) {
            // Spaces are removed and letters upper-cased before the check: "fr76 3000 6000 0112
            // 3456 7890 189" becomes "FR7630006000011234567890189"; a missing half becomes "" and
            // fails.
            iban = iban == null ? "" : iban.replace(" ", "").toUpperCase(Locale.ROOT);
            bic = bic == null ? "" : bic.trim().toUpperCase(Locale.ROOT);
            // Every check above runs before any field is written, so a failing request leaves the
            // account unchanged.
            if (!iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}") || !bic.matches("[A-Z0-9]{8}([A-Z0-9]{3})?")) {
                throw new Fail(400, "Invalid bank details");
            }
            u.bankIban = iban;
            u.bankBic = bic;
        }
        if (email != null) {
            u.email = email.trim();
        }
        if (f.containsKey("firstname")) {
            u.firstname = f.get("firstname");
        }
        if (f.containsKey("lastname")) {
            u.lastname = f.get("lastname");
        }
        if (gender != null) {
            // An empty value clears the stored gender.
            u.gender = gender.isEmpty() ? null : gender;
        }
        if (birthdate != null) {
            u.birthdate = birthdate.isEmpty() ? null : birthdate;
        }
        if (f.containsKey("optInNewsletter")) {
            u.optInNewsletter = "1".equals(f.get("optInNewsletter"));
        }
        if (f.containsKey("optInPartner")) {
            u.optInPartner = "1".equals(f.get("optInPartner"));
        }
        // Setting a password through this route also turns an anonymous account into a registered
        // one.
        if (f.containsKey("password")) {
            u.password = f.get("password");
            u.registered = true;
        }
        return null;
    }

    private Object password(Req r) {
        // Compares the current password exactly; an account without one always fails.
        if (r.user.password == null || !r.user.password.equals(r.f("currentPassword"))) {
            throw new Fail(400, "Wrong password");
        }
        r.user.password = required(r, "password");
        return null;
    }

    // ---------------------------------------------------------------- catalog

    private Object universeOffers(Req r) {
        // The seed's own id is used so later comparisons match however the path wrote it.
        String universe = str(find("universes", r.id(0), "Universe").get("id"));
        List<Map<String, Object>> inUniverse = filter(list("offers"), o -> strings(o.get("$universes")).contains(universe));
        Set<String> wanted = new HashSet<>(split(r.q("tags")));
        // Offers carrying any of the wanted tags; with no tags parameter all offers of the
        // universe are kept.
        List<Map<String, Object>> selected = filter(inUniverse, o -> wanted.isEmpty()
                || strings(o.get("$tags")).stream().anyMatch(wanted::contains));
        Map<String, Object> result = offers(r, selected, sort(r));
        List<Object> tags = new ArrayList<>();
        for (Map<String, Object> tag : filter(list("tags"), t -> universe.equals(t.get("$universe")))) {
            // Counts over the whole universe, not the tag-filtered selection, so asking for one
            // tag leaves every tag's count unchanged.
            long count = inUniverse.stream().filter(o -> strings(o.get("$tags")).contains(str(tag.get("id")))).count();
            Map<String, Object> copy = new LinkedHashMap<>(tag);
            copy.put("_extras", map("count", count));
            tags.add(copy);
        }
        result.put("tags", tags);
        return result;
    }

    /** True for sort=distance, false for sort=relevance or no sort. */
    private static boolean sort(Req r) {
        // A missing sort means relevance, which keeps seed order; any other value gives 400.
        String sort = r.q("sort");
        if (sort != null && !sort.equals("relevance") && !sort.equals("distance")) {
            throw new Fail(400, "Unknown sort order");
        }
        return "distance".equals(sort);
    }

    private Map<String, Object> offers(Req r, List<Map<String, Object>> offers, boolean byDistance) {
        if (byDistance) {
            // Sorts the caller's list in place; callers pass lists freshly made by filter. An
            // offer's distance is that of its nearest store.
            offers.sort(Comparator.comparingDouble(o -> offerDistance(o, r)));
        }
        return paged(r, "offers", offers, o -> offerJson(o, r));
    }

    private Map<String, Object> stores(Req r, java.util.function.Predicate<Map<String, Object>> keep) {
        List<Map<String, Object>> stores = filter(list("stores"), keep);
        sortByDistance(stores, r);
        return paged(r, "stores", stores, s -> s);
    }

    private Object categories(Req r) {
        return map("categories", mapAll(list("storeCategories"), c -> {
            Map<String, Object> category = new LinkedHashMap<>(c);
            // Counts the stores that list this category in "$categories".
            category.put("storeCount", (long) filter(list("stores"), s -> strings(s.get("$categories")).contains(str(c.get("id")))).size());
            return category;
        }));
    }

    private Object fuelStores(Req r) {
        Set<String> wanted = new HashSet<>(split(r.q("fuels")));
        // Stores with fuel data that sell at least one wanted fuel, or all fuel stores when no
        // fuels are named.
        List<Map<String, Object>> stores = filter(list("stores"), s -> s.get("_extras") != null
                && (wanted.isEmpty() || fuels(s).stream().anyMatch(f -> wanted.contains(str(f.get("type"))))));
        if (sort(r)) {
            sortByDistance(stores, r);
        } else {
            // By default the cheapest price among the wanted fuels comes first; a store with no
            // wanted fuel gets Long.MAX_VALUE and goes last. Prices are compared as whole numbers.
            stores.sort(Comparator.comparingLong(s -> fuels(s).stream()
                    .filter(f -> wanted.isEmpty() || wanted.contains(str(f.get("type"))))
                    .mapToLong(f -> num(asMap(f.get("price")).get("value")).longValue()).min().orElse(Long.MAX_VALUE)));
        }
        return paged(r, "stores", stores, s -> s);
    }

    private static List<Map<String, Object>> fuels(Map<String, Object> store) {
        return asList(asMap(store.get("_extras")).get("fuels"));
    }

    /**
     * Stores in the order of the offer's "$stores", sorted by distance when a request is given; an
     * unknown store id gives 404.
     */
    private List<Map<String, Object>> offerStores(Map<String, Object> offer, Req r) {
        List<Map<String, Object>> stores = new ArrayList<>();
        for (String id : strings(offer.get("$stores"))) {
            stores.add(find("stores", id, "Store"));
        }
        if (r != null) {
            sortByDistance(stores, r);
        }
        return stores;
    }

    private double offerDistance(Map<String, Object> offer, Req r) {
        // The nearest store's distance; an offer with no stores gets Double.MAX_VALUE and sorts
        // last.
        return offerStores(offer, null).stream().mapToDouble(r::distance).min().orElse(Double.MAX_VALUE);
    }

    /** The offer as the app reads it, with the extras computed for the request's position (r may be null). */
    private Map<String, Object> offerJson(Map<String, Object> offer, Req r) {
        Map<String, Object> json = new LinkedHashMap<>(offer);
        Map<String, Object> extras = new LinkedHashMap<>(asMap(offer.get("_extras")));
        List<Map<String, Object>> stores = offerStores(offer, r);
        // The first store after sorting, which without a position is the first one the offer
        // lists.
        extras.put("nearestStore", stores.isEmpty() ? null : stores.get(0));
        extras.put("storeCount", (long) stores.size());
        // Kept as "{base}..." even in stored records; out replaces it with the address of whoever
        // reads it.
        extras.put("url", "{base}redirect/offers/" + offer.get("id"));
        json.put("_extras", extras);
        return json;
    }

    private static String resultType(Map<String, Object> offer) {
        return str(asMap(offer.get("_extras")).get("resultType"));
    }

    // ---------------------------------------------------------------- offer use, coupons, cashbacks

    /** Records a use of the offer by the user, after checking the offer's type and registration rule. */
    private Map<String, Object> use(Req r, String... types) {
        Map<String, Object> offer = offer(r.id(0));
        Map<String, Object> extras = asMap(offer.get("_extras"));
        // The offer's result type must be one the route accepts, and "isUsable" must be true.
        if (!Arrays.asList(types).contains(resultType(offer)) || !Boolean.TRUE.equals(extras.get("isUsable"))) {
            throw new Fail(400, "This offer cannot be used this way");
        }
        if (Boolean.TRUE.equals(extras.get("usageRegistrationRequired")) && !r.user.registered) {
            throw new Fail(403, "Please create an account to use this offer");
        }
        // Position comes from the form; a missing or non-numeric lat or lon is stored as null.
        r.user.uses.add(map("offer", offer.get("id"), "type", resultType(offer), "lat", number(r.f("lat")), "lon", number(r.f("lon")),
                "at", date(System.currentTimeMillis())));
        return offer;
    }

    private Object useCoupon(Req r) throws ParseException {
        Map<String, Object> offer = use(r, "coupon");
        // One coupon per offer and user: a repeated request returns the existing coupon, though
        // use has already logged another use.
        for (Map<String, Object> coupon : r.user.coupons) {
            if (offer.get("id").equals(coupon.get("$offer"))) {
                return coupon(coupon, r);
            }
        }
        Map<String, Object> settings = asMap(offer.get("$coupon"));
        // Ends "days" after now, or at the offer's "endAt" when that is sooner; "endAt" uses an
        // RFC 822 zone such as "+0000".
        long end = System.currentTimeMillis() + num(settings.get("days")).longValue() * DAY;
        if (offer.get("endAt") != null) {
            end = Math.min(end, format("yyyy-MM-dd'T'HH:mm:ssZ").parse(str(offer.get("endAt"))).getTime());
        }
        // The prefix followed by the last five decimal digits of the id counter, read before newId
        // below increments it; with the counter at 4101 the suffix is "04101". ean13 reads only
        // the first twelve characters.
        String data = ean13(str(settings.get("prefix")) + String.format("%05d", idSequence % 100000));
        Map<String, Object> coupon = map("id", newId(), "offer", offerJson(offer, null),
                "barcode", map("data", data, "format", settings.get("format")),
                "endAt", date(end), "expiresAt", date(end), "$offer", offer.get("id"));
        r.user.coupons.add(coupon);
        return coupon(coupon, r);
    }

    private Object coupon(Map<String, Object> coupon, Req r) {
        Map<String, Object> json = new LinkedHashMap<>(coupon);
        // Adds the offer's stores, sorted by the request's position when it has one.
        json.put("_extras", map("nearestStores", offerStores(offer(str(coupon.get("$offer"))), r)));
        return json;
    }

    private Object receipt(Req r, String type, String... parts) {
        for (String part : parts) {
            if (!r.files.containsKey(part)) {
                throw new Fail(400, "The picture \"" + part + "\" is missing");
            }
        }
        // Only the part names are kept, not the pictures; since every other key starts with "$",
        // the client receives just the id.
        Map<String, Object> receipt = map("id", newId(), "$type", type, "$pictures", Arrays.asList(parts), "$at", date(System.currentTimeMillis()));
        r.user.receipts.add(receipt);
        return receipt;
    }

    private Object cashback(Req r) {
        Map<String, Object> offer = offer(required(r, "offer"));
        Map<String, Object> proof = own(r.user.receipts, required(r, "receipt"), "Receipt");
        String receipt = str(proof.get("id"));
        // Checked after both lookups, so an unknown offer or receipt gives 404 before this 400.
        if (!resultType(offer).startsWith("cashback_")) {
            throw new Fail(400, "This offer has no cashback");
        }
        // The same receipt may back cashbacks for different offers, but only once per offer.
        for (Map<String, Object> cashback : r.user.cashbacks) {
            if (receipt.equals(cashback.get("$receipt")) && offer.get("id").equals(cashback.get("$offer"))) {
                throw new Fail(400, "This receipt was already sent for this offer");
            }
        }
        // "type" is the receipt's kind, "receipt" or "ticket", depending on the upload route used.
        Map<String, Object> cashback = map("id", newId(), "status", CASHBACK_PENDING, "type", proof.get("$type"), "updatedAt", date(System.currentTimeMillis()),
                "offer", offerJson(offer, null), "$offer", offer.get("id"), "$receipt", receipt, "$amount", offer.get("$cashbackAmount"));
        r.user.cashbacks.add(cashback);
        return cashback;
    }

    private Map<String, Object> card(String id, String name, String data, String format, String template) {
        // A blank format is sent as null.
        Map<String, Object> card = map("id", id, "name", name, "barcode", map("data", data, "format", blank(format) ? null : format));
        if (!blank(template)) {
            // The template must be a seed template id; its whole map is embedded, and its id is
            // kept under "$template" for later edits.
            card.put("template", list("templates").stream().filter(t -> template.equals(t.get("id"))).findFirst()
                    .orElseThrow(() -> new Fail(400, "Unknown card template")));
            card.put("$template", template);
        }
        return card;
    }

    // ---------------------------------------------------------------- C-wallet

    private long retailer(String id) {
        // A non-numeric id gives 400 and an unknown one 404; the seed's id is returned as a long.
        return num(find("retailers", longId(id), "Retailer").get("id")).longValue();
    }

    private Object cwalletAccount(Req r) {
        Map<String, String> account = new LinkedHashMap<>();
        // Only non-blank fields are kept, trimmed.
        for (String key : new String[]{"beneficiary", "bankBic", "bankIban", "paypalId"}) {
            if (!blank(r.f(key))) {
                account.put(key, r.f(key).trim());
            }
        }
        // The app shows a kept IBAN masked (first and last four characters) and sends it back as shown.
        String iban = account.get("bankIban"), kept = r.user.cwalletAccount.get("bankIban");
        // The masked form must match the kept IBAN in length, first four and last four characters,
        // with only "*" between: with "DE1234567890" kept, "DE12****7890" is swapped back for it.
        if (iban != null && kept != null && iban.length() == kept.length() && iban.length() > 8 && iban.substring(4, iban.length() - 4).matches("\\*+")
                && iban.startsWith(kept.substring(0, 4)) && iban.endsWith(kept.substring(kept.length() - 4))) {
            account.put("bankIban", kept);
        }
        // Either the full bank triple or a PayPal id is needed; the stored account is then
        // replaced entirely, so fields left out are dropped.
        boolean bank = account.containsKey("beneficiary") && account.containsKey("bankBic") && account.containsKey("bankIban");
        if (!bank && !account.containsKey("paypalId")) {
            throw new Fail(400, "Enter complete bank details or a PayPal account");
        }
        r.user.cwalletAccount.clear();
        r.user.cwalletAccount.putAll(account);
        return null;
    }

    private static boolean inBasket(Map<String, Object> reward) {
        int status = num(reward.get("status")).intValue();
        return status == REWARD_ACTIVATED || status == REWARD_PENDING_SUBMISSION || status == REWARD_PENDING_VALIDATION;
    }

    /**
     * The first basket reward for the offer id, or null.
     */
    private Map<String, Object> basketReward(User user, long offer) {
        for (Map<String, Object> reward : user.rewards) {
            if (inBasket(reward) && num(asMap(reward.get("offer")).get("id")).longValue() == offer) {
                return reward;
            }
        }
        return null;
    }

    private Map<String, Object> reward(Map<String, Object> offer) {
        // Gets the next C-wallet id and embeds the seed offer itself, whose "$" keys are dropped
        // only when written.
        return map("id", ++cwalletSequence, "status", (long) REWARD_ACTIVATED, "amount", offer.get("discountValue"),
                "updatedAt", date(System.currentTimeMillis()), "expiredAt", offer.get("$expiredAt"),
                "isFavor", Boolean.TRUE.equals(offer.get("$favor")), "offer", offer);
    }

    private Object clip(Req r) {
        long retailer = retailer(required(r, "retailer"));
        Map<String, Object> offer = cwOffer(longId(required(r, "offer")));
        // Checked after both lookups, so an unknown retailer or offer gives 404 first.
        if (num(offer.get("$retailer")).longValue() != retailer) {
            throw new Fail(400, "This offer belongs to another retailer");
        }
        if (basketReward(r.user, num(offer.get("id")).longValue()) != null) {
            throw new Fail(400, "This offer is already in your basket");
        }
        Map<String, Object> reward = reward(offer);
        reward.put("$lat", number(r.f("lat")));
        reward.put("$lon", number(r.f("lon")));
        r.user.rewards.add(reward);
        // Records the reward's own date so the retailer list shows when it was last clipped.
        r.user.lastClipAt.put(retailer, str(reward.get("updatedAt")));
        return reward;
    }

    /**
     * Answers -1 when no offer of the retailer carries the code, 0 when one does but the user has
     * no claimable reward for it (none, or one at status 5), and otherwise the reward's id.
     */
    private Object rewardIdByCode(Req r) {
        long retailer = retailer(r.q("retailer"));
        String code = r.q("code");
        for (Map<String, Object> offer : list("cwalletOffers")) {
            if (num(offer.get("$retailer")).longValue() == retailer && strings(offer.get("$codes")).contains(code)) {
                Map<String, Object> reward = basketReward(r.user, num(offer.get("id")).longValue());
                int status = reward == null ? 0 : num(reward.get("status")).intValue();
                boolean claimable = status == REWARD_ACTIVATED || status == REWARD_PENDING_SUBMISSION;
                return map("rewardId", claimable ? reward.get("id") : 0L);
            }
        }
        return map("rewardId", -1L);
    }

    private Object cwalletReceipt(Req r) {
        int snapshots = snapshots(r);
        List<Map<String, Object>> rewards = new ArrayList<>();
        Map<Object, String> codes = new LinkedHashMap<>();
        // "rewardsWithCodes" is a comma list of "id:code" pairs: "5001:1234,5002" gives reward
        // 5001 with code 1234 and reward 5002 with an empty code.
        for (String pair : split(required(r, "rewardsWithCodes"))) {
            String[] idAndCode = pair.split(":", 2);
            Map<String, Object> reward = own(r.user.rewards, longId(idAndCode[0]), "Reward");
            int status = num(reward.get("status")).intValue();
            // Every listed reward is checked before any status changes, so one already claimed
            // leaves all of them untouched.
            if (status != REWARD_ACTIVATED && status != REWARD_PENDING_SUBMISSION) {
                throw new Fail(400, "A reward was already claimed");
            }
            rewards.add(reward);
            codes.put(reward.get("id"), idAndCode.length > 1 ? idAndCode[1] : "");
        }
        String now = date(System.currentTimeMillis());
        for (Map<String, Object> reward : rewards) {
            reward.put("status", (long) REWARD_PENDING_VALIDATION);
            reward.put("updatedAt", now);
        }
        // The receipt points to the first listed reward only; all ids and codes are kept in
        // "$codes".
        r.user.cwalletReceipts.add(map("id", ++cwalletSequence, "status", (long) RECEIPT_PENDING, "updatedAt", now,
                "reward", rewards.get(0), "$codes", codes, "$snapshots", (long) snapshots,
                "$lat", number(r.f("lat")), "$lon", number(r.f("lon"))));
        return null;
    }

    private static int snapshots(Req r) {
        // Pictures are the file parts named "snapshot[]"; at least one is required, and only their
        // number is kept.
        List<byte[]> files = r.files.get("snapshot[]");
        if (files == null || files.isEmpty()) {
            throw new Fail(400, "Take a picture of the receipt");
        }
        return files.size();
    }

    // ---------------------------------------------------------------- helpers

    private String newId() {
        // Incremented first, then written as "5c" plus 22 hex digits: counter 0x1001 gives
        // "5c0000000000000000001001".
        return String.format("5c%022x", ++idSequence);
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * The standard EAN-13 check digit, weighting digits 1 and 3 alternately: "123456789012" sums
     * to 92, so "8" is appended.
     */
    private static String ean13(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return twelve + (10 - sum % 10) % 10;
    }

    private static SimpleDateFormat format(String pattern) {
        // A new instance per call, in UTC and with US symbols, so every date looks the same on any
        // host.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String date(long millis) {
        // Time 0 gives "1970-01-01T00:00:00+0000".
        return format("yyyy-MM-dd'T'HH:mm:ssZ").format(millis);
    }

    /**
     * Great-circle distance in kilometres on a sphere of radius 6371 km; one degree of latitude
     * comes to about 111.2 km.
     */
    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static void sortByDistance(List<Map<String, Object>> stores, Req r) {
        stores.sort(Comparator.comparingDouble(r::distance));
    }

    /**
     * With 12 items, offset 10 and the default limit of 5, the page holds items 10 and 11 and
     * totalCount is 12; an offset past the end gives an empty page.
     */
    private <T> Map<String, Object> paged(Req r, String key, List<T> all, Function<T, Object> toJson) {
        int offset = r.integer("offset", 0), limit = r.integer("limit", PAGE_SIZE);
        if (offset < 0 || limit <= 0) {
            throw new Fail(400, "Invalid paging");
        }
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            page.add(toJson.apply(all.get(i)));
        }
        return map(key, page, "totalCount", (long) all.size());
    }

    private static <T> List<T> filter(List<T> items, java.util.function.Predicate<T> keep) {
        List<T> kept = new ArrayList<>();
        for (T item : items) {
            if (keep.test(item)) {
                kept.add(item);
            }
        }
        return kept;
    }

    private static <T> List<Object> mapAll(List<T> items, Function<T, Object> toJson) {
        List<Object> mapped = new ArrayList<>();
        for (T item : items) {
            mapped.add(toJson.apply(item));
        }
        return mapped;
    }

    /**
     * Searches only the given user's records, so another account's id gives 404 as if it did not
     * exist.
     */
    private static Map<String, Object> own(List<Map<String, Object>> records, Object id, String what) {
        for (Map<String, Object> record : records) {
            if (String.valueOf(record.get("id")).equals(String.valueOf(id))) {
                return record;
            }
        }
        throw new Fail(404, what + " not found");
    }

    private static boolean matches(String query, Object... texts) {
        // Lower-cased and trimmed; a null query becomes "", which every non-null text contains.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (Object text : texts) {
            if (text != null && text.toString().toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    private static String required(Req r, String name) {
        // Reads the form only; a query parameter of that name does not count.
        String value = r.f(name);
        if (blank(value)) {
            throw new Fail(400, "The field \"" + name + "\" is required");
        }
        return value;
    }

    private static long longId(String id) {
        try {
            // A null or non-numeric id gives 400 "Invalid id ...".
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid id " + id);
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * "a, ,b" gives [a, b]; null gives an empty list.
     */
    private static List<String> split(String s) {
        List<String> parts = new ArrayList<>();
        if (s != null) {
            for (String part : s.split(",")) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }

    private static Double number(String s) {
        try {
            // Null and non-numeric text both give null.
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Alternating keys and values; null values are kept.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        // Null gives a new empty map that is not stored anywhere, so writing into it changes
        // nothing.
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> asList(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    static List<String> strings(Object o) {
        List<String> strings = new ArrayList<>();
        // Each item is turned into text, so 12L becomes "12" and compares with path segments.
        for (Object item : (List<?>) (o == null ? new ArrayList<>() : o)) {
            strings.add(String.valueOf(item));
        }
        return strings;
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    static Number num(Object o) {
        // Other values are parsed from their text: "12" gives 12.0, while null or non-numeric text
        // throws NumberFormatException, which exchange turns into 500.
        return o instanceof Number ? (Number) o : Double.valueOf(String.valueOf(o));
    }
}
