/*
 * Tests PublicCompleteDownload.install over ten small files that the ContentServer publishes in
 * two ZIP blocks, with a fresh root, catalogue candidate and object cache for each test. publish()
 * writes the files, records each one's hash and length, starts the server and refreshes a signed
 * catalogue from it. install() wraps the call with a transport that logs every requested path and
 * a retry helper that is closed after each call. The tests count requested .zip paths to tell how
 * many blocks were fetched. They also check the cache after a second install, after a tampered
 * block and after a cancelled block.
 */
package com.soltelix.metin2.progressive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.soltelix.metin2.BuildConfig;
import com.soltelix.stub.ContentServer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The complete ZIP install against the stand-in server publishing ten files in two blocks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PublicCompleteDownloadTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The expected install result: the hash of each published file mapped to its byte length,
     * ordered by hash.
     */
    private final Map<String, Long> sizes = new TreeMap<>();
    private ContentServer server;
    private File root;
    private PublicCatalogueReader candidate;
    private PublicObjectCache cache;

    @Before public void publish() throws Exception {
        File input = folder.newFolder("input");
        for (int i = 0; i < 10; i++) {
            // System.nanoTime makes the content, and so every hash, differ from the files of any
            // earlier run.
            byte[] bytes = ("file " + i + " of run " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
            Files.write(new File(input, "f" + i).toPath(), bytes);
            sizes.put(PublicContentIO.sha(bytes), (long) bytes.length);
        }
        server = ContentServer.start(input);
        root = folder.newFolder("public").getCanonicalFile();
        // The RSA public key is decoded from base64 X.509 bytes, and refresh() fetches and
        // verifies the release from the server before the candidate is taken.
        candidate = new PublicBootstrap(root, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(BuildConfig.PATCHER_PUBLIC_KEY))), BuildConfig.PUBLIC_CHANNEL,
                "com.soltelix.metin2", BuildConfig.PUBLIC_HTTPS_BASE, 8 << 20).refresh().metadataCandidate;
        cache = new PublicObjectCache(new File(root, "objects"));
    }

    @After public void stop() { server.close(); }

    /** Records each requested path; reports hold verified, pending, available, total, network. */
    private Map<String, Long> install(List<String> requests, PublicObjectCache.Cancellation cancellation,
            List<long[]> reports) throws Exception {
        // Each path is logged before its connection opens, so every attempt is counted, including
        // one that later fails or is cancelled.
        PublicHttpsTransport transport = new PublicHttpsTransport(BuildConfig.PUBLIC_HTTPS_BASE, url -> {
            requests.add(url.getPath());
            return (HttpsURLConnection) url.openConnection();
        });
        // The retry helper shares the caller's cancellation, ignores waiting notices, and is
        // closed once install returns or throws.
        try (PublicNetworkRetry retry = new PublicNetworkRetry(RuntimeEnvironment.getApplication(), cancellation, waiting -> {})) {
            return PublicCompleteDownload.install(candidate, root, cache, transport, retry, cancellation,
                    (phase, verified, pending, available, total, network) ->
                            reports.add(new long[] {verified, pending, available, total, network}));
        }
    }

    private static long zips(List<String> requests) {
        // Each requested .zip path is one block download.
        return requests.stream().filter(path -> path.endsWith(".zip")).count();
    }

    @Test public void secondInstallWithEveryObjectPresentFetchesNoBlock() throws Exception {
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        List<long[]> reports = new ArrayList<>();
        assertEquals(sizes, install(first, () -> false, new ArrayList<>()));
        // A first install into an empty cache has to fetch both blocks.
        assertEquals(2, zips(first));
        assertEquals(sizes, install(second, () -> false, reports));
        assertEquals(0, zips(second));
        // The final report must show all ten objects verified, none pending, available equal to
        // total, and no network bytes.
        long[] last = reports.get(reports.size() - 1);
        assertEquals(10, last[0]);
        assertEquals(0, last[1]);
        assertEquals(last[3], last[2]);
        assertEquals(0, last[4]);
    }

    @Test public void blockWhoseBytesDoNotMatchItsHashFailsAndLeavesNoObjectOfIt() throws Exception {
        PublicHttpsTransport transport = new PublicHttpsTransport(BuildConfig.PUBLIC_HTTPS_BASE);
        PublicBundleManifest.Block block = PublicBundleManifest.open(candidate,
                transport.fetchBundleManifest(candidate.bundleManifestSha256), () -> false).blocks.get(0);
        // The server keeps each block as bundles/<sha256>.zip in its state directory, so editing
        // this file changes the bytes it serves.
        File zip = new File(ContentServer.STATE, "bundles/" + block.sha256 + ".zip");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Flips the lowest bit of the middle byte, for example byte 500 of a 1,000-byte ZIP.
        bytes[bytes.length / 2] ^= 1;
        Files.write(zip.toPath(), bytes);
        IOException failure = assertThrows(IOException.class, () -> install(new ArrayList<>(), () -> false, new ArrayList<>()));
        assertEquals("Object SHA-256 mismatch", failure.getMessage());
        // No object from the damaged block may be left in the cache.
        for (String sha : block.objects.keySet()) assertFalse(new File(root, "objects/" + sha).exists());
    }

    @Test public void installCancelledWhileReadingABlockStops() throws Exception {
        List<String> requests = new ArrayList<>();
        // Cancellation turns true as soon as the first block is requested, so install must stop
        // with InterruptedIOException while reading that block.
        assertThrows(InterruptedIOException.class, () -> install(requests, () -> zips(requests) > 0, new ArrayList<>()));
        assertEquals(1, zips(requests));
        // immutableStat must return null for every published object, because nothing was kept from
        // the interrupted block.
        for (Map.Entry<String, Long> object : sizes.entrySet()) assertNull(cache.immutableStat(object.getKey(), object.getValue()));
    }
}
