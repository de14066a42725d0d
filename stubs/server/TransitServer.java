// Stand-in for the transit backend (agency, route, bus, ETA, stop-alert and app endpoints), the
// directions service (Google Directions JSON), the place list behind the Places stand-in and the
// Twitter v1.1 timeline API: one small HTTP server on 127.0.0.1 that computes every answer from
// transit-data.json (buses move along the route points with the clock; ETAs come from bus positions).
// Schedule pages are also served over https on port + 1 (the app asks for them there), with the
// self-signed localhost certificate in localhost.p12, made once by
//   keytool -genkeypair -keystore localhost.p12 -storepass changeit -alias localhost -keyalg RSA
//           -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -validity 36500
// Run: java stubs/server/TransitServer.java [port [data-file]]   (default port 8765)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TransitServer {

    public static final int DEFAULT_PORT = 8765;
    /** Walking speed (m/s) and the longest walk to or from a stop in an itinerary (m). */
    static final double WALK_SPEED = 1.3, MAX_WALK = 1200, MAX_WALK_ONLY = 2000;
    /** Rides meeting at the same stop give a transfer; this is the time allowed to change buses (s). */
    static final double TRANSFER_TIME = 60;
    /** ETA value sent when a stop has no bus coming (no buses, ETAs off, or the stop is closed). */
    static final int NO_ETA = -9999;

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;
    private final Map<String, Object> data;
    private final List<Agency> agencies = new ArrayList<>();
    private final long startMillis = System.currentTimeMillis();
    /** Stop alerts per push token, kept in memory while the server runs. */
    private final Map<String, List<Map<String, Object>>> alertsByToken = new LinkedHashMap<>();
    private final AtomicInteger nextAlertId = new AtomicInteger(1);
    /** Registered push tokens (App/installAndroid) and the last since-active report per app. */
    private final Map<String, Map<String, Object>> tokens = new LinkedHashMap<>();
    private final Map<String, Long> sinceActive = new LinkedHashMap<>();

    // ------------------------------------------------------------------ start / stop

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        TransitServer server = start(port, args.length > 1 ? Paths.get(args[1]) : defaultDataFile());
        System.out.println("Transit stand-in server on http://127.0.0.1:" + server.getPort() + "/ (Ctrl-C stops it)");
    }

    /** Starts the server with stubs/server/transit-data.json (or the file named by -Dtransit.data). */
    public static TransitServer start(int port) throws IOException {
        return start(port, defaultDataFile());
    }

    public static TransitServer start(int port, Path dataFile) throws IOException {
        return new TransitServer(port, Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
    }

    static Path defaultDataFile() {
        String property = System.getProperty("transit.data");
        return property != null ? Paths.get(property) : find("transit-data.json");
    }

    /** A file of stubs/server, looked up from the working directory: the project root, stubs/server itself, or below the root. */
    static Path find(String name) {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            for (Path candidate : new Path[] {dir.resolve("stubs/server/" + name), dir.resolve(name)}) {
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException(name + " not found; run from the project root");
    }

    /** TLS with the localhost certificate of localhost.p12: the https server's keys, and trust for a client of it. */
    public static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(find("localhost.p12"))) {
            char[] password = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private TransitServer(int port, Object json) throws IOException {
        data = (Map<String, Object>) json;
        for (Object agency : list(data, "agencies")) {
            agencies.add(new Agency((Map<String, Object>) agency));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "transit-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port + 1), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.setExecutor(executor);
        https.createContext("/", this::handle);
        https.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    /** The registration kept for a push token (App/installAndroid), or null when none came. */
    public Map<String, Object> registration(String token) {
        synchronized (tokens) {
            return tokens.get(token);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
            String base = "http://" + (exchange.getRequestHeaders().getFirst("Host") != null
                    ? exchange.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + getPort());
            String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String first = parts[0].toLowerCase(Locale.ROOT);
            double now = System.currentTimeMillis() / 1000.0;
            if (first.equals("directions")) {
                send(exchange, 200, "application/json", Json.write(directions(q, now)));
            } else if (first.equals("twitter")) {
                timeline(exchange, String.join("/", Arrays.copyOfRange(parts, 1, parts.length)), q);
            } else if (first.equals("places") && parts.length == 2 && parts[1].equals("list")) {
                send(exchange, 200, "application/json", Json.write(places(q)));
            } else if (first.equals("icons") && parts.length == 3) {
                icon(exchange, parts[1], parts[2]);
            } else if ((first.equals("schedule") || first.equals("pages")) && parts.length == 3) {
                page(exchange, first, parts[1], parts[2].replaceAll("\\.html$", ""), now);
            } else if (parts.length == 2) {
                send(exchange, 200, "application/json", Json.write(api(first + "/" + parts[1].toLowerCase(Locale.ROOT), q, base, now)));
            } else {
                send(exchange, 404, "application/json", Json.write(error("Unknown path " + exchange.getRequestURI().getPath())));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json", Json.write(error("Server error: " + e)));
        }
    }

    private Map<String, Object> api(String endpoint, Map<String, String> q, String base, double now) {
        // Every call naming the protected agency is refused, whatever passcode it carries.
        Agency agency = findAgency(q.get("agencyID"));
        if (agency != null && agency.isProtected && !endpoint.equals("agency2/list")) {
            return error("Incorrect passcode");
        }
        if (agency == null && endpoint.matches("agency/.*|vehicle/.*|eta/.*")) {
            return error("No agency with id " + q.get("agencyID"));
        }
        switch (endpoint) {
            case "agency/list": return agencyList(agency, base);
            case "agency2/list": return agencyNames(q);
            case "agency/numeta": return numEta(agency);
            case "agency/announcement": return announcement(agency);
            case "vehicle/list": return vehicles(agency, q, now);
            case "eta/arrivaltimes": return arrivalTimes(agency, q, now);
            case "app2/list": return apps(q);
            case "app/installandroid": return installToken(q, now);
            case "app/sinceactive": return reportSinceActive(q);
            case "notification/create": return createAlert(q);
            case "notification/list": return listAlerts(q);
            case "notification/delete": return deleteAlert(q);
            default: return error("Unknown endpoint " + endpoint);
        }
    }

    // ------------------------------------------------------------------ agency endpoints

    private Map<String, Object> agencyList(Agency agency, String base) {
        Map<String, Object> a = new LinkedHashMap<>();
        for (String key : new String[] {"agencyID", "agencyName", "lat", "lng", "primaryColor", "accentColor",
                "email", "phone", "newsUser", "fareText", "hoursText"}) {
            a.put(key, agency.json.get(key));
        }
        a.put("fares", agency.json.get("fares"));
        String pages = base + "/pages/" + agency.id + "/";
        String[][] pageKeys = {{"url", "website"}, {"faqURL", "faq"}, {"ridingURL", "riding"},
                {"codeURL", "code"}, {"digitalPaymentURL", "payment"}};
        for (String[] pageKey : pageKeys) {
            a.put(pageKey[0], map(agency.json, "pages").containsKey(pageKey[1]) ? pages + pageKey[1] + ".html" : "");
        }
        List<Object> icons = list(agency.json, "busIcons");
        for (int i = 0; i < icons.size(); i++) {
            a.put(i == 0 ? "defaultIconURL" : "icon" + i + "URL", base + "/icons/" + agency.id + "/bus-" + i + ".png");
        }
        a.put("stops", agency.json.get("stops"));
        // The corners of the agency's stops: the area that place searches are biased to.
        double[] min = {90, 180}, max = {-90, -180};
        for (int stopId : agency.stops.keySet()) {
            double[] p = agency.stopPoint(stopId);
            min[0] = Math.min(min[0], p[0]); min[1] = Math.min(min[1], p[1]);
            max[0] = Math.max(max[0], p[0]); max[1] = Math.max(max[1], p[1]);
        }
        a.put("north_east", num(max[0]) + "," + num(max[1]));
        a.put("south_west", num(min[0]) + "," + num(min[1]));
        List<Object> routes = new ArrayList<>();
        for (Route route : agency.routes) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("routeID", route.id);
            r.put("shortName", route.shortName);
            r.put("longName", route.longName);
            r.put("onDemand", route.json.get("onDemand"));
            StringBuilder points = new StringBuilder();
            for (double[] p : route.points) {
                points.append(points.length() > 0 ? ";" : "").append(num(p[0])).append(',').append(num(p[1]));
            }
            r.put("routePoints", points.toString());
            r.put("color", route.color);
            r.put("scheduleURL", base.replaceFirst("^http://(.*):\\d+$", "https://$1:") + https.getAddress().getPort()
                    + "/schedule/" + agency.id + "/" + route.id + ".html");
            r.put("stopsIDs", route.json.get("stopsIDs"));
            r.put("calcETA", route.json.get("calcETA"));
            routes.add(r);
        }
        a.put("routes", routes);
        Map<String, Object> reply = ok();
        reply.put("agency", a);
        return reply;
    }

    /** agency2/list?agencyID=1^_2 : the names of the listed agencies (ids joined by "^_"). */
    private Map<String, Object> agencyNames(Map<String, String> q) {
        List<Object> names = new ArrayList<>();
        for (String id : String.valueOf(q.get("agencyID")).split("\\^_")) {
            Agency agency = findAgency(id);
            if (agency != null) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("agencyID", agency.id);
                entry.put("agencyName", agency.json.get("agencyName"));
                names.add(entry);
            }
        }
        Map<String, Object> reply = ok();
        reply.put("agency", names);
        return reply;
    }

    /** The number of buses in service on the agency's ETA routes right now. */
    private Map<String, Object> numEta(Agency agency) {
        int count = 0;
        for (Route route : agency.routes) {
            count += route.usesEta() ? route.buses.size() : 0;
        }
        Map<String, Object> reply = ok();
        reply.put("numETA", count);
        return reply;
    }

    /** The agency's announcement ("" for none). */
    private Map<String, Object> announcement(Agency agency) {
        Map<String, Object> reply = ok();
        reply.put("message", agency.json.getOrDefault("announcement", ""));
        return reply;
    }

    private Map<String, Object> vehicles(Agency agency, Map<String, String> q, double now) {
        List<Object> vehicles = new ArrayList<>();
        for (Route route : routesOf(agency, q.get("routeIDs"))) {
            for (Bus bus : route.buses) {
                // A bus reports its position every 10 s (each bus at its own phase).
                double reported = Math.floor(now) - Math.floorMod((long) Math.floor(now) + bus.id, 10);
                double s = route.busDistance(bus, reported);
                double[] point = route.pointAt(s);
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("vehicleID", bus.id);
                v.put("name", bus.name);
                v.put("routeID", route.id);
                v.put("lat", round6(point[0]));
                v.put("lng", round6(point[1]));
                v.put("bearing", (int) Math.round(point[2]) % 360);
                v.put("deviation", bus.delayMinutes == null ? NO_ETA : bus.delayMinutes);
                v.put("statusAge", (int) Math.round(route.sinceLastStop(s) / route.speed));
                v.put("secondsSinceUpdate", (int) (Math.floor(now) - reported));
                v.put("capacity", bus.capacity);
                v.put("iconIndex", bus.iconIndex);
                vehicles.add(v);
            }
        }
        Map<String, Object> reply = ok();
        reply.put("vehicles", vehicles);
        return reply;
    }

    /** ETA1/ETA2: seconds until the next two buses of the route reach the stop. */
    private Map<String, Object> arrivalTimes(Agency agency, Map<String, String> q, double now) {
        int stopId = toInt(q.get("stopID"), -1);
        Map<String, Object> stop = agency.stop(stopId);
        if (stop == null) {
            return error("No stop with id " + q.get("stopID"));
        }
        List<Object> etas = new ArrayList<>();
        for (Route route : routesOf(agency, q.get("routeID"))) {
            if (!route.stopDistance.containsKey(stopId)) {
                continue;
            }
            List<Double> times = Boolean.TRUE.equals(stop.get("closed")) || !route.usesEta()
                    ? new ArrayList<>() : route.arrivals(stopId, now);
            Map<String, Object> eta = new LinkedHashMap<>();
            eta.put("stopID", stopId);
            eta.put("routeID", route.id);
            eta.put("ETA1", times.size() > 0 ? (int) Math.round(times.get(0) - now) : NO_ETA);
            eta.put("ETA2", times.size() > 1 ? (int) Math.round(times.get(1) - now) : NO_ETA);
            etas.add(eta);
        }
        Map<String, Object> reply = ok();
        reply.put("stop", etas);
        return reply;
    }

    /** routeIDs "1,3" (or one routeID) of the agency; empty, 0 or unknown ids mean every route. */
    private List<Route> routesOf(Agency agency, String ids) {
        List<Route> result = new ArrayList<>();
        for (String id : String.valueOf(ids).split(",")) {
            Route route = agency.route(toInt(id.trim(), 0));
            if (route != null && !result.contains(route)) {
                result.add(route);
            }
        }
        return result.isEmpty() ? agency.routes : result;
    }

    // ------------------------------------------------------------------ app endpoints

    private Map<String, Object> apps(Map<String, String> q) {
        List<Object> apps = new ArrayList<>();
        for (Object app : list(data, "apps")) {
            if (q.get("package") == null || q.get("package").equals(((Map<?, ?>) app).get("package"))) {
                apps.add(app);
            }
        }
        Map<String, Object> reply = ok();
        reply.put("apps", apps);
        return reply;
    }

    private Map<String, Object> installToken(Map<String, String> q, double now) {
        String token = q.get("regID");
        if (token == null || token.isEmpty()) {
            return error("Missing regID");
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("appID", q.get("appID"));
        entry.put("version", q.get("version"));
        entry.put("agencyID", q.get("agencyID"));
        entry.put("registered", (long) now);
        synchronized (tokens) {
            tokens.put(token, entry);
        }
        return ok();
    }

    /** Keeps the time (seconds) at which the app last went to the background; answers the one before. */
    private Map<String, Object> reportSinceActive(Map<String, String> q) {
        long since = toLong(q.get("since"), -1);
        if (since < 0) {
            return error("Missing since");
        }
        Map<String, Object> reply = ok();
        synchronized (sinceActive) {
            Long previous = sinceActive.put(String.valueOf(q.get("appID")), since);
            reply.put("previous", previous == null ? 0L : previous);
        }
        reply.put("since", since);
        return reply;
    }

    /** The last since-active time (seconds) that an app reported, or null before its first report. */
    public Long lastSinceActive(String appId) {
        synchronized (sinceActive) {
            return sinceActive.get(appId);
        }
    }

    // ------------------------------------------------------------------ stop alerts

    private Map<String, Object> createAlert(Map<String, String> q) {
        String token = q.get("regID");
        int stopId = toInt(q.get("stopID"), -1), routeId = toInt(q.get("routeID"), -1);
        int warning = toInt(q.get("warning"), -1);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", false);
        reply.put("statusCode", 0);
        Route route = null;
        for (Agency agency : agencies) {
            if (!agency.isProtected && agency.route(routeId) != null && agency.route(routeId).stopDistance.containsKey(stopId)) {
                route = agency.route(routeId);
            }
        }
        if (token == null || token.isEmpty()) {
            reply.put("errormsg", "Missing regID");
        } else if (route == null) {
            reply.put("errormsg", "Route " + routeId + " does not serve stop " + stopId);
        } else if (warning < 1 || warning > 60) {
            reply.put("errormsg", "warning must be 1-60 minutes");
        } else {
            synchronized (alertsByToken) {
                List<Map<String, Object>> alerts = alertsByToken.computeIfAbsent(token, k -> new ArrayList<>());
                for (Map<String, Object> alert : alerts) {
                    if (alert.get("stopID").equals(stopId) && alert.get("routeID").equals(routeId)) {
                        reply.put("statusCode", 2);
                        reply.put("errormsg", "An alert for this stop already exists");
                        return reply;
                    }
                }
                Map<String, Object> alert = new LinkedHashMap<>();
                alert.put("notificationID", nextAlertId.getAndIncrement());
                alert.put("stopID", stopId);
                alert.put("routeID", routeId);
                alert.put("warning", warning);
                alerts.add(alert);
                reply.put("success", true);
                reply.put("statusCode", 1);
                reply.put("notificationID", alert.get("notificationID"));
            }
        }
        return reply;
    }

    private Map<String, Object> listAlerts(Map<String, String> q) {
        if (q.get("regID") == null || q.get("regID").isEmpty()) {
            return error("Missing regID");
        }
        Map<String, Object> reply = ok();
        synchronized (alertsByToken) {
            reply.put("notifications", new ArrayList<Object>(alertsByToken.getOrDefault(q.get("regID"), Collections.emptyList())));
        }
        return reply;
    }

    private Map<String, Object> deleteAlert(Map<String, String> q) {
        int id = toInt(q.get("notificationID"), -1);
        synchronized (alertsByToken) {
            for (List<Map<String, Object>> alerts : alertsByToken.values()) {
                if (alerts.removeIf(alert -> alert.get("notificationID").equals(id))) {
                    Map<String, Object> reply = ok();
                    reply.put("affectedRows", 1);
                    return reply;
                }
            }
        }
        Map<String, Object> reply = error("No notification with id " + q.get("notificationID"));
        reply.put("affectedRows", 0);
        return reply;
    }

    // ------------------------------------------------------------------ places (for the Places stand-in)

    /** places/list?query=text : a plain array of {id, name, address, lat, lng} matching the text. */
    private List<Object> places(Map<String, String> q) {
        String needle = String.valueOf(q.getOrDefault("query", "")).trim().toLowerCase(Locale.ROOT);
        List<Object> result = new ArrayList<>();
        for (Object place : list(data, "places")) {
            Map<?, ?> p = (Map<?, ?>) place;
            if ((p.get("name") + " " + p.get("address")).toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(place);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ directions (Google Directions shape)

    /**
     * /directions/json?origin=lat,lng&destination=lat,lng[&departure_time=s|&arrival_time=s][&transit_routing_preference=p]
     * : the earliest arrival of a walk, one ride or rides joined at shared stops, over the public agencies' routes;
     * with fewer_transfers the fewest transfers first, with less_walking the shortest walk first.
     */
    private Map<String, Object> directions(Map<String, String> q, double now) {
        // The Directions API refuses a request without a valid key with REQUEST_DENIED; this stub
        // never reads a key parameter.
        Map<String, Object> reply = new LinkedHashMap<>();
        List<Object> routes = new ArrayList<>();
        reply.put("routes", routes);
        // The Directions API also accepts addresses and place IDs as origin and destination; this
        // stub accepts only "lat,lng" and answers INVALID_REQUEST for anything else.
        double[] from = parseLatLng(q.get("origin")), to = parseLatLng(q.get("destination"));
        if (from == null || to == null) {
            reply.put("status", "INVALID_REQUEST");
            reply.put("error_message", "origin and destination must be lat,lng");
            return reply;
        }
        // The mode parameter is never read here, so every answer is a walk or transit trip, while
        // the Directions API plans a drive when no mode is given.
        String preference = String.valueOf(q.get("transit_routing_preference"));
        Trip best = null;
        if (toLong(q.get("arrival_time"), 0) > 0) {
            // Arrive by: the latest departure (to the minute, up to 3 h before) whose trip still arrives in time.
            double arriveBy = toLong(q.get("arrival_time"), 0);
            double early = Math.max(now - 60, arriveBy - 3 * 3600), late = arriveBy;
            while (late - early > 60) {
                double middle = (early + late) / 2;
                Trip trip = plan(from, to, middle, preference);
                if (trip != null && trip.arrival <= arriveBy) {
                    best = trip;
                    early = middle;
                } else {
                    late = middle;
                }
            }
            if (best == null) {
                Trip trip = plan(from, to, early, preference);
                best = trip != null && trip.arrival <= arriveBy ? trip : null;
            }
        } else {
            double start = toLong(q.get("departure_time"), 0) > 0 ? toLong(q.get("departure_time"), 0) : now;
            best = plan(from, to, Math.max(start, now - 60), preference);
        }
        // Origin and destination at the same point give an itinerary without steps: nothing to travel.
        if (best == null || best.steps.isEmpty()) {
            reply.put("status", "ZERO_RESULTS");
            return reply;
        }
        // At most one route is returned, even with alternatives=true, for which the Directions API
        // may return several.
        routes.add(best.toJson(from, to));
        reply.put("status", "OK");
        return reply;
    }

    /** At most this many rides in one itinerary (two transfers). */
    static final int MAX_RIDES = 3;

    /** One ride of a candidate itinerary: on route from stop board to stop alight. */
    record Ride(Agency agency, Route route, int board, int alight) {
    }

    private Trip plan(double[] from, double[] to, double start, String preference) {
        List<List<Ride>> candidates = new ArrayList<>();
        if (walkDistance(from, to) <= MAX_WALK_ONLY) {
            candidates.add(new ArrayList<>());
        }
        for (Agency agency : agencies) {
            if (agency.isProtected) {
                continue;
            }
            for (Route route : agency.routes) {
                for (int board : route.stopIds) {
                    if (!agency.isClosed(board) && walkDistance(from, agency.stopPoint(board)) <= MAX_WALK) {
                        extend(agency, new ArrayList<>(), route, board, to, candidates);
                    }
                }
            }
        }
        // Candidates are timed without building their JSON; only the best one is built in full.
        List<Ride> best = null;
        double bestScore = Double.MAX_VALUE;
        for (List<Ride> rides : candidates) {
            Trip trip = build(rides, from, to, start, false);
            // The preference ranks first (a day's worth of seconds per transfer or per metre walked), then the arrival.
            double rank = preference.equals("fewer_transfers") ? Math.max(rides.size() - 1, 0)
                    : preference.equals("less_walking") ? Math.round(trip.walked) : 0;
            double score = rank * 86400 + trip.arrival;
            if (score < bestScore) {
                best = rides;
                bestScore = score;
            }
        }
        return best == null ? null : build(best, from, to, start, true);
    }

    /** Adds every ride on route from board, and, where the rider can change at the alighting stop, the rides that follow. */
    private void extend(Agency agency, List<Ride> rides, Route route, int board, double[] to, List<List<Ride>> out) {
        for (int alight : route.stopIds) {
            if (alight == board || agency.isClosed(alight)) {
                continue;
            }
            List<Ride> next = new ArrayList<>(rides);
            next.add(new Ride(agency, route, board, alight));
            if (walkDistance(agency.stopPoint(alight), to) <= MAX_WALK) {
                out.add(next);
            }
            if (next.size() < MAX_RIDES) {
                for (Route other : agency.routes) {
                    boolean used = false;
                    for (Ride ride : next) {
                        used |= ride.route() == other;
                    }
                    if (!used && other.stopDistance.containsKey(alight)) {
                        extend(agency, next, other, alight, to, out);
                    }
                }
            }
        }
    }

    private Trip build(List<Ride> rides, double[] from, double[] to, double start, boolean detailed) {
        Trip trip = new Trip(start, detailed);
        double[] at = from;
        for (Ride ride : rides) {
            if (trip.rides > 0) {
                trip.time += TRANSFER_TIME;
            }
            trip.walk(at, ride.agency().stopPoint(ride.board()));
            trip.ride(ride.agency(), ride.route(), ride.board(), ride.alight());
            at = ride.agency().stopPoint(ride.alight());
        }
        trip.walk(at, to);
        return trip;
    }

    /** One itinerary: its steps in order, built by walking and riding forward from a start time. */
    class Trip {
        final double start;
        /** False while candidates are only being timed: no JSON is built. */
        final boolean detailed;
        double time, leaveAt, walked;
        int rides;
        double arrival;
        final List<Map<String, Object>> steps = new ArrayList<>();
        String timeZone = "UTC";
        /** The operator of the trip's rides, shown as the trip's attribution ("" for a walk). */
        String agencyName = "";

        Trip(double start, boolean detailed) {
            this.start = start;
            this.detailed = detailed;
            this.time = start;
            this.leaveAt = start;
            this.arrival = start;
        }

        void walk(double[] a, double[] b) {
            double distance = walkDistance(a, b);
            if (distance < 1) {
                return;
            }
            double seconds = Math.ceil(distance / WALK_SPEED);
            walked += distance;
            time += seconds;
            arrival = time;
            if (!detailed) {
                return;
            }
            Map<String, Object> step = step("WALKING", a, b, distance, seconds, List.of(a, b));
            step.put("steps", new ArrayList<>());
            steps.add(step);
        }

        void ride(Agency agency, Route route, int board, int alight) {
            double boardTime = route.arrivals(board, time).get(0);
            double distance = mod(route.stopDistance.get(alight) - route.stopDistance.get(board), route.length);
            double seconds = Math.round(distance / route.speed);
            if (rides == 0) {
                // The rider leaves just in time to walk to the first bus.
                leaveAt = boardTime - (time - start);
            }
            rides++;
            time = boardTime + seconds;
            arrival = time;
            if (!detailed) {
                return;
            }
            List<double[]> points = route.slice(route.stopDistance.get(board), distance);
            double[] a = agency.stopPoint(board), b = agency.stopPoint(alight);
            Map<String, Object> step = step("TRANSIT", a, b, distance, seconds, points);
            timeZone = agency.timeZone;
            agencyName = String.valueOf(agency.json.get("agencyName"));
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("arrival_stop", stopJson(agency, alight));
            details.put("arrival_time", timeJson(boardTime + seconds, agency.timeZone));
            details.put("departure_stop", stopJson(agency, board));
            details.put("departure_time", timeJson(boardTime, agency.timeZone));
            details.put("headsign", route.headsign);
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("color", route.color.toLowerCase(Locale.ROOT));
            line.put("name", route.longName);
            line.put("short_name", route.shortName);
            line.put("text_color", route.textColor.toLowerCase(Locale.ROOT));
            details.put("line", line);
            details.put("num_stops", route.stopsBetween(board, alight));
            step.put("transit_details", details);
            steps.add(step);
        }

        Map<String, Object> toJson(double[] from, double[] to) {
            Map<String, Object> leg = new LinkedHashMap<>();
            double distance = 0;
            for (Map<String, Object> step : steps) {
                distance += ((Number) ((Map<?, ?>) step.get("distance")).get("value")).doubleValue();
            }
            if (rides > 0) {
                leg.put("arrival_time", timeJson(arrival, timeZone));
                leg.put("departure_time", timeJson(leaveAt, timeZone));
            }
            leg.put("distance", distance(distance));
            leg.put("duration", duration(arrival - leaveAt));
            leg.put("end_location", latLng(to));
            leg.put("start_location", latLng(from));
            leg.put("steps", steps);
            Map<String, Object> route = new LinkedHashMap<>();
            route.put("copyrights", agencyName);
            route.put("legs", Collections.singletonList(leg));
            return route;
        }
    }

    /**
     * Steps built here have no html_instructions field, which each step of a Directions API reply
     * carries.
     */
    private static Map<String, Object> step(String mode, double[] a, double[] b, double meters, double seconds, List<double[]> points) {
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("distance", distance(meters));
        step.put("duration", duration(seconds));
        step.put("end_location", latLng(b));
        step.put("polyline", Collections.singletonMap("points", Polyline.encode(points)));
        step.put("start_location", latLng(a));
        step.put("travel_mode", mode);
        return step;
    }

    private static Map<String, Object> stopJson(Agency agency, int stopId) {
        return Collections.singletonMap("name", agency.stopName(stopId));
    }

    private static Map<String, Object> timeJson(double epochSeconds, String zone) {
        Map<String, Object> time = new LinkedHashMap<>();
        time.put("text", DateTimeFormatter.ofPattern("h:mma", Locale.US)
                .format(Instant.ofEpochSecond((long) epochSeconds).atZone(ZoneId.of(zone))).toLowerCase(Locale.US));
        time.put("time_zone", zone);
        time.put("value", (long) epochSeconds);
        return time;
    }

    private static Map<String, Object> distance(double meters) {
        Map<String, Object> distance = new LinkedHashMap<>();
        distance.put("text", meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000));
        distance.put("value", Math.round(meters));
        return distance;
    }

    private static Map<String, Object> duration(double seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60));
        String text = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : (minutes / 60) + (minutes / 60 == 1 ? " hour" : " hours") + (minutes % 60 == 0 ? "" : " " + (minutes % 60) + (minutes % 60 == 1 ? " min" : " mins"));
        Map<String, Object> duration = new LinkedHashMap<>();
        duration.put("text", text);
        duration.put("value", Math.round(seconds));
        return duration;
    }

    private static Map<String, Object> latLng(double[] p) {
        Map<String, Object> latLng = new LinkedHashMap<>();
        latLng.put("lat", round6(p[0]));
        latLng.put("lng", round6(p[1]));
        return latLng;
    }

    // ------------------------------------------------------------------ twitter timeline

    /** statuses/user_timeline.json?screen_name=..&count=..&page=.. : the user's tweets, newest first. */
    private void timeline(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
        // The Twitter v1.1 API answers a timeline request only with OAuth credentials; this stub
        // reads no Authorization header and answers every request.
        Map<String, Object> twitter = map(data, "twitter");
        Map<?, ?> user = null;
        for (Object u : list(twitter, "users")) {
            if (String.valueOf(((Map<?, ?>) u).get("screen_name")).equalsIgnoreCase(String.valueOf(q.get("screen_name")))) {
                user = (Map<?, ?>) u;
            }
        }
        if (!path.equals("statuses/user_timeline.json") || user == null) {
            send(exchange, 404, "application/json", twitterError(34, "Sorry, that page does not exist."));
            return;
        }
        List<Map<String, Object>> statuses = new ArrayList<>();
        List<Object> tweets = list(twitter, "tweets");
        for (int i = 0; i < tweets.size(); i++) {
            Map<?, ?> tweet = (Map<?, ?>) tweets.get(i);
            if (!String.valueOf(tweet.get("user")).equals(user.get("screen_name"))) {
                continue;
            }
            long created = startMillis - ((Number) tweet.get("minutesAgo")).longValue() * 60000;
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("created_at", twitterDate(created));
            status.put("id", ((created - 1288834974657L) << 22) | i);
            status.put("text", tweet.get("text"));
            status.put("user", user);
            statuses.add(status);
        }
        statuses.sort((a, b) -> Long.compare((Long) b.get("id"), (Long) a.get("id")));
        int count = Math.max(1, Math.min(200, toInt(q.get("count"), 20)));
        int page = Math.max(1, toInt(q.get("page"), 1));
        List<Map<String, Object>> pageItems = statuses.subList(Math.min(statuses.size(), (page - 1) * count),
                Math.min(statuses.size(), page * count));
        send(exchange, 200, "application/json", Json.write(new ArrayList<>(pageItems)));
    }

    private static String twitterDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String twitterError(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return Json.write(Collections.singletonMap("errors", Collections.singletonList(error)));
    }

    // ------------------------------------------------------------------ pages, schedules, icons

    private void page(HttpExchange exchange, String kind, String agencyId, String name, double now) throws IOException {
        Agency agency = findAgency(agencyId);
        if (agency == null || agency.isProtected) {
            send(exchange, agency == null ? 404 : 403, "text/html", html("Not available",
                    agency == null ? "<p>No such agency.</p>" : "<p>Incorrect passcode</p>", "#555555"));
            return;
        }
        StringBuilder body = new StringBuilder();
        String title;
        String color = String.valueOf(agency.json.get("primaryColor"));
        if (kind.equals("pages")) {
            Map<?, ?> page = (Map<?, ?>) map(agency.json, "pages").get(name);
            if (page == null) {
                send(exchange, 404, "text/html", html("Not found", "<p>No page " + escape(name) + ".</p>", color));
                return;
            }
            title = String.valueOf(page.get("title"));
            for (Object paragraph : (List<?>) page.get("text")) {
                body.append("<p>").append(escape(String.valueOf(paragraph))).append("</p>\n");
            }
        } else {
            Route route = agency.route(toInt(name, -1));
            if (route == null) {
                send(exchange, 404, "text/html", html("Not found", "<p>No route " + escape(name) + ".</p>", color));
                return;
            }
            title = "Route " + route.shortName + " \u2013 " + route.longName;
            color = route.color;
            double loop = route.length / route.speed;
            body.append("<p>").append(escape(route.headsign)).append(": a bus every ")
                    .append(Math.round(loop / 60 / Math.max(1, route.buses.size()))).append(" minutes; a full loop takes ")
                    .append(Math.round(loop / 60)).append(" minutes.</p>\n<table border=\"1\" cellpadding=\"4\">\n<tr><th>Stop</th>");
            // The next departures from each stop, from the timetable (bus positions without delays).
            ZoneId zone = ZoneId.of(agency.timeZone);
            DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
            for (int i = 0; i < 4; i++) {
                body.append("<th>").append(i == 0 ? "Next bus" : "Then").append("</th>");
            }
            body.append("</tr>\n");
            for (int stopId : route.stopIds) {
                body.append("<tr><td>").append(escape(agency.stopName(stopId)))
                        .append(agency.isClosed(stopId) ? " (closed)" : "").append("</td>");
                List<Double> times = agency.isClosed(stopId) ? new ArrayList<>() : route.scheduled(stopId, now, 4);
                if (times.isEmpty()) {
                    body.append("<td colspan=\"4\">no buses stop here</td>");
                }
                for (double time : times) {
                    body.append("<td>").append(clock.format(Instant.ofEpochSecond((long) time).atZone(zone))).append("</td>");
                }
                body.append("</tr>\n");
            }
            body.append("</table>\n<p>Times are for ").append(escape(agency.timeZone)).append(".</p>\n");
        }
        send(exchange, 200, "text/html; charset=utf-8", html(title, body.toString(), color));
    }

    private static String html(String title, String body, String color) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>\n"
                + "<body style=\"font-family:sans-serif\">\n<h1 style=\"border-bottom:4px solid " + color + "\">"
                + escape(title) + "</h1>\n" + body + "</body></html>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** /icons/<agency>/bus-<n>.png : a bus marker in the agency's icon colour n, pointing north. */
    private void icon(HttpExchange exchange, String agencyId, String file) throws IOException {
        Agency agency = findAgency(agencyId);
        Matcher m = Pattern.compile("bus-(\\d+)\\.png").matcher(file);
        List<Object> colors = agency == null ? Collections.emptyList() : list(agency.json, "busIcons");
        if (!m.matches() || Integer.parseInt(m.group(1)) >= colors.size()) {
            send(exchange, 404, "text/plain", "No icon " + file);
            return;
        }
        int rgb = Integer.parseInt(String.valueOf(colors.get(Integer.parseInt(m.group(1)))).replace("#", ""), 16);
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(startMillis).atZone(ZoneId.of("GMT"))));
        send(exchange, 200, "image/png", Png.busIcon(96, rgb));
    }

    // ------------------------------------------------------------------ model

    Agency findAgency(String id) {
        for (Agency agency : agencies) {
            if (String.valueOf(agency.id).equals(id == null ? null : id.trim())) {
                return agency;
            }
        }
        return null;
    }

    static class Agency {
        final Map<String, Object> json;
        final int id;
        final boolean isProtected;
        final String timeZone;
        final List<Route> routes = new ArrayList<>();
        final Map<Integer, Map<String, Object>> stops = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        Agency(Map<String, Object> json) {
            this.json = json;
            id = ((Number) json.get("agencyID")).intValue();
            isProtected = Boolean.TRUE.equals(json.get("protected"));
            timeZone = String.valueOf(json.getOrDefault("timeZone", "UTC"));
            for (Object stop : list(json, "stops")) {
                stops.put(((Number) ((Map<?, ?>) stop).get("stopID")).intValue(), (Map<String, Object>) stop);
            }
            for (Object route : list(json, "routes")) {
                routes.add(new Route((Map<String, Object>) route, this));
            }
        }

        Route route(int routeId) {
            for (Route route : routes) {
                if (route.id == routeId) {
                    return route;
                }
            }
            return null;
        }

        Map<String, Object> stop(int stopId) {
            return stops.get(stopId);
        }

        double[] stopPoint(int stopId) {
            return new double[] {((Number) stops.get(stopId).get("lat")).doubleValue(), ((Number) stops.get(stopId).get("lng")).doubleValue()};
        }

        String stopName(int stopId) {
            return String.valueOf(stops.get(stopId).get("stopName"));
        }

        boolean isClosed(int stopId) {
            return Boolean.TRUE.equals(stops.get(stopId).get("closed"));
        }
    }

    static class Bus {
        final int id, capacity, iconIndex;
        final String name;
        final double offset;
        /** Minutes behind (positive) or ahead of the timetable; null when not known. */
        final Integer delayMinutes;

        Bus(Map<?, ?> json) {
            id = ((Number) json.get("vehicleID")).intValue();
            name = String.valueOf(json.get("name"));
            offset = ((Number) json.get("offset")).doubleValue();
            delayMinutes = json.get("delayMinutes") == null ? null : ((Number) json.get("delayMinutes")).intValue();
            capacity = json.get("capacity") == null ? -1 : ((Number) json.get("capacity")).intValue();
            iconIndex = json.get("iconIndex") == null ? 0 : ((Number) json.get("iconIndex")).intValue();
        }
    }

    /**
     * A route is a closed loop through its points, driven in point order at a steady speed. A bus
     * is at offset * length when the clock reads 0 and moves on with the clock; a late bus is
     * where the timetable had it delay minutes ago.
     */
    static class Route {
        final Map<String, Object> json;
        final int id;
        final String shortName, longName, color, textColor, headsign;
        final double speed;
        final List<double[]> points = new ArrayList<>();
        final double[] cumulative;
        final double length;
        final List<Integer> stopIds = new ArrayList<>();
        final Map<Integer, Double> stopDistance = new LinkedHashMap<>();
        final List<Bus> buses = new ArrayList<>();

        Route(Map<String, Object> json, Agency agency) {
            this.json = json;
            id = ((Number) json.get("routeID")).intValue();
            shortName = String.valueOf(json.get("shortName"));
            longName = String.valueOf(json.get("longName"));
            color = String.valueOf(json.get("color"));
            textColor = String.valueOf(json.getOrDefault("textColor", "#FFFFFF"));
            headsign = String.valueOf(json.getOrDefault("headsign", longName));
            speed = ((Number) json.get("speedKmh")).doubleValue() / 3.6;
            for (Object p : list(json, "points")) {
                List<?> pair = (List<?>) p;
                points.add(new double[] {((Number) pair.get(0)).doubleValue(), ((Number) pair.get(1)).doubleValue()});
            }
            if (!Arrays.equals(points.get(0), points.get(points.size() - 1))) {
                points.add(points.get(0).clone());
            }
            cumulative = new double[points.size()];
            for (int i = 1; i < points.size(); i++) {
                cumulative[i] = cumulative[i - 1] + meters(points.get(i - 1), points.get(i));
            }
            length = cumulative[points.size() - 1];
            for (Object stopId : list(json, "stopsIDs")) {
                int sid = ((Number) stopId).intValue();
                stopIds.add(sid);
                stopDistance.put(sid, project(agency.stopPoint(sid)));
            }
            for (Object bus : list(json, "buses")) {
                buses.add(new Bus((Map<?, ?>) bus));
            }
        }

        boolean usesEta() {
            return ((Number) json.get("calcETA")).intValue() > 0;
        }

        /** Distance along the loop of the point nearest to p. */
        double project(double[] p) {
            double best = Double.MAX_VALUE, bestS = 0;
            for (int i = 1; i < points.size(); i++) {
                double[] a = points.get(i - 1), b = points.get(i);
                double[] ab = local(a, b), ap = local(a, p);
                double len2 = ab[0] * ab[0] + ab[1] * ab[1];
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (ap[0] * ab[0] + ap[1] * ab[1]) / len2));
                double dx = ap[0] - t * ab[0], dy = ap[1] - t * ab[1];
                double d = dx * dx + dy * dy;
                if (d < best) {
                    best = d;
                    bestS = cumulative[i - 1] + t * (cumulative[i] - cumulative[i - 1]);
                }
            }
            return bestS;
        }

        /** {lat, lng, bearing} at distance s along the loop. */
        double[] pointAt(double s) {
            s = mod(s, length);
            for (int i = 1; i < points.size(); i++) {
                if (s <= cumulative[i] || i == points.size() - 1) {
                    double[] a = points.get(i - 1), b = points.get(i);
                    double t = cumulative[i] == cumulative[i - 1] ? 0 : (s - cumulative[i - 1]) / (cumulative[i] - cumulative[i - 1]);
                    return new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]), bearing(a, b)};
                }
            }
            return new double[] {points.get(0)[0], points.get(0)[1], 0};
        }

        /** The route path from distance s over the next distance metres. */
        List<double[]> slice(double s, double distance) {
            List<double[]> result = new ArrayList<>();
            result.add(pointAt(s));
            for (int lap = 0; lap < 2; lap++) {
                for (int i = 1; i < points.size(); i++) {
                    double along = cumulative[i] + lap * length - s;
                    if (along > 0 && along < distance) {
                        result.add(points.get(i));
                    }
                }
            }
            result.add(pointAt(s + distance));
            return result;
        }

        double busDistance(Bus bus, double time) {
            double delay = bus.delayMinutes == null ? 0 : bus.delayMinutes * 60;
            return mod(bus.offset * length + speed * (time - delay), length);
        }

        /** Times (epoch s) at which the route's buses next reach the stop after time, soonest first. */
        List<Double> arrivals(int stopId, double time) {
            List<Double> times = new ArrayList<>();
            for (Bus bus : buses) {
                double first = time + mod(stopDistance.get(stopId) - busDistance(bus, time), length) / speed;
                times.add(first);
                times.add(first + length / speed);
            }
            Collections.sort(times);
            return times;
        }

        /** The next count timetable times at the stop (buses as if on time). */
        List<Double> scheduled(int stopId, double time, int count) {
            List<Double> times = new ArrayList<>();
            for (Bus bus : buses) {
                double first = time + mod(stopDistance.get(stopId) - mod(bus.offset * length + speed * time, length), length) / speed;
                for (int lap = 0; lap < count; lap++) {
                    times.add(first + lap * length / speed);
                }
            }
            Collections.sort(times);
            return times.subList(0, Math.min(count, times.size()));
        }

        /** Metres driven since the last stop passed before distance s. */
        double sinceLastStop(double s) {
            double best = length;
            for (double stop : stopDistance.values()) {
                best = Math.min(best, mod(s - stop, length));
            }
            return stopDistance.isEmpty() ? 0 : best;
        }

        /** Stops passed riding from board to alight, alight included. */
        int stopsBetween(int board, int alight) {
            double ride = mod(stopDistance.get(alight) - stopDistance.get(board), length);
            int count = 0;
            for (double stop : stopDistance.values()) {
                double along = mod(stop - stopDistance.get(board), length);
                if (along > 0 && along <= ride + 0.5) {
                    count++;
                }
            }
            return count;
        }
    }

    // ------------------------------------------------------------------ geometry

    static double mod(double a, double m) {
        double r = a % m;
        return r < 0 ? r + m : r;
    }

    /** East/north metres from a to b (flat approximation, fine for a small town). */
    static double[] local(double[] a, double[] b) {
        double lat = Math.toRadians((a[0] + b[0]) / 2);
        return new double[] {Math.toRadians(b[1] - a[1]) * 6371000 * Math.cos(lat), Math.toRadians(b[0] - a[0]) * 6371000};
    }

    static double meters(double[] a, double[] b) {
        double[] d = local(a, b);
        return Math.hypot(d[0], d[1]);
    }

    /** Streets are not straight lines: a walk is taken as 1.25 times the straight distance. */
    static double walkDistance(double[] a, double[] b) {
        return meters(a, b) * 1.25;
    }

    static double bearing(double[] a, double[] b) {
        double[] d = local(a, b);
        return mod(Math.toDegrees(Math.atan2(d[0], d[1])), 360);
    }

    static double[] parseLatLng(String text) {
        try {
            String[] parts = text.split(",");
            double[] p = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            return Math.abs(p[0]) <= 90 && Math.abs(p[1]) <= 180 ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double round6(double value) {
        return Math.round(value * 1e6) / 1e6;
    }

    static String num(double value) {
        return BigDecimal.valueOf(round6(value)).stripTrailingZeros().toPlainString();
    }

    /** Google's encoded polyline format (1e5 precision, zig-zag, 5-bit chunks + 63). */
    static class Polyline {
        static String encode(List<double[]> points) {
            StringBuilder out = new StringBuilder();
            long lastLat = 0, lastLng = 0;
            for (double[] p : points) {
                long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
                chunk(lat - lastLat, out);
                chunk(lng - lastLng, out);
                lastLat = lat;
                lastLng = lng;
            }
            return out.toString();
        }

        private static void chunk(long value, StringBuilder out) {
            long v = value < 0 ? ~(value << 1) : value << 1;
            while (v >= 0x20) {
                out.append((char) ((0x20 | (v & 0x1f)) + 63));
                v >>= 5;
            }
            out.append((char) (v + 63));
        }
    }

    // ------------------------------------------------------------------ PNG (no java.awt needed)

    static class Png {
        /** A round marker with a nose pointing up, filled with rgb, white rim and window. */
        static byte[] busIcon(int size, int rgb) {
            byte[] raw = new byte[size * (size * 4 + 1)];
            double c = size / 2.0, r = size * 0.34;
            for (int y = 0; y < size; y++) {
                raw[y * (size * 4 + 1)] = 0;
                for (int x = 0; x < size; x++) {
                    double dx = x + 0.5 - c, dy = y + 0.5 - c - size * 0.06;
                    double d = Math.hypot(dx, dy);
                    // The nose: a triangle above the circle, from the top edge down to the circle.
                    boolean nose = y + 0.5 >= size * 0.04 && dy < 0 && Math.abs(dx) <= (y + 0.5 - size * 0.04) * 0.55;
                    boolean window = Math.abs(dx) < r * 0.5 && dy > -r * 0.35 && dy < r * 0.05;
                    int argb;
                    if (window) {
                        argb = 0xFFFFFFFF;
                    } else if (d <= r - size * 0.04 || (nose && d > r)) {
                        argb = 0xFF000000 | rgb;
                    } else if (d <= r) {
                        argb = 0xFFFFFFFF;
                    } else {
                        argb = 0;
                    }
                    int i = y * (size * 4 + 1) + 1 + x * 4;
                    raw[i] = (byte) (argb >> 16);
                    raw[i + 1] = (byte) (argb >> 8);
                    raw[i + 2] = (byte) argb;
                    raw[i + 3] = (byte) (argb >>> 24);
                }
            }
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                writeInt(header, size);
                writeInt(header, size);
                header.write(new byte[] {8, 6, 0, 0, 0});
                chunk(png, "IHDR", header.toByteArray());
                ByteArrayOutputStream deflated = new ByteArrayOutputStream();
                try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                    out.write(raw);
                }
                chunk(png, "IDAT", deflated.toByteArray());
                chunk(png, "IEND", new byte[0]);
                return png.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
            writeInt(png, body.length);
            byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
            png.write(typeBytes);
            png.write(body);
            CRC32 crc = new CRC32();
            crc.update(typeBytes);
            crc.update(body);
            writeInt(png, (int) crc.getValue());
        }

        private static void writeInt(ByteArrayOutputStream out, int value) {
            out.write(value >>> 24);
            out.write(value >>> 16);
            out.write(value >>> 8);
            out.write(value);
        }
    }

    // ------------------------------------------------------------------ HTTP and JSON helpers

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type.contains("charset") ? type : type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> ok() {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        return reply;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", false);
        reply.put("errormsg", message);
        return reply;
    }

    static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static long toLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> json, String key) {
        Object value = json.get(key);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> json, String key) {
        Object value = json.get(key);
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    /** A small JSON reader (objects keep their key order) and writer. */
    static class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) {
                throw json.fail("trailing text");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw fail("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) {
                    return object;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    object.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return object;
            } else if (c == '[') {
                List<Object> array = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) {
                    return array;
                }
                do {
                    array.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return array;
            } else if (c == '"') {
                return string();
            } else if (text.startsWith("true", pos)) {
                pos += 4;
                return true;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return false;
            } else if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.isEmpty()) {
                throw fail("unexpected character '" + c + "'");
            }
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw fail("unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                } else if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw fail("expected '" + c + "'");
            }
        }

        private IllegalArgumentException fail(String message) {
            return new IllegalArgumentException("JSON: " + message + " at offset " + pos);
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(first ? "" : ",");
                    first = false;
                    writeString(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    out.append(first ? "" : ",");
                    first = false;
                    write(item, out);
                }
                out.append(']');
            } else if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                out.append(Double.isFinite(d) ? BigDecimal.valueOf(d).stripTrailingZeros().toPlainString() : "null");
            } else if (value instanceof Number || value instanceof Boolean) {
                out.append(value);
            } else {
                writeString(String.valueOf(value), out);
            }
        }

        private static void writeString(String text, StringBuilder out) {
            out.append('"');
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        }
    }
}
