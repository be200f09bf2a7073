/*
 * Stand-in for the content server behind BuildConfig.PUBLIC_HTTPS_BASE and PATCHER_BASE (the
 * unreachable beta.patcher.example in the defaults). HTTPS on port 443 of the settings' host, with a
 * certificate made by keytool at first start (target/stub-server); the client's JVM trusts it
 * through javax.net.ssl.trustStore. It publishes an input folder of game files: for the launcher
 * the signed release.json, the catalogue root, the five metadata families in shards, the ZIP block
 * index and its blocks; for the older patcher the signed release-v2.json, manifests, objects and an
 * optional APK. Signs with the stub RSA key stubs/server/release-key.pem. The input holds files
 * only, so the dependencies, groups and blockers families are published empty; optional groups are
 * then asked for as file: nodes.
 */
package com.soltelix.stub;

import com.soltelix.metin2.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ContentServer implements AutoCloseable {
    /** Certificate, trust store, ZIP blocks and the release sequence live here. */
    public static final File STATE = new File("target/stub-server");
    public static final File TRUST_STORE = new File(STATE, "truststore.p12");
    public static final String STORE_PASSWORD = "stub-server";
    public static final File SAMPLE = new File("stubs/sample");
    static final File RELEASE_KEY = new File("stubs/server/release-key.pem");
    static final String APPLICATION_ID = "com.soltelix.metin2";
    static final String[] FAMILIES = {"objects", "paths", "dependencies", "groups", "blockers"};
    static final String LEGACY_BASE = "018fb2397a90aee16c5d3aa1c2c1ba12fdc860fa2f6e4a6b2e190beaf8c91b67";
    private static final int BLOCK_OBJECTS = 8;
    private static final long BLOCK_BYTES = 64L << 20;
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{1,18})-([0-9]{0,18})");

    private final File input;
    private final File apk;
    private final int apkVersionCode;
    private final PrivateKey key;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /** Everything ever published in this run, by path under the base; a release names the newest. */
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private String fingerprint;

    public static ContentServer start(File input) throws Exception {
        return new ContentServer(input, null, 0);
    }

    /** apk (may be null) is offered to the older patcher as versionCode apkVersionCode. */
    public ContentServer(File input, File apk, int apkVersionCode) throws Exception {
        this.input = input.getCanonicalFile();
        this.apk = apk;
        this.apkVersionCode = apkVersionCode;
        String pem = new String(Files.readAllBytes(RELEASE_KEY.toPath()), StandardCharsets.US_ASCII);
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder()
                .decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        publish();
        URI publicBase = new URI(BuildConfig.PUBLIC_HTTPS_BASE), patcherBase = new URI(BuildConfig.PATCHER_BASE);
        String host = publicBase.getHost();
        if (!host.equals(patcherBase.getHost())) throw new IOException("Both bases must name one host");
        server = bind(new InetSocketAddress(host, 443));
        server.setHttpsConfigurator(new HttpsConfigurator(tls(host)));
        for (String base : new LinkedHashSet<>(List.of(publicBase.getRawPath(), patcherBase.getRawPath())))
            server.createContext(base, exchange -> handle(exchange, base));
        server.setExecutor(executor);
        server.start();
    }

    /** Port 443 is one for the whole machine: a run finding it taken waits up to two minutes for it. */
    private static HttpsServer bind(InetSocketAddress address) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(address, 0);
            } catch (java.net.BindException taken) {
                if (attempt == 240) throw taken;
                Thread.sleep(500);
            }
        }
    }

    /** Tests: serves bytes at path (under the base) in place of what was published; null answers 404. */
    public void override(String path, byte[] bytes) {
        files.remove(path);
        if (bytes == null) documents.remove(path); else documents.put(path, bytes);
    }

    @Override public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Server key and certificate for host, made once by keytool; the trust store holds the certificate. */
    private static SSLContext tls(String host) throws Exception {
        File keys = new File(STATE, "server.p12");
        if (!TRUST_STORE.isFile()) {
            STATE.mkdirs();
            File certificate = new File(STATE, "server.cer"), trust = new File(STATE, "truststore.tmp");
            keys.delete(); trust.delete();
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-keystore", keys.getPath(), "-storetype", "PKCS12");
            keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keys.getPath(), "-file", certificate.getPath());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", certificate.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "PKCS12");
            Files.move(trust.toPath(), TRUST_STORE.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, STORE_PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        command.addAll(List.of("-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void handle(HttpExchange exchange, String base) throws IOException {
        try {
            String relative = exchange.getRequestURI().getRawPath().substring(base.length());
            if (!exchange.getRequestMethod().equals("GET")) { exchange.sendResponseHeaders(405, -1); return; }
            boolean release = relative.equals("release.json") || relative.equals("release-v2.json");
            if (release) publish();
            byte[] document = documents.get(relative);
            File file = document == null ? files.get(relative) : null;
            if (document == null && file == null) { exchange.sendResponseHeaders(404, -1); return; }
            long size = document != null ? document.length : file.length(), first = 0, last = size - 1;
            int status = 200;
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Cache-Control", release ? "no-store" : "public, max-age=31536000, immutable");
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches()) {
                first = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) last = Math.min(last, Long.parseLong(matcher.group(2)));
                if (first >= size || first > last) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + size);
            }
            long length = size == 0 ? 0 : last - first + 1;
            exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
            try (InputStream in = document != null ? new ByteArrayInputStream(document) : new FileInputStream(file);
                 OutputStream out = exchange.getResponseBody()) {
                in.skipNBytes(first);
                byte[] buffer = new byte[65536];
                for (int read; length > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, length))) > 0; length -= read)
                    out.write(buffer, 0, read);
            }
        } catch (Exception failure) {
            failure.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Builds everything from the input folder again when its listing changed since the last build. */
    private synchronized void publish() throws Exception {
        TreeMap<String, File> inputs = new TreeMap<>();
        list(input, "", inputs);
        StringBuilder print = new StringBuilder(apk == null ? "" : apk + "\t" + apk.length() + "\t" + apk.lastModified() + "\n");
        for (Map.Entry<String, File> e : inputs.entrySet())
            print.append(e.getKey()).append('\t').append(e.getValue().length()).append('\t').append(e.getValue().lastModified()).append('\n');
        if (print.toString().equals(fingerprint)) return;
        if (inputs.isEmpty()) throw new IOException("Empty input folder " + input);

        TreeMap<String, String> paths = new TreeMap<>();
        TreeMap<String, Long> objects = new TreeMap<>();
        StringBuilder inventory = new StringBuilder(), legacyFiles = new StringBuilder();
        for (Map.Entry<String, File> e : inputs.entrySet()) {
            String sha = sha(e.getValue());
            long size = e.getValue().length();
            paths.put(e.getKey(), sha);
            objects.put(sha, size);
            files.put("objects/" + sha, e.getValue());
            inventory.append(e.getKey()).append('\t').append(sha).append('\t').append(size).append('\n');
            legacyFiles.append(legacyFiles.length() == 0 ? "" : ",").append("{\"path\":").append(q(e.getKey()))
                    .append(",\"sha256\":\"").append(sha).append("\",\"size\":").append(size).append('}');
        }
        long objectBytes = objects.values().stream().mapToLong(Long::longValue).sum();

        // Metadata: per family 16 shards, a record going to the shard named by the first hex digit of
        // sha256(key); shards of 64 bytes and more are stored gzip, smaller ones identity.
        StringBuilder metadata = new StringBuilder();
        for (String family : FAMILIES) {
            for (int digit = 0; digit < 16; digit++) {
                String prefix = Integer.toHexString(digit);
                StringBuilder records = new StringBuilder("[");
                Map<String, ?> source = family.equals("objects") ? objects : family.equals("paths") ? paths : Map.of();
                for (Map.Entry<String, ?> e : source.entrySet()) {
                    if (!sha(e.getKey().getBytes(StandardCharsets.UTF_8)).startsWith(prefix)) continue;
                    Object value = e.getValue();
                    records.append(records.length() == 1 ? "" : ",").append('[').append(q(e.getKey())).append(',')
                            .append(value instanceof String ? q((String) value) : value).append(']');
                }
                byte[] decoded = records.append(']').toString().getBytes(StandardCharsets.UTF_8);
                boolean gzip = decoded.length >= 64;
                byte[] stored = gzip ? gzip(decoded) : decoded;
                String storedSha = sha(stored);
                String path = "metadata/" + family + "/" + prefix + "-" + storedSha + ".json" + (gzip ? ".gz" : "");
                documents.put(path, stored);
                metadata.append(metadata.length() == 0 ? "" : ",").append("{\"family\":\"").append(family)
                        .append("\",\"prefix\":\"").append(prefix).append("\",\"path\":\"").append(path)
                        .append("\",\"sha256\":\"").append(storedSha).append("\",\"decoded_sha256\":\"").append(sha(decoded))
                        .append("\",\"codec\":\"").append(gzip ? "gzip" : "identity").append("\",\"size\":").append(stored.length)
                        .append(",\"decoded_size\":").append(decoded.length).append('}');
            }
        }
        String inventorySha = sha(inventory.toString().getBytes(StandardCharsets.UTF_8));
        byte[] root = ("{\"schema\":\"SOLTELIX_PROGRESSIVE_CATALOGUE_V1\",\"status\":\"SIGNED_RELEASE_BOUND\","
                + "\"min_app_reader\":\"public_progressive_v1\",\"activation_enabled\":true,\"implicit_file_requests\":true,"
                + "\"generation\":\"" + sha(("generation\n" + inventory).getBytes(StandardCharsets.UTF_8))
                + "\",\"inventory_sha256\":\"" + inventorySha + "\",\"path_count\":" + paths.size()
                + ",\"object_count\":" + objects.size() + ",\"unique_object_bytes\":" + objectBytes
                + ",\"max_decoded_shard_bytes\":2097152,\"metadata\":[" + metadata + "],"
                + "\"native_bindings\":{\"schema\":\"SOLTELIX_PUBLIC_NATIVE_BINDINGS_V1\",\"legacy_base_resources_sha256\":\""
                + LEGACY_BASE + "\",\"asset_aliases_path\":\"models/asset_aliases.tsv\","
                + "\"costume_manifest_path\":\"local/costume-catalog/manifest.tsv\"}}").getBytes(StandardCharsets.UTF_8);
        String rootSha = sha(root);
        documents.put("catalogues/" + rootSha + ".json", root);

        // ZIP blocks of at most BLOCK_OBJECTS objects or BLOCK_BYTES, entries named by the object's sha256.
        StringBuilder blocks = new StringBuilder();
        long compressed = 0;
        List<String> block = new ArrayList<>();
        long blockBytes = 0;
        List<String> order = new ArrayList<>(objects.keySet());
        for (int i = 0; i < order.size(); i++) {
            block.add(order.get(i));
            blockBytes += objects.get(order.get(i));
            if (i + 1 < order.size() && block.size() < BLOCK_OBJECTS && blockBytes < BLOCK_BYTES) continue;
            File zip = zip(block);
            String zipSha = sha(zip);
            File named = new File(zip.getParentFile(), zipSha + ".zip");
            Files.move(zip.toPath(), named.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            files.put("bundles/" + zipSha + ".zip", named);
            compressed += named.length();
            blocks.append(blocks.length() == 0 ? "" : ",").append("{\"sha256\":\"").append(zipSha).append("\",\"bytes\":")
                    .append(named.length()).append(",\"decodedBytes\":").append(blockBytes).append(",\"objects\":[\"")
                    .append(String.join("\",\"", block)).append("\"]}");
            block.clear();
            blockBytes = 0;
        }
        byte[] index = ("{\"schema\":\"soltelix-zip-blocks-v1\",\"catalogueSha256\":\"" + rootSha + "\",\"objectCount\":"
                + objects.size() + ",\"compressedBytes\":" + compressed + ",\"decodedBytes\":" + objectBytes
                + ",\"blocks\":[" + blocks + "]}").getBytes(StandardCharsets.UTF_8);
        String indexSha = sha(index);
        documents.put("bundles/" + indexSha + ".json", index);

        // The older patcher: a signed manifest named by the sha256 of its envelope, and the APK if given.
        byte[] manifest = envelope("{\"schema\":1,\"clientVersion\":" + BuildConfig.PATCHER_CONTENT_VERSION
                + ",\"files\":[" + legacyFiles + "]}");
        String manifestSha = sha(manifest);
        documents.put("manifests/" + manifestSha + ".json", manifest);
        String apkJson = "{\"versionCode\":1,\"size\":1,\"sha256\":\"" + sha(new byte[0]) + "\",\"versionName\":\"none\"}";
        if (apk != null) {
            String apkSha = sha(apk);
            files.put("apks/" + apkSha + ".apk", apk);
            apkJson = "{\"versionCode\":" + apkVersionCode + ",\"size\":" + apk.length() + ",\"sha256\":\"" + apkSha
                    + "\",\"versionName\":\"" + apkVersionCode + "\"}";
        }
        long sequence = sequence(sha((rootSha + indexSha + manifestSha + apkJson).getBytes(StandardCharsets.UTF_8)));
        documents.put("release-v2.json", envelope("{\"schema\":1,\"sequence\":" + sequence + ",\"authVersion\":1,\"contentVersion\":"
                + BuildConfig.PATCHER_CONTENT_VERSION + ",\"resourcesSha256\":\"" + manifestSha + "\",\"apk\":" + apkJson + "}"));
        documents.put("release.json", envelope("{\"schema\":1,\"protocol\":\"soltelix-progressive-v1\",\"reader\":\"public_progressive_v1\","
                + "\"channel\":" + q(BuildConfig.PUBLIC_CHANNEL) + ",\"applicationId\":\"" + APPLICATION_ID + "\",\"sequence\":" + sequence
                + ",\"authVersion\":1,\"rootSha256\":\"" + rootSha + "\",\"bundleManifestSha256\":\"" + indexSha + "\"}"));
        fingerprint = print.toString();
    }

    private static void list(File directory, String prefix, Map<String, File> out) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Cannot list " + directory);
        for (File child : children) {
            if (child.isDirectory()) list(child, prefix + child.getName() + "/", out);
            else if (child.isFile()) out.put(prefix + child.getName(), child);
        }
    }

    /** The stored counter goes up by one whenever the published content differs from the last one. */
    private static long sequence(String content) throws IOException {
        File state = new File(STATE, "release-sequence");
        String[] last = state.isFile() ? Files.readString(state.toPath()).trim().split(" ") : new String[] {"0", ""};
        if (last[1].equals(content)) return Long.parseLong(last[0]);
        long next = Long.parseLong(last[0]) + 1;
        STATE.mkdirs();
        Files.writeString(state.toPath(), next + " " + content + "\n");
        return next;
    }

    private File zip(List<String> members) throws Exception {
        File directory = new File(STATE, "bundles");
        directory.mkdirs();
        File zip = File.createTempFile("block", ".tmp", directory);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (String sha : members) {
                ZipEntry entry = new ZipEntry(sha);
                entry.setTime(946684800000L); // fixed, so the same objects give the same block
                out.putNextEntry(entry);
                Files.copy(files.get("objects/" + sha).toPath(), out);
                out.closeEntry();
            }
        }
        return zip;
    }

    private byte[] envelope(String payload) throws Exception {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(bytes);
        return ("{\"payload\":\"" + Base64.getEncoder().encodeToString(bytes) + "\",\"signature\":\""
                + Base64.getEncoder().encodeToString(signature.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) { gzip.write(data); }
        return out.toByteArray();
    }

    static String q(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static String sha(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) > 0; ) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Start by hand: [input folder, default stubs/sample] [apk versionCode]; runs until interrupted. */
    public static void main(String[] args) throws Exception {
        File input = args.length > 0 ? new File(args[0]) : SAMPLE;
        ContentServer server = new ContentServer(input, args.length > 2 ? new File(args[1]) : null,
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("Serving " + input + " at " + BuildConfig.PUBLIC_HTTPS_BASE + " and " + BuildConfig.PATCHER_BASE
                + "; clients trust it with -Djavax.net.ssl.trustStore=" + TRUST_STORE.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
        new CountDownLatch(1).await();
    }
}
