/*
 * Stand-in for the weather, reverse-geocoding, address-search and IP-location services that the
 * app calls (they cannot be reached here). Plain Java, no build:
 *
 *     java stubs/server/WeatherApiServer.java [port] [data file]
 *
 * run from the project folder; port 8765 (AppConfig's default) and stubs/server/cities.txt by
 * default. It listens on 127.0.0.1 and prints "listening on <port>" once ready. Every answer is
 * computed from the request and the data file's table of real cities:
 *   GET /weather?lat=&lng=[&time=seconds]  currently, hourly (24 h), daily (8 days), alerts,
 *                                          timezone and offset of the nearest city
 *   GET /geocode?lat=&lng=                 the nearest city as results[].formatted_address and
 *                                          address_components
 *   GET /search?q=text                     every city whose name has a word starting with text
 *   GET /iplocation[?ip=a.b.c.d]           the caller's IP address placed by the data file's ranges
 *   GET /pep/gcc[?ip=a.b.c.d]              the country code of that place, as plain text
 *   GET /radar?lat=&lng=&overlay=name      the radar screen's map page (HTML)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the endpoints listed above from two static tables that main fills through load before the
 * server starts. Each JSON route goes through route, which turns a null answer into 404 and any
 * thrown exception, such as a missing or unparsable lat, into 400. The weather answers come from a
 * deterministic model in conditions, so the same place and time always give the same numbers.
 */
public class WeatherApiServer {

    /**
     * One row of the data file; code is the country code that /iplocation and /pep/gcc return, and
     * zone sets local hours, day boundaries and the UTC offset in /weather.
     */
    static class City {
        String name, region, country, code;
        double lat, lng;
        ZoneId zone;
    }

    /**
     * An inclusive range of IPv4 addresses held as unsigned 32-bit numbers (see ipv4); city is
     * null when the row named a city that had not yet been loaded.
     */
    static class IpRange {
        long first, last;
        City city;
    }

    /** The computed conditions at one place and time. */
    static class Conditions {
        /**
         * time is epoch seconds, tempF is in Fahrenheit, wind is in mph (as the alert texts say),
         * and humidity, precip and cloud are fractions from 0 to 1.
         */
        long time;
        double tempF, humidity, wind, precip, cloud;
        int uv;
        boolean day;
        String precipType, summary, icon;
    }

    /**
     * Filled once by load before the server starts; the handlers only read them afterwards.
     */
    static final List<City> cities = new ArrayList<>();
    static final List<IpRange> ranges = new ArrayList<>();

    /**
     * Both arguments are optional and positional, so a data file can only be given after a port; a
     * port that is not a number stops startup with NumberFormatException.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        load(args.length > 1 ? args[1] : "stubs/server/cities.txt");
        // Binding to the loopback address keeps the server reachable from this machine only; a
        // backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route(server, "/weather", (q, ex) -> weather(q));
        route(server, "/geocode", (q, ex) -> geocode(q));
        route(server, "/search", (q, ex) -> search(q));
        route(server, "/iplocation", (q, ex) -> ipLocation(q, ex));
        radarPage(server);
        // The country code alone is returned as the body; because it does not start with "{",
        // route labels it text/plain.
        route(server, "/pep/gcc", (q, ex) -> {
            City c = ipCity(q, ex);
            return c == null ? null : c.code;
        });
        // The "listening" line is printed only after start, so a script waiting for it can send
        // requests straight away.
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    /**
     * The handlers above supply this as lambdas; ipLocation and /pep/gcc use the exchange to read
     * the caller's address.
     */
    interface Route {
        /** The JSON answer, or null for 404. */
        String answer(Map<String, String> query, HttpExchange exchange) throws Exception;
    }

    static void route(HttpServer server, String path, Route route) {
        server.createContext(path, (HttpHandler) exchange -> {
            int status = 200;
            String body;
            try {
                // A request with no query string gives an empty map, so a route that needs lat
                // fails in Double.parseDouble and answers 400.
                body = route.answer(query(exchange.getRequestURI().getRawQuery()), exchange);
                if (body == null) {
                    status = 404;
                    body = "{\"error\":\"not found\"}";
                }
            } catch (Exception e) {
                status = 400;
                // String.valueOf turns a null exception message into the text "null", so str never
                // receives null here.
                body = "{\"error\":" + str(String.valueOf(e.getMessage())) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content type is chosen from the body: error bodies and route answers beginning
            // with "{" are JSON, and anything else is plain text.
            exchange.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
            // The exact byte length is sent in advance, so the stream is closed after one write
            // and the response is not chunked.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * GET /radar?lat=&lng=&overlay=name: the radar screen's map page. It draws no map: it shows the
     * centre, the nearest city of the table and the layer, and defines the two calls the app's
     * scripts make, W.maps.setView([lat, lng]) and W.layers.set(name).
     */
    static void radarPage(HttpServer server) {
        // Handled apart from route because the body is HTML and a failure answers with a plain
        // "bad request" line rather than JSON.
        server.createContext("/radar", exchange -> {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            int status = 200;
            String body;
            try {
                // Parsing both values as doubles means only numbers can reach the script text
                // below; a missing parameter throws and gives 400.
                double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
                // Everything except lowercase letters is removed, so the overlay name cannot break
                // out of the single quotes it is placed in within the script.
                String overlay = q.getOrDefault("overlay", "temp").replaceAll("[^a-z]", "");
                StringBuilder table = new StringBuilder();
                for (City c : cities) {
                    // Writes the whole city table into the page as a JavaScript array of [name,
                    // lat, lng]; the script's setView then picks the closest entry by squared
                    // latitude difference plus squared longitude difference scaled by
                    // cos(latitude).
                    table.append(table.length() == 0 ? "" : ",").append("[").append(str(c.name)).append(",")
                            .append(c.lat).append(",").append(c.lng).append("]");
                }
                body = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                        + "<style>body{margin:0;font:18px sans-serif;color:#fff;background:#37474F}"
                        + "div{text-align:center;padding:12px}</style></head><body>"
                        + "<div id=\"centre\"></div><div id=\"near\"></div><div id=\"layer\"></div><script>\n"
                        + "var cities=[" + table + "];\n"
                        + "var colours={temp:'#BF360C',wind:'#00695C',clouds:'#546E7A',waves:'#1565C0',"
                        + "pressure:'#6A1B9A',rain:'#2E7D32'};\n"
                        + "function text(id,t){document.getElementById(id).textContent=t;}\n"
                        + "var W={maps:{setView:function(c){text('centre',c[0].toFixed(2)+', '+c[1].toFixed(2));"
                        + "var best=null,d=1e9;cities.forEach(function(x){var e=Math.pow(x[1]-c[0],2)"
                        + "+Math.pow((x[2]-c[1])*Math.cos(c[0]*Math.PI/180),2);if(e<d){d=e;best=x;}});"
                        + "text('near',best?'Near '+best[0]:'');}},\n"
                        + "layers:{set:function(n){text('layer','Layer: '+n);"
                        + "document.body.style.background=colours[n]||'#37474F';}}};\n"
                        + "W.maps.setView([" + lat + "," + lng + "]);W.layers.set('" + overlay + "');\n"
                        + "</script></body></html>";
            } catch (Exception e) {
                status = 400;
                body = "bad request: " + e;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * An ip row finds its city only through byName, so it must come after that city's row; when
     * two cities share a name, rows after the second one refer to the second.
     */
    static void load(String file) throws IOException {
        Map<String, City> byName = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            // Rows whose first field is neither "city" nor "ip" are skipped, but a city row with
            // fewer than eight fields throws and stops startup.
            String[] f = line.split("\\|");
            if (f[0].equals("city")) {
                City c = new City();
                c.name = f[1];
                c.region = f[2];
                c.country = f[3];
                c.code = f[4];
                c.lat = Double.parseDouble(f[5]);
                c.lng = Double.parseDouble(f[6]);
                c.zone = ZoneId.of(f[7]);
                cities.add(c);
                byName.put(c.name, c);
            } else if (f[0].equals("ip")) {
                IpRange r = new IpRange();
                r.first = ipv4(f[1]);
                r.last = ipv4(f[2]);
                r.city = byName.get(f[3]);
                ranges.add(r);
            }
        }
    }

    // ---- routes ----

    static String weather(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lng = Double.parseDouble(q.get("lng"));
        // Giving no time, or a time of zero or less, means now.
        long t = q.containsKey("time") ? Long.parseLong(q.get("time")) : 0;
        if (t <= 0) t = Instant.now().getEpochSecond();
        City city = nearest(lat, lng);
        ZoneId zone = city.zone;

        Conditions now = conditions(lat, lng, zone, t);
        StringBuilder hourly = new StringBuilder();
        // Rounds t down to the start of its UTC hour, so the 24 hourly entries begin at the top of
        // the current hour, e.g. t = 7265 gives 7200.
        long hour = t - t % 3600;
        for (int i = 0; i < 24; i++) {
            if (i > 0) hourly.append(',');
            hourly.append(json(conditions(lat, lng, zone, hour + i * 3600L)));
        }

        StringBuilder daily = new StringBuilder();
        StringBuilder alerts = new StringBuilder();
        // Local midnight of the requested day in the nearest city's zone; the 8 daily entries
        // start there, even when the requested time is late in the day.
        ZonedDateTime midnight = Instant.ofEpochSecond(t).atZone(zone).toLocalDate().atStartOfDay(zone);
        for (int d = 0; d < 8; d++) {
            long start = midnight.plusDays(d).toEpochSecond();
            long end = midnight.plusDays(d + 1).toEpochSecond();
            double max = -999, min = 999, wind = 0, precip = 0;
            // Steps hour by hour through one local day, which covers 23 or 25 hours on days when
            // daylight saving time changes.
            for (long h = start; h < end; h += 3600) {
                Conditions c = conditions(lat, lng, zone, h);
                max = Math.max(max, c.tempF);
                min = Math.min(min, c.tempF);
                wind = Math.max(wind, c.wind);
                precip = Math.max(precip, c.precip);
            }
            // Summary, icon and precipType for the day come from 14:00 local time on an ordinary
            // day.
            Conditions afternoon = conditions(lat, lng, zone, start + 14 * 3600);
            if (d > 0) daily.append(',');
            daily.append("{\"time\":").append(start)
                    .append(",\"summary\":").append(str(afternoon.summary))
                    .append(",\"icon\":").append(str(afternoon.icon))
                    .append(",\"temperatureMax\":").append(round(max, 2))
                    .append(",\"temperatureMin\":").append(round(min, 2))
                    .append(",\"precipProbability\":").append(str(String.valueOf(round(precip, 2))))
                    .append(",\"precipType\":").append(str(afternoon.precipType))
                    .append(",\"windSpeed\":").append(round(wind, 2))
                    .append(",\"moonPhase\":").append(str(String.valueOf(round(moonPhase(start + 12 * 3600), 2))))
                    .append('}');
            // Alerts are checked for the first three days only; one day can raise several, for
            // example both a heat and a wind alert.
            if (d < 3) {
                alert(alerts, city, start, end, max >= 95, "Heat Advisory", "advisory",
                        "Highs near " + Math.round(max) + "°F expected");
                alert(alerts, city, start, end, min <= 20, "Freeze Warning", "warning",
                        "Lows near " + Math.round(min) + "°F expected");
                alert(alerts, city, start, end, wind >= 22, "Wind Advisory", "advisory",
                        "Winds up to " + Math.round(wind) + " mph expected");
                // The flood or winter-storm choice follows the afternoon's precipType, even when
                // the day's highest precip came at another hour.
                alert(alerts, city, start, end, precip >= 0.9,
                        afternoon.precipType.equals("rain") ? "Flood Watch" : "Winter Storm Watch", "watch",
                        "Heavy " + afternoon.precipType + " likely (" + Math.round(precip * 100) + "%)");
            }
        }

        int seconds = zone.getRules().getOffset(Instant.ofEpochSecond(t)).getTotalSeconds();
        // Whole-hour offsets print as integers and others as decimals: -18000 s gives "-5", while
        // 19800 s gives "5.5". The offset is always sent as a JSON string.
        String offset = seconds % 3600 == 0 ? String.valueOf(seconds / 3600) : String.valueOf(seconds / 3600.0);
        return "{\"latitude\":" + lat + ",\"longitude\":" + lng
                + ",\"timezone\":" + str(zone.getId()) + ",\"offset\":" + str(offset)
                + ",\"currently\":" + json(now)
                + ",\"hourly\":{\"summary\":" + str(now.summary) + ",\"icon\":" + str(now.icon) + ",\"data\":[" + hourly + "]}"
                + ",\"daily\":{\"summary\":" + str(now.summary) + ",\"icon\":" + str(now.icon) + ",\"data\":[" + daily + "]}"
                + ",\"alerts\":[" + alerts + "]}";
    }

    static String geocode(Map<String, String> q) {
        City c = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
        return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":" + str(c.name + ", " + c.region + ", " + c.country)
                + ",\"address_components\":["
                + component(c.name, "locality") + "," + component(c.region, "administrative_area_level_1") + ","
                + component(c.country, "country") + "]"
                + ",\"geometry\":{\"location\":{\"lat\":" + c.lat + ",\"lng\":" + c.lng + "}}}]}";
    }

    /**
     * A city matches when a space-separated word of its name or country starts with the normalised
     * query: "san" matches "San Jose" and "Santiago", and "york" matches "New York". An empty
     * query gives no results.
     */
    static String search(Map<String, String> q) {
        String text = normalize(q.getOrDefault("q", ""));
        StringBuilder results = new StringBuilder();
        for (City c : cities) {
            // A space is put before the name and the query, so a match must begin at a word start
            // rather than in the middle of a word.
            if (text.isEmpty() || !(" " + normalize(c.name + " " + c.country)).contains(" " + text)) continue;
            if (results.length() > 0) results.append(',');
            results.append("{\"address_name\":").append(str(c.name + ", " + c.country))
                    .append(",\"latitude\":").append(c.lat).append(",\"longitude\":").append(c.lng).append('}');
        }
        return "{\"key\":" + str(q.getOrDefault("q", "")) + ",\"results\":[" + results + "]}";
    }

    static String ipLocation(Map<String, String> q, HttpExchange exchange) {
        City c = ipCity(q, exchange);
        // A null answer becomes 404 through route when no loaded range holds the address.
        if (c == null) return null;
        return "{\"ip\":" + str(ip(q, exchange)) + ",\"country_code\":" + str(c.code) + ",\"country\":" + str(c.country)
                + ",\"region\":" + str(c.region) + ",\"city\":" + str(c.name)
                + ",\"latitude\":" + c.lat + ",\"longitude\":" + c.lng + ",\"timezone\":" + str(c.zone.getId()) + "}";
    }

    static String ip(Map<String, String> q, HttpExchange exchange) {
        String ip = q.containsKey("ip") ? q.get("ip") : exchange.getRemoteAddress().getAddress().getHostAddress();
        return ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1") ? "127.0.0.1" : ip;
    }

    /** The city of the range that holds the caller's (or the given) IP address, or null. */
    static City ipCity(Map<String, String> q, HttpExchange exchange) {
        // ipv4 gives -1 for an address without four dot-separated parts, such as an IPv6 one, and
        // -1 falls below any range whose bounds parsed normally; a non-numeric part throws and
        // gives 400.
        long n = ipv4(ip(q, exchange));
        for (IpRange r : ranges) {
            if (n >= r.first && n <= r.last && r.city != null) return r.city;
        }
        return null;
    }

    // ---- the weather model ----

    /**
     * Temperature from latitude, season and hour with a day-to-day swing; clouds, humidity,
     * rain chance and wind from smooth values that change from day to day and place to place; the
     * UV index from the sun's height.
     */
    static Conditions conditions(double lat, double lng, ZoneId zone, long t) {
        ZonedDateTime local = Instant.ofEpochSecond(t).atZone(zone);
        double hour = local.getHour() + local.getMinute() / 60.0;
        int doy = local.getDayOfYear();
        double abs = Math.abs(lat);
        // The season factor is +1 around day 200 and -1 around day 17 in the north; its sign is
        // flipped south of the equator, so southern summers peak in January.
        double season = Math.cos(2 * Math.PI * (doy - 200) / 365.25) * (lat >= 0 ? 1 : -1);
        double days = t / 86400.0;
        // Worked example: at the equator at 15:00 local with the day swing at 0.5, tempC = 28 +
        // 4.5 = 32.5 °C, which is 90.5 °F. Away from the tropics it falls 0.5 °C per degree beyond
        // 12°, and the seasonal term grows with latitude.
        double tempC = 28 - 0.5 * Math.max(0, abs - 12) + 0.23 * abs * season
                + 4.5 * Math.cos(2 * Math.PI * (hour - 15) / 24) + 6 * (smooth(lat, lng, days, 1) - 0.5);

        Conditions c = new Conditions();
        c.time = t;
        c.cloud = smooth(lat, lng, days, 2);
        c.humidity = clamp(0.35 + 0.35 * c.cloud + 0.15 * Math.cos(Math.toRadians(lat))
                + 0.08 * Math.cos(2 * Math.PI * (hour - 4) / 24), 0.15, 0.99);
        // Rain chance is zero up to 0.55 cloud and reaches 1 at 0.95 cloud; for example, 0.75
        // cloud gives 0.5.
        c.precip = clamp((c.cloud - 0.55) / 0.4, 0, 1);
        // smooth stays below 1, so wind ranges from 2 mph up to just under 26 mph and leans toward
        // calm because the value is squared.
        c.wind = 2 + 24 * Math.pow(smooth(lat, lng, days, 3), 2);
        c.precipType = tempC <= 0 ? "snow" : tempC <= 2 ? "sleet" : "rain";
        c.tempF = tempC * 9 / 5 + 32;

        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + doy) / 365.0);
        // Solar time is the UTC hour of day shifted by 15° of longitude per hour, not the zone's
        // clock, so the day flag and UV index follow the sun even where the zone's offset differs
        // from the longitude.
        double solarHour = (t % 86400) / 3600.0 + lng / 15;
        double sinElev = Math.sin(Math.toRadians(lat)) * Math.sin(decl)
                + Math.cos(Math.toRadians(lat)) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
        c.day = sinElev > 0;
        // With the sun overhead and a clear sky, 12.5 rounds to a UV index of 13; clouds reduce it
        // by up to 70%, and it is 0 at night.
        c.uv = (int) Math.round(Math.max(0, 12.5 * Math.pow(Math.max(0, sinElev), 1.5) * (1 - 0.7 * c.cloud)));

        // The cases are checked in order, so precipitation wins over wind, fog and cloud. Precip
        // of 0.6 needs cloud of at least 0.79, so "Overcast" appears only for cloud from 0.75 up
        // to 0.79 on days that are neither windy nor foggy.
        if (c.precip >= 0.6) {
            c.summary = c.precipType.equals("rain") ? (c.precip >= 0.85 ? "Rain" : "Light Rain")
                    : c.precipType.equals("snow") ? "Snow" : "Sleet";
            c.icon = c.precipType;
        } else if (c.wind >= 20) {
            c.summary = "Windy";
            c.icon = "wind";
        } else if (c.humidity >= 0.95) {
            c.summary = "Foggy";
            c.icon = "fog";
        } else if (c.cloud >= 0.75) {
            c.summary = "Overcast";
            c.icon = "cloudy";
        } else if (c.cloud >= 0.4) {
            c.summary = "Partly Cloudy";
            c.icon = c.day ? "partly-cloudy-day" : "partly-cloudy-night";
        } else {
            c.summary = "Clear";
            c.icon = c.day ? "clear-day" : "clear-night";
        }
        return c;
    }

    static String json(Conditions c) {
        return "{\"time\":" + c.time + ",\"summary\":" + str(c.summary) + ",\"icon\":" + str(c.icon)
                + ",\"temperature\":" + round(c.tempF, 2) + ",\"humidity\":" + round(c.humidity, 2)
                + ",\"uvIndex\":" + c.uv + ",\"windSpeed\":" + round(c.wind, 2) + ",\"cloudCover\":" + round(c.cloud, 2)
                + ",\"precipType\":" + str(c.precipType) + ",\"precipProbability\":" + str(String.valueOf(round(c.precip, 2))) + "}";
    }

    static void alert(StringBuilder alerts, City city, long start, long end, boolean when, String title,
                      String severity, String what) {
        if (!when) return;
        if (alerts.length() > 0) alerts.append(',');
        alerts.append("{\"title\":").append(str(title)).append(",\"severity\":").append(str(severity))
                .append(",\"description\":").append(str(what + " near " + city.name + "."))
                .append(",\"time\":").append(start).append(",\"expires\":").append(end).append('}');
    }

    /** The moon's age as a fraction of the synodic month: 0 new, 0.5 full (reference new moon 2000-01-06 18:14 UTC). */
    static double moonPhase(long t) {
        double age = (t - 947182440L) / 86400.0 / 29.530588853;
        // Subtracting the floor keeps the result in [0,1) for times before the reference as well.
        return age - Math.floor(age);
    }

    /** A value in [0,1) for a place that changes smoothly from one day to the next. */
    static double smooth(double lat, double lng, double days, int salt) {
        // Days are whole UTC days since the epoch; the fractional part f is eased by 3f²−2f³, so
        // the value blends from this day's noise to the next day's and changes slowest near
        // midnight UTC.
        long day = (long) Math.floor(days);
        double f = days - day;
        f = f * f * (3 - 2 * f);
        return noise(lat, lng, day, salt) * (1 - f) + noise(lat, lng, day + 1, salt) * f;
    }

    static double noise(double lat, double lng, long day, int salt) {
        // Coordinates are rounded to 0.1°, so places within about the same tenth of a degree get
        // the same value for each day and salt. Each salt gives an independent series, which is
        // how temperature swing (1), cloud (2) and wind (3) vary separately.
        long h = Math.round(lat * 10) * 73856093L ^ Math.round(lng * 10) * 19349663L ^ day * 83492791L ^ salt * 2654435761L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        // The top 53 bits of the mixed hash divided by 2^53 give a double in [0,1).
        return (h >>> 11) / (double) (1L << 53);
    }

    // ---- helpers ----

    static City nearest(double lat, double lng) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : cities) {
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(c.lat);
            double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                    + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(c.lng - lng) / 2), 2);
            if (a < bestDistance) {
                bestDistance = a;
                best = c;
            }
        }
        return best;
    }

    static String component(String name, String type) {
        return "{\"long_name\":" + str(name) + ",\"short_name\":" + str(name) + ",\"types\":[" + str(type) + ",\"political\"]}";
    }

    /**
     * Lowercases the text, splits accented letters into base letter plus mark, and drops the
     * marks, so "São" becomes "sao".
     */
    static String normalize(String text) {
        return Normalizer.normalize(text.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    /**
     * Pairs without "=" or with an empty name are dropped; for a repeated name the last value is
     * kept, and "+" decodes to a space.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static long ipv4(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return -1;
        long n = 0;
        for (String p : parts) n = n * 256 + Integer.parseInt(p);
        return n;
    }

    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Rounds half up in units of 10^-decimals, e.g. 90.456 with 2 decimals gives 90.46.
     */
    static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
