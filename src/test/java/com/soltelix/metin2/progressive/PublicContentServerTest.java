/*
 * Runs PublicBootstrap against a ContentServer over the sample tree, installs the complete
 * download into a fresh root, and checks that every sample file ended up cached under its hash.
 * bootstrap() builds the verifying key from BuildConfig, along with a fetcher that can change one
 * byte of the release before the release is checked. The second test uses that change and expects
 * the signature to be refused. Both tests share the server, while each one gets its own root from
 * the temporary folder.
 */
package com.soltelix.metin2.progressive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.soltelix.metin2.BuildConfig;
import com.soltelix.stub.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher's bootstrap and complete ZIP install against the stand-in server publishing stubs/sample. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PublicContentServerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared by both tests; it is started once before them and closed after them.
     */
    private static ContentServer server;

    @BeforeClass public static void startServer() throws Exception { server = ContentServer.start(ContentServer.SAMPLE); }
    @AfterClass public static void stopServer() { server.close(); }

    /**
     * With alterRelease false, the fetcher passes the fetched release through unchanged; root
     * objects are fetched by hash in both cases.
     */
    private PublicBootstrap bootstrap(File root, boolean alterRelease) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(BuildConfig.PATCHER_PUBLIC_KEY)));
        PublicHttpsTransport transport = new PublicHttpsTransport(BuildConfig.PUBLIC_HTTPS_BASE);
        return new PublicBootstrap(root, key, BuildConfig.PUBLIC_CHANNEL, "com.soltelix.metin2", new PublicBootstrap.Fetcher() {
            public byte[] release() throws Exception {
                byte[] release = transport.fetchRelease("release.json");
                // One base64 character of the payload changed: still well-formed, no longer signed.
                if (alterRelease) release[20] = (byte) (release[20] == 'A' ? 'B' : 'A');
                return release;
            }
            public byte[] root(String sha256) throws Exception { return transport.fetchRoot(sha256); }
        }, transport, 8 << 20);
    }

    @Test public void refreshThenInstallFillsTheObjectCacheWithEveryInputFile() throws Exception {
        File root = folder.newFolder("public").getCanonicalFile();
        // refresh() fetches and verifies the release, and its metadata candidate is the catalogue
        // that the install reads.
        PublicCatalogueReader candidate = bootstrap(root, false).refresh().metadataCandidate;
        assertNotNull(candidate);
        PublicHttpsTransport transport = new PublicHttpsTransport(BuildConfig.PUBLIC_HTTPS_BASE);
        PublicObjectCache cache = new PublicObjectCache(new File(root, "objects"), true);
        // Never cancelled, and the waiting notice is ignored.
        PublicNetworkRetry retry = new PublicNetworkRetry(RuntimeEnvironment.getApplication(), () -> false, waiting -> { });
        Map<String, Long> installed = PublicCompleteDownload.install(candidate, root, cache, transport, retry, () -> false, (phase, verified, active, available, total, network) -> { });
        Path sample = ContentServer.SAMPLE.toPath();
        // Every regular file in the sample is expected both in the catalogue and in the cache.
        List<Path> files = Files.walk(sample).filter(Files::isRegularFile).collect(Collectors.toList());
        for (Path file : files) {
            byte[] bytes = Files.readAllBytes(file);
            String sha = PublicContentIO.sha(bytes);
            // The catalogue's paths table maps each relative path to the file's hash.
            assertEquals(sha, candidate.lookup("paths", sample.relativize(file).toString()));
            assertEquals(Long.valueOf(bytes.length), installed.get(sha));
            // immutableStat must find the object under its hash with its exact length.
            assertNotNull(file.toString(), cache.immutableStat(sha, bytes.length));
        }
    }

    @Test public void releaseAlteredByOneByteIsRefused() throws Exception {
        try {
            // The changed byte alters the signed payload, so refresh must fail before anything
            // else happens.
            bootstrap(folder.newFolder("altered").getCanonicalFile(), true).refresh();
            fail("altered release accepted");
        } catch (java.io.IOException expected) {
            assertEquals("Invalid public release signature", expected.getMessage());
        }
    }
}
