package com.soltelix.metin2.progressive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher's signed release, catalogue and ZIP index against the stand-in server publishing stubs/sample. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PublicContentServerTest {
    private static ContentServer server;
    private static final String APPLICATION_ID = "com.soltelix.metin2";

    @BeforeClass public static void startServer() throws Exception { server = ContentServer.start(ContentServer.SAMPLE); }
    @AfterClass public static void stopServer() { server.close(); }

    private static PublicKey key() throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(BuildConfig.PATCHER_PUBLIC_KEY)));
    }

    @Test public void signedCatalogueNamesEveryInputFileAndItsBlocks() throws Exception {
        PublicHttpsTransport transport = new PublicHttpsTransport(BuildConfig.PUBLIC_HTTPS_BASE);
        byte[] release = transport.fetchRelease("release.json");
        String root = PublicAuthenticatedRelease.verify(release, key(), BuildConfig.PUBLIC_CHANNEL, APPLICATION_ID, 0, null).rootSha256;
        PublicCatalogueReader candidate = PublicCatalogueReader.open(release, transport.fetchRoot(root), key(),
                BuildConfig.PUBLIC_CHANNEL, APPLICATION_ID, 0, null, transport, 8 << 20);
        candidate.verifyMetadata(() -> false);
        PublicBundleManifest index = PublicBundleManifest.open(candidate, transport.fetchBundleManifest(candidate.bundleManifestSha256), () -> false);
        Path sample = ContentServer.SAMPLE.toPath();
        List<Path> files = Files.walk(sample).filter(Files::isRegularFile).collect(Collectors.toList());
        for (Path file : files) {
            String sha = PublicContentIO.sha(Files.readAllBytes(file));
            assertEquals(sha, candidate.lookup("paths", sample.relativize(file).toString()));
            assertEquals(Files.size(file), ((Number) candidate.lookup("objects", sha)).longValue());
        }
        assertTrue(index.blocks.size() > 1);
        PublicBundleManifest.Block block = index.blocks.get(1);
        try (PublicObjectCache.Response resumed = transport.openBundle(block.sha256, 10)) {
            assertEquals(206, resumed.status());
            assertEquals("bytes 10-" + (block.bytes - 1) + "/" + block.bytes, resumed.contentRange());
        }
    }

    @Test public void releaseAlteredByOneByteIsRefused() throws Exception {
        byte[] release = new PublicHttpsTransport(BuildConfig.PUBLIC_HTTPS_BASE).fetchRelease("release.json");
        // One base64 character of the payload changed: still well-formed, no longer signed.
        release[20] = (byte) (release[20] == 'A' ? 'B' : 'A');
        try {
            PublicAuthenticatedRelease.verify(release, key(), BuildConfig.PUBLIC_CHANNEL, APPLICATION_ID, 0, null);
            fail("altered release accepted");
        } catch (java.io.IOException expected) {
            assertEquals("Invalid public release signature", expected.getMessage());
        }
    }
}
