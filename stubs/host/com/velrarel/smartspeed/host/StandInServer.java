package com.velrarel.smartspeed.host;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.smartabase.api.v1.SmartabaseV1.EventExport;
import com.smartabase.api.v1.SmartabaseV1.EventExport.OutgoingEvent;
import com.smartabase.api.v1.SmartabaseV1.EventImport;
import com.smartabase.api.v1.SmartabaseV1.EventImportResults;
import com.smartabase.api.v1.SmartabaseV1.EventImportResultsMultipleForms;
import com.smartabase.api.v1.SmartabaseV1.EventSearch;
import com.smartabase.api.v1.SmartabaseV1.IncomingEvent;
import com.smartabase.api.v1.SmartabaseV1.SynchroniseRequest;
import com.smartabase.api.v1.SmartabaseV1.SynchroniseResponse;
import com.smartabase.api.v1.SmartabaseV1.UserAuthentication;
import com.smartabase.api.v1.SmartabaseV1.UserIdentification;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, on this machine's port 443 under the code's fixed
 * host names: the Vald API (/app/smartspeedapp/...), the online server (/online/api/v1/...), the
 * hardware-lock search (/staging/api/v1/eventsearch) and drill images (any other GET). It works
 * on the users, events and images that a test or the start example gives it. Sign-in is not
 * rebuilt: users are kept with their passwords and tokens as given.
 */
public final class StandInServer {
    private static final String VALD = "/app/smartspeedapp/";
    private static final String ONLINE = "/online/api/v1/";
    private static final String LOCK = "/staging/api/v1/eventsearch";

    private static StandInServer running;

    private final HttpsServer server;
    private final List<UserIdentification> users = new ArrayList<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<OutgoingEvent> events = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** Each request as "METHOD path", in arrival order. */
    public final List<String> requests = new ArrayList<>();
    private int nextEventId = 1000;
    private boolean down;

    private StandInServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("standin.keyStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this JVM and clears what an earlier start held. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            running = new StandInServer();
        }
        running.clear();
        return running;
    }

    private synchronized void clear() {
        users.clear();
        passwords.clear();
        tokens.clear();
        events.clear();
        images.clear();
        requests.clear();
        down = false;
    }

    /** While down, every request gets 503, as when the servers cannot be reached. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    public synchronized void addUser(UserIdentification user, String password, String token) {
        users.add(user);
        passwords.put(user.getUserId(), password);
        tokens.put(token, user.getUserId());
    }

    /** Stores an event, giving it a new id unless it has one, and returns its id. */
    public synchronized int addEvent(OutgoingEvent event) {
        if (!event.hasId()) {
            event = event.toBuilder().setId(nextEventId++).build();
        }
        events.add(event);
        return event.getId();
    }

    public synchronized void addImage(String path, byte[] bytes) {
        images.put(path, bytes);
    }

    /** How many requests of the given "METHOD path" have arrived. */
    public synchronized long count(String request) {
        return requests.stream().filter(request::equals).count();
    }

    public synchronized List<OutgoingEvent> events(String formName) {
        return select(e -> e.getFormName().equals(formName));
    }

    private List<OutgoingEvent> select(Predicate<OutgoingEvent> filter) {
        List<OutgoingEvent> selected = new ArrayList<>();
        for (OutgoingEvent e : events) {
            if (filter.test(e)) {
                selected.add(e);
            }
        }
        return selected;
    }

    /** The events of the search's forms and users. */
    private List<OutgoingEvent> found(EventSearch search) {
        return select(e -> search.getFormNamesList().contains(e.getFormName()) && search.getUserIdsList().contains(e.getUserId()));
    }

    private EventImportResults storeAll(EventImport imported, int userId) {
        EventImportResults.Builder results = EventImportResults.newBuilder();
        for (IncomingEvent in : imported.getEventsList()) {
            results.addIds(store(in, userId));
        }
        return results.build();
    }

    private int store(IncomingEvent in, int userId) {
        OutgoingEvent.Builder out = OutgoingEvent.newBuilder()
                .setFormName(in.getFormName()).setStartDate(in.getStartDate()).setStartTime(in.getStartTime())
                .setFinishDate(in.getFinishDate()).setFinishTime(in.getFinishTime())
                .setUserId(userId).setEnteredByUserId(in.getEnteredByUserId()).addAllRows(in.getRowsList());
        if (in.hasExistingEventId() && in.getExistingEventId() > 0) {
            events.removeIf(e -> e.getId() == in.getExistingEventId());
            out.setId(in.getExistingEventId());
        } else {
            out.setId(nextEventId++);
        }
        events.add(out.build());
        return out.getId();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        try (exchange) {
            byte[] body = readBody(exchange);
            if (down) {
                reply(exchange, 503, new byte[0]);
            } else if (path.startsWith(VALD)) {
                vald(exchange, path.substring(VALD.length()), body);
            } else if (path.startsWith(ONLINE)) {
                online(exchange, path.substring(ONLINE.length()), body);
            } else if (path.equals(LOCK)) {
                EventSearch search = parseJson(new String(body, StandardCharsets.UTF_8), EventSearch.newBuilder()).build();
                replyJson(exchange, EventExport.newBuilder().addAllEvents(found(search)).build(), true);
            } else if (images.containsKey(path)) {
                reply(exchange, 200, images.get(path));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void vald(HttpExchange exchange, String endpoint, byte[] body) throws Exception {
        String json = new String(body, StandardCharsets.UTF_8);
        if (endpoint.equals("userauthentication")) {
            UserAuthentication auth = parseJson(json, UserAuthentication.newBuilder()).build();
            for (UserIdentification user : users) {
                if (emailName(user.getUsername()).equals(emailName(auth.getUsername())) && passwords.get(user.getUserId()).equals(auth.getPassword())) {
                    replyJson(exchange, user, false);
                    return;
                }
            }
            // 403 rather than 401: the JDK's HttpURLConnection drops the body of a 401 to a
            // streamed POST, which Android's does not, and the app treats both alike.
            reply(exchange, 403, new byte[0]);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Integer userId = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (userId == null) {
            reply(exchange, 401, new byte[0]);
            return;
        }
        if (exchange.getRequestMethod().equals("GET")) {
            Predicate<String> form = valdForm(endpoint);
            replyJson(exchange, EventExport.newBuilder()
                    .addAllEvents(select(e -> e.getUserId() == userId && form.test(e.getFormName()))).build(), false);
        } else if (json.trim().startsWith("{\"events\"")) {
            replyJson(exchange, storeAll(parseJson(json, EventImport.newBuilder()).build(), userId), false);
        } else {
            IncomingEvent in = parseJson(json, IncomingEvent.newBuilder()).build();
            replyJson(exchange, EventImportResults.newBuilder().addIds(store(in, userId)).build(), false);
        }
    }

    /** Sign-in names are e-mail addresses without '@' and '-'. */
    private static String emailName(String name) {
        return name.replace("@", "").replace("-", "");
    }

    private static Predicate<String> valdForm(String endpoint) {
        switch (endpoint) {
            case "teams": return "Teams"::equals;
            case "combines": return "My combines"::equals;
            case "settings": return "Options"::equals;
            case "pacingtapes": return "My pacing tapes"::equals;
            case "testtypes": return name -> name.startsWith("Drill - ");
            default: return name -> false;
        }
    }

    private void online(HttpExchange exchange, String command, byte[] body) throws Exception {
        UserIdentification user = basicUser(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"online\"");
            reply(exchange, 401, new byte[0]);
            return;
        }
        Message answer;
        switch (command) {
            case "userauthentication":
                answer = user;
                break;
            case "eventsearch":
                answer = EventExport.newBuilder().addAllEvents(found(EventSearch.parseFrom(body))).build();
                break;
            case "eventimport":
            case "eventeditor":
                answer = EventImportResults.newBuilder().addIds(store(IncomingEvent.parseFrom(body), user.getUserId())).build();
                break;
            case "eventsimport":
                answer = EventImportResultsMultipleForms.newBuilder().setResult(storeAll(EventImport.parseFrom(body), user.getUserId())).build();
                break;
            case "synchronise": {
                SynchroniseRequest request = SynchroniseRequest.parseFrom(body);
                answer = SynchroniseResponse.newBuilder()
                        .setLastSynchronisationTimeOnServer(System.currentTimeMillis())
                        .setExport(EventExport.newBuilder().addAllEvents(select(e -> e.getFormName().equals(request.getFormName())
                                && request.getUserIdsList().contains(e.getUserId())))).build();
                break;
            }
            default:
                reply(exchange, 404, new byte[0]);
                return;
        }
        reply(exchange, 200, answer.toByteArray());
    }

    private UserIdentification basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (UserIdentification user : users) {
            if (user.getUsername().equals(credentials[0]) && passwords.get(user.getUserId()).equals(credentials[1])) {
                return user;
            }
        }
        return null;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static <B extends Message.Builder> B parseJson(String json, B builder) throws InvalidProtocolBufferException {
        JsonFormat.parser().ignoringUnknownFields().merge(json, builder);
        return builder;
    }

    private static void replyJson(HttpExchange exchange, Message message, boolean allFields) throws IOException {
        JsonFormat.Printer printer = JsonFormat.printer();
        if (allFields) {
            printer = printer.alwaysPrintFieldsWithNoPresence();
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        reply(exchange, 200, printer.print(message).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (code >= 400 && body.length == 0) {
            // error replies carry a body, as real servers' do
            body = ("HTTP " + code).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
