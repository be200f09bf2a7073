/*
 * Runs PatchService from start to finish against a ContentServer that publishes a two-file input
 * tree, then checks what the pass left under the app's files directory. Each test calls serve()
 * first, which builds the input and starts the server. It then calls pass(), which starts the
 * service with the same extras every time and polls its shared static state until the state
 * settles. One test expects a release directory holding the exact input bytes. The other two
 * change what the server publishes and expect an error state with no active release recorded.
 */
package com.soltelix.metin2;

import static host.AppHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.soltelix.stub.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Random;

/** PatchService started as PatchActivity starts it, against the stand-in server publishing a small input. */
@RunWith(RobolectricTestRunner.class)
public class PatchServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The pack is filled from a fixed seed in serve(), so its bytes and hash are the same on every
     * run; the script is a short UTF-8 text.
     */
    private final byte[] pack = new byte[200_000], script = "print('hola')\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Set by serve() and not before, so pass() and the assertions depend on serve() having run
     * first.
     */
    private File input;

    private ContentServer serve() throws Exception {
        input = folder.newFolder("input");
        new Random(22).nextBytes(pack);
        new File(input, "pack").mkdirs();
        Files.write(new File(input, "pack/root.epk").toPath(), pack);
        Files.write(new File(input, "system.py").toPath(), script);
        return ContentServer.start(input);
    }

    /**
     * Starts the service once and waits for one of three end conditions: ready, error, or an APK
     * reported. The state is read again after the wait, so the returned snapshot holds the settled
     * fields.
     */
    private PatchService.State pass() throws Exception {
        Robolectric.buildService(PatchService.class, new Intent(context, PatchService.class)
                .putExtra("retry", false).putExtra("fresh", true)).create().startCommand(0, 1);
        await(() -> {
            PatchService.State state = PatchService.state();
            return state.ready || state.error || state.apk != null;
        });
        return PatchService.state();
    }

    @Test
    public void aPassActivatesAReleaseDirectoryHoldingTheInput() throws Exception {
        try (ContentServer server = serve()) {
            PatchService.State state = pass();
            // state.detail is passed as the assertion message, so a failed pass shows why it
            // failed.
            assertEquals(state.detail, "Juego preparado", state.phase);
            // patcher/active holds the release directory's path as UTF-8 text, not the content
            // itself.
            File active = new File(new String(Files.readAllBytes(new File(context.getFilesDir(), "patcher/active").toPath()), StandardCharsets.UTF_8));
            // Both sides are made canonical so the parent check holds even when the stored path
            // and the files directory are written in different forms.
            assertEquals(new File(context.getFilesDir(), "patcher/releases").getCanonicalFile(), active.getParentFile().getCanonicalFile());
            assertArrayEquals(pack, Files.readAllBytes(new File(active, "pack/root.epk").toPath()));
            assertArrayEquals(script, Files.readAllBytes(new File(active, "system.py").toPath()));
        }
    }

    @Test
    public void aReleaseSignedByAnotherKeyEndsInErrorAndActivatesNothing() throws Exception {
        try (ContentServer server = serve()) {
            // A well-formed payload signed with a key generated right here, so it cannot match the
            // key the service verifies with.
            byte[] payload = "{\"schema\":1,\"sequence\":99,\"authVersion\":1,\"contentVersion\":3}".getBytes(StandardCharsets.UTF_8);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
            signature.update(payload);
            // Replaces what the server returns for release-v2.json with an envelope holding the
            // base64 payload and the base64 signature.
            server.override("release-v2.json", ("{\"payload\":\"" + Base64.getEncoder().encodeToString(payload)
                    + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signature.sign()) + "\"}").getBytes(StandardCharsets.UTF_8));
            PatchService.State state = pass();
            assertTrue(state.error);
            assertEquals("Firma de actualización inválida", state.detail);
            assertFalse(new File(context.getFilesDir(), "patcher/active").exists());
        }
    }

    @Test
    public void anObjectTheServerLacksFailsWithoutRetries() throws Exception {
        try (ContentServer server = serve()) {
            // The server names the pack object by its hash under objects/, so this is the path the
            // pass has to fetch.
            String missing = "objects/" + SignedMetadata.hash(pack);
            // Overriding with null makes the server lack this path.
            server.override(missing, null);
            PatchService.State state = pass();
            assertTrue(state.error);
            // pass() sent retry as false, and the error detail must name the missing path exactly.
            assertEquals("Recurso no disponible: " + missing, state.detail);
            assertFalse(new File(context.getFilesDir(), "patcher/active").exists());
        }
    }
}
