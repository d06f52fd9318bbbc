/* Stand-in for the other servers of a federation (anchors, intermediates, resolvers, trust mark issuers, relying
 * parties); not part of the plug-in. */
package standin.federation;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server that plays every other server of a federation, as given by a JSON description.
 *
 * <p>Usage: {@code java standin.federation.FederationServer <description.json> <port> <local-trust-anchors.json>}.
 * It listens on 127.0.0.1 only; the entity ID of the entity named {@code x} is {@code http://127.0.0.1:<port>/x}.
 * At start it makes one RSA key per entity and writes the local trust anchors file: anchor entity ID to
 * {@code {"jwks": <public JWK set>}}.</p>
 *
 * <p>The description is a JSON object whose member {@code entities} maps entity names to objects with these
 * members, all optional:</p>
 * <ul>
 * <li>{@code authority_hints}: list of the names of the entity's superiors; entities without any are anchors;</li>
 * <li>{@code metadata}: object by entity type, e.g. {@code openid_relying_party}; {@code federation_entity} gets
 * the fetch (and resolve) endpoints added;</li>
 * <li>{@code resolver}: {@code true} to give the entity a resolve endpoint;</li>
 * <li>{@code trust_marks}: list of {@code {"type": <trust mark type>, "issuer": <name>, "owner": <name>}}, the
 * owner being optional (it signs a delegation for the issuer);</li>
 * <li>{@code trust_mark_issuers} (anchors): object from trust mark type to list of issuer names;</li>
 * <li>{@code trust_mark_owners} (anchors): object from trust mark type to owner name.</li>
 * </ul>
 *
 * <p>Endpoints, for an entity named {@code x}: {@code GET /x/.well-known/openid-federation} (entity configuration),
 * {@code GET /x/fetch?sub=...} (subordinate statement) and, for a resolver, {@code GET} or {@code POST /x/resolve}
 * with {@code sub}, {@code trust_anchor} (one or more, each an entity of the description without authority hints)
 * and {@code entity_type} (zero or more); other parameters, e.g. client authentication, are ignored. Anything else
 * gets 404.</p>
 */
public final class FederationServer {

    /** Content type of entity configurations and subordinate statements. */
    private static final String STATEMENT_TYPE = "application/entity-statement+jwt";

    /** Content type of resolve responses. */
    private static final String RESOLVE_TYPE = "application/resolve-response+jwt";

    /** The federation served. */
    private final Federation federation;

    /**
     * Constructor.
     *
     * @param served the federation to serve
     */
    private FederationServer(final Federation served) {
        federation = served;
    }

    /**
     * Starts the server; it runs until killed.
     *
     * @param args the description file, the port and the local trust anchors file to write
     * @throws Exception if the description cannot be read or the server cannot start
     */
    public static void main(final String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: java " + FederationServer.class.getName()
                    + " <description.json> <port> <local-trust-anchors-output.json>");
            System.exit(2);
        }
        final int port = Integer.parseInt(args[1]);
        final String base = "http://127.0.0.1:" + port;
        final Federation federation = new Federation(Files.readString(Path.of(args[0])), base);
        Files.writeString(Path.of(args[2]), JSONObjectUtils.toJSONString(federation.localTrustAnchors()));
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new FederationServer(federation)::handle);
        server.start();
        System.out.println("Federation stand-in listening on " + base);
    }

    /**
     * Handles one request, answering 500 on unexpected failures.
     *
     * @param exchange the request and response
     * @throws IOException if reading or writing fails
     */
    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                route(exchange);
            } catch (final ParseException | JOSEException | RuntimeException e) {
                sendError(exchange, 500, "server_error", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Passes a request to the endpoint named by its path and method, or answers 404.
     *
     * @param exchange the request and response
     * @throws IOException if reading or writing fails
     * @throws ParseException if a statement cannot be read
     * @throws JOSEException if signing fails
     */
    private void route(final HttpExchange exchange) throws IOException, ParseException, JOSEException {
        final String path = exchange.getRequestURI().getRawPath();
        final String name = path.indexOf('/', 1) < 0 ? "" : path.substring(1, path.indexOf('/', 1));
        final String endpoint = path.substring(name.length() + 1);
        final boolean get = "GET".equals(exchange.getRequestMethod());
        final Map<String, List<String>> query = URLUtils.parseParameters(exchange.getRequestURI().getRawQuery());
        final List<String> sub = query.getOrDefault("sub", List.of());
        if (!federation.isKnown(name)) {
            sendError(exchange, 404, "not_found", "No such entity or endpoint");
        } else if ("/.well-known/openid-federation".equals(endpoint) && get) {
            send(exchange, 200, STATEMENT_TYPE, federation.entityConfiguration(name).serialize());
        } else if ("/fetch".equals(endpoint) && get && sub.size() != 1) {
            sendError(exchange, 400, "invalid_request", "Exactly one sub parameter is required");
        } else if ("/fetch".equals(endpoint) && get) {
            final SignedJWT statement = federation.subordinateStatement(name, federation.nameOf(sub.get(0)));
            if (statement == null) {
                sendError(exchange, 404, "not_found",
                        sub.get(0) + " is not a subordinate of " + federation.entityId(name));
            } else {
                send(exchange, 200, STATEMENT_TYPE, statement.serialize());
            }
        } else if ("/resolve".equals(endpoint) && federation.isResolver(name) && get) {
            resolve(exchange, name, query);
        } else if ("/resolve".equals(endpoint) && federation.isResolver(name)
                && "POST".equals(exchange.getRequestMethod())) {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            resolve(exchange, name, URLUtils.parseParameters(new String(body, StandardCharsets.UTF_8)));
        } else {
            sendError(exchange, 404, "not_found", "No such entity or endpoint");
        }
    }

    /**
     * Answers a resolve request with a resolve response about {@code sub}, chained to one of the asked anchors.
     *
     * @param exchange the request and response
     * @param resolver the name of the resolver asked
     * @param params the request parameters
     * @throws IOException if writing fails
     * @throws ParseException if a statement of the chain cannot be read
     * @throws JOSEException if signing fails
     */
    private void resolve(final HttpExchange exchange, final String resolver, final Map<String, List<String>> params)
            throws IOException, ParseException, JOSEException {
        final List<String> sub = params.getOrDefault("sub", List.of());
        final List<String> anchors = params.getOrDefault("trust_anchor", List.of());
        if (sub.size() != 1 || anchors.isEmpty()) {
            sendError(exchange, 400, "invalid_request", "One sub and at least one trust_anchor are required");
            return;
        }
        final String subject = federation.nameOf(sub.get(0));
        if (subject == null) {
            sendError(exchange, 404, "not_found", "Unknown subject " + sub.get(0));
            return;
        }
        final Set<String> anchorNames = anchors.stream().map(federation::nameOf).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        final List<SignedJWT> chain = federation.trustChain(subject, anchorNames);
        if (chain == null) {
            sendError(exchange, 404, "invalid_trust_anchor", "No trust chain from " + sub.get(0) + " to " + anchors);
            return;
        }
        final List<String> types = params.getOrDefault("entity_type", List.of());
        send(exchange, 200, RESOLVE_TYPE, federation.resolveResponse(resolver, chain, types).serialize());
    }

    /**
     * Sends a JSON error response.
     *
     * @param exchange the request and response
     * @param status the HTTP status
     * @param error the error code
     * @param description the error description
     * @throws IOException if writing fails
     */
    private static void sendError(final HttpExchange exchange, final int status, final String error,
            final String description) throws IOException {
        send(exchange, status, "application/json",
                JSONObjectUtils.toJSONString(Map.of("error", error, "error_description", description)));
    }

    /**
     * Sends a response.
     *
     * @param exchange the request and response
     * @param status the HTTP status
     * @param contentType the content type
     * @param body the body
     * @throws IOException if writing fails
     */
    private static void send(final HttpExchange exchange, final int status, final String contentType,
            final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
