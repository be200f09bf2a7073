/*
 * Fetches release, catalogue, bundle, metadata and object files over HTTPS, one connection per
 * request, from paths checked to stay under a fixed base URI. connect builds a GET with caching,
 * compression and redirects turned off, and adds a Range header when resuming. Reply sends the
 * request, rejects redirects and encodings other than identity, and reads a single Content-Length
 * and Content-Range. Object and bundle reads return the Reply for the caller to check. Metadata
 * reads require status 200 and wrap the Reply in BoundedResponseStream, which enforces a size
 * limit, a declared-length match and a total deadline.
 */
package com.soltelix.metin2.progressive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** Strict connection-per-request public HTTPS client. */
public final class PublicHttpsTransport implements PublicObjectCache.Transport, PublicCatalogueReader.MetadataSource {
    /**
     * Caps one metadata body at 2 MiB; it also selects the 120 second deadline in
     * BoundedResponseStream, since it is above 64 KiB.
     */
    private static final int METADATA_LIMIT = 2 * 1024 * 1024;
    /**
     * Only these metadata kinds are accepted: a hex prefix of 1 to 64 characters, a 64-character
     * hex digest, and .json with optional .gz.
     */
    private static final Pattern METADATA = Pattern.compile(
            "metadata/(objects|paths|dependencies|groups|blockers)/[a-f0-9]{1,64}-[a-f0-9]{64}\\.json(?:\\.gz)?");
    /**
     * Opens the connection for a resolved URL; a second constructor lets a different factory be
     * passed in.
     */
    interface ConnectionFactory {
        HttpsURLConnection open(URL url) throws IOException;
    }
    /**
     * Marks socket-level failures as a separate IOException type from the validation failures this
     * class raises.
     */
    static final class NetworkInterruption extends IOException {
        NetworkInterruption(String message) {
            super(message);
        }
        NetworkInterruption(IOException cause) {
            super("Public HTTPS connection interrupted", cause);
        }
    }
    /**
     * TLS failures keep their own type, and exceptions not listed here pass through unchanged;
     * only the listed socket, DNS, EOF and protocol errors are wrapped.
     */
    private static IOException networkFailure(IOException cause) {
        if (cause instanceof javax.net.ssl.SSLException) return cause;
        if (cause instanceof java.net.SocketException || cause instanceof java.net.SocketTimeoutException
                || cause instanceof java.net.UnknownHostException || cause instanceof java.io.EOFException
                || cause instanceof java.net.ProtocolException) return new NetworkInterruption(cause);
        return cause;
    }

    private final URI base;
    private final ConnectionFactory connections;

    /**
     * The default factory fails unless the URL really opened an HttpsURLConnection.
     */
    public PublicHttpsTransport(String origin) throws Exception {
        this(origin, url -> {
            URLConnection connection = url.openConnection();
            PublicContentIO.require(connection instanceof HttpsURLConnection,
                    "HTTPS connection required");
            return (HttpsURLConnection) connection;
        });
    }

    PublicHttpsTransport(String origin, ConnectionFactory connections) throws Exception {
        PublicContentIO.require(origin != null && connections != null,
                "Missing public HTTPS origin");
        URI parsed = new URI(origin);
        // The origin must be plain https with a host and no user info, query or fragment; only the
        // default port or an explicit 443 passes.
        PublicContentIO.require(!parsed.isOpaque() && "https".equalsIgnoreCase(parsed.getScheme())
                && parsed.getHost() != null && !parsed.getHost().isEmpty()
                && parsed.getRawUserInfo() == null
                && parsed.getRawQuery() == null && parsed.getRawFragment() == null
                && (parsed.getPort() == -1 || parsed.getPort() == 443),
                "Invalid public HTTPS origin");
        String path = parsed.getRawPath();
        // The base path must end in "/", so that resolve appends relative names under it rather
        // than replacing its last segment.
        PublicContentIO.require(path != null && path.startsWith("/") && path.endsWith("/")
                && path.matches("[A-Za-z0-9_./-]+") && parsed.equals(parsed.normalize()),
                "Invalid public HTTPS base path");
        // A root path of "/" has nothing to check; otherwise the inner path, without its outer
        // slashes, must also pass the same relative-path check used for requests.
        if (!path.equals("/")) PublicContentIO.relative(
                path.substring(1, path.length() - 1));
        base = parsed;
        this.connections = connections;
    }

    private HttpsURLConnection connect(String relative, long offset) throws Exception {
        PublicContentIO.relative(relative);
        URI target = base.resolve(relative);
        // The resolved URI must keep the base scheme and authority and stay under the base path;
        // otherwise the request fails before any connection opens.
        PublicContentIO.require(Objects.equals(target.getScheme(), base.getScheme())
                && Objects.equals(target.getRawAuthority(), base.getRawAuthority())
                && target.getRawPath().startsWith(base.getRawPath()), "Public origin escape");
        HttpsURLConnection connection = connections.open(target.toURL());
        try {
        // Redirects are not followed here; Reply rejects any 3xx status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        // Asks for an unencoded body, so byte counts and Range offsets refer to the stored bytes;
        // Reply rejects any other encoding the server reports.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
        connection.setRequestProperty("Pragma", "no-cache");
        // Offset 0 sends no Range header. An offset of 500 sends "bytes=500-", and the caller of
        // open or openBundle is left to check the status and Content-Range.
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            return connection;
        } catch (Exception exception) {
            connection.disconnect();
            throw exception;
        }
    }

    private static String singleHeader(HttpsURLConnection connection, String name)
            throws java.io.IOException {
        int count = 0;
        // The map may hold the same header under keys that differ in case, and the null key is the
        // status line, so values are counted across every matching key.
        for (Map.Entry<String, java.util.List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase(name)) continue;
            PublicContentIO.require(header.getValue() != null, "Invalid HTTP header");
            count += header.getValue().size();
        }
        // Two Content-Length values, or one header that lists two values, fail rather than letting
        // getHeaderField choose one.
        PublicContentIO.require(count <= 1, "Duplicate HTTP response header");
        return connection.getHeaderField(name);
    }

    private static long length(HttpsURLConnection connection) throws java.io.IOException {
        String raw = singleHeader(connection, "Content-Length");
        if (raw == null) return -1;
        // At most 19 digits with no sign. A value such as 9999999999999999999 passes this pattern
        // but is above Long.MAX_VALUE, so parseLong fails and the error is reported as overflow.
        PublicContentIO.require(raw.matches("[0-9]{1,19}"), "Invalid HTTP content length");
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException exception) {
            throw new java.io.IOException("HTTP content length overflow", exception);
        }
    }

    private Reply response(String relative, long offset) throws Exception {
        // connect has already handed off the connection; if Reply fails, the connection is
        // disconnected here.
        HttpsURLConnection connection = connect(relative, offset);
        try {
            return new Reply(connection);
        } catch (Exception exception) {
            connection.disconnect();
            throw exception;
        }
    }

    @Override
    public PublicObjectCache.Response open(String object, long offset) throws Exception {
        PublicContentIO.hashName(object);
        // Offsets may equal the maximum object size.
        PublicContentIO.require(offset >= 0 && offset <= PublicContentIO.MAX_OBJECT,
                "Invalid object offset");
        return response("objects/" + object, offset);
    }

    @Override
    public InputStream open(String relative) throws Exception {
        PublicContentIO.require(relative != null && METADATA.matcher(relative).matches(),
                "Invalid public metadata path");
        return metadataStream(relative, METADATA_LIMIT);
    }

    public byte[] fetchRelease(String file) throws Exception {
        PublicContentIO.require("release.json".equals(file), "Invalid public release path");
        return fetch(file, 64 * 1024);
    }

    public byte[] fetchRoot(String digest) throws Exception {
        PublicContentIO.hashName(digest);
        return fetch("catalogues/" + digest + ".json", 8 * 1024 * 1024);
    }

    byte[] fetchBundleManifest(String digest) throws Exception {
        PublicContentIO.hashName(digest);
        return fetch("bundles/" + digest + ".json", PublicBundleManifest.MAX_MANIFEST_BYTES);
    }

    PublicObjectCache.Response openBundle(String digest, long offset) throws Exception {
        PublicContentIO.hashName(digest);
        PublicContentIO.require(offset >= 0 && offset <= PublicBundleManifest.MAX_ZIP_BYTES,
                "Invalid ZIP bundle offset");
        // The ZIP is returned as a raw Reply, so ranged resumes work the same way as for objects.
        return response("bundles/" + digest + ".zip", offset);
    }

    private byte[] fetch(String relative, int limit) throws Exception {
        try (InputStream input = metadataStream(relative, limit)) {
            return PublicContentIO.bounded(input, limit);
        }
    }

    private InputStream metadataStream(String relative, int limit) throws Exception {
        // Metadata never resumes, so it always starts at offset 0 with no Range header.
        Reply reply = response(relative, 0);
        try {
            // A 206 or any Content-Range is rejected, so the body must be the whole file.
            PublicContentIO.require(reply.status == 200 && reply.contentRange == null,
                    "Public metadata requires HTTP 200");
            // A missing Content-Length is -1 and passes; the limit is then enforced while reading.
            PublicContentIO.require(reply.contentLength <= limit,
                    "Public metadata exceeds size limit");
            return new BoundedResponseStream(reply, limit);
        } catch (Exception exception) {
            try {
                reply.close();
            } catch (Exception close) {
                exception.addSuppressed(close);
            }
            throw exception;
        }
    }

    /**
     * Owns one connection from the request to the disconnect; its header fields are read once in
     * the constructor.
     */
    private static final class Reply implements PublicObjectCache.Response {
        private final HttpsURLConnection connection;
        private final int status;
        private final long contentLength;
        private final String contentRange;
        private final String contentEncoding;
        private InputStream input;
        private boolean closed;

        Reply(HttpsURLConnection connection) throws Exception {
            this.connection = connection;
            try {
                // getResponseCode sends the request; its socket errors go through networkFailure.
                status = connection.getResponseCode();
            } catch (java.io.IOException exception) {
                throw networkFailure(exception);
            }
            // Only 3xx is rejected here, so 4xx and 5xx replies get through and their callers
            // check the status.
            PublicContentIO.require(status < 300 || status >= 400,
                    "Public HTTPS redirects rejected");
            contentLength = length(connection);
            contentRange = singleHeader(connection, "Content-Range");
            contentEncoding = singleHeader(connection, "Content-Encoding");
            PublicContentIO.require(contentEncoding == null
                    || contentEncoding.equalsIgnoreCase("identity"),
                    "Unexpected HTTP content encoding");
        }

        @Override
        public int status() {
            return status;
        }

        @Override
        public long contentLength() {
            return contentLength;
        }

        @Override
        public String contentRange() {
            return contentRange;
        }

        @Override
        public String contentEncoding() {
            return contentEncoding;
        }

        @Override
        public InputStream body() throws Exception {
            // The body is opened once; later calls return the same wrapped stream until close.
            PublicContentIO.require(!closed, "Public HTTP response closed");
            if (input == null) {
                try {
                    InputStream raw = connection.getInputStream();
                    // Read errors get the same networkFailure mapping as errors raised while
                    // connecting.
                    input = new java.io.FilterInputStream(raw) {
                        @Override
                        public int read() throws java.io.IOException {
                            try {
                                return in.read();
                            } catch (java.io.IOException exception) {
                                throw networkFailure(exception);
                            }
                        }
                        @Override
                        public int read(byte[] buffer, int offset, int length)
                                throws java.io.IOException {
                            try {
                                return in.read(buffer, offset, length);
                            } catch (java.io.IOException exception) {
                                throw networkFailure(exception);
                            }
                        }
                    };
                } catch (java.io.IOException exception) {
                    throw networkFailure(exception);
                }
            }
            return input;
        }

        @Override
        public void close() throws java.io.IOException {
            // Closing twice does nothing; the finally block disconnects even if closing the stream
            // throws.
            if (closed) return;
            closed = true;
            try {
                if (input != null) input.close();
            } finally {
                connection.disconnect();
            }
        }
    }

    private static final class BoundedResponseStream extends InputStream {
        private final Reply reply;
        private final InputStream input;
        private final int limit;
        /**
         * The clock starts when the stream is built, so the deadline covers the whole body and not
         * each read, unlike the 20 second read timeout.
         */
        private final long started = System.nanoTime();
        private final long deadlineNanos;
        private long received;
        private boolean eof;
        private boolean closed;

        BoundedResponseStream(Reply reply, int limit) throws Exception {
            this.reply = reply;
            this.limit = limit;
            // Bodies capped at 64 KiB or less, such as release.json, get 30 seconds; larger caps
            // get 120 seconds.
            this.deadlineNanos = (limit <= 64 * 1024 ? 30L : 120L) * 1_000_000_000L;
            this.input = reply.body();
        }

        @Override
        public int read() throws java.io.IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int requested)
                throws java.io.IOException {
            if (buffer == null) throw new NullPointerException();
            if (offset < 0 || requested < 0 || requested > buffer.length - offset)
                throw new IndexOutOfBoundsException();
            if (requested == 0) return 0;
            // After a normal EOF the stream has been closed, so this check comes before the closed
            // check and later reads return -1 rather than failing.
            if (eof) return -1;
            PublicContentIO.require(!closed, "Public metadata stream closed");
            try {
                PublicContentIO.require(System.nanoTime() - started <= deadlineNanos,
                        "Public metadata total deadline exceeded");
                int count = input.read(buffer, offset,
                        (int) Math.min(requested, limit - received + 1));
                PublicContentIO.require(System.nanoTime() - started <= deadlineNanos,
                        "Public metadata total deadline exceeded");
                if (count == -1) {
                    eof = true;
                    // A body shorter than its declared Content-Length counts as a network
                    // interruption, not a size mismatch.
                    if (reply.contentLength != -1 && received != reply.contentLength)
                        throw new NetworkInterruption("Truncated HTTP metadata");
                    close();
                    return -1;
                }
                PublicContentIO.require(count > 0 && received + count <= limit
                        && (reply.contentLength == -1 || received + count <= reply.contentLength),
                        "HTTP metadata size mismatch");
                received += count;
                return count;
            } catch (java.io.IOException exception) {
                try {
                    close();
                } catch (java.io.IOException close) {
                    exception.addSuppressed(close);
                }
                throw exception;
            }
        }

        @Override
        public void close() throws java.io.IOException {
            if (closed) return;
            closed = true;
            reply.close();
        }
    }
}
