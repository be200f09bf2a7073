/*
 * Exercises PublicPatchService's local binder the way another caller would: screen gates, group
 * download requests, and the retention planner over the objects the launcher prepared. One
 * ContentServer over the sample tree serves the whole class. The service and binder are created in
 * the first @Before only and then reused by every test, so all tests share its object cache and
 * prepared state. Each test first waits until the binder reports the frontend prepared and the
 * resource session ready. Two helpers fold a success-or-failure listener into a single consumer,
 * so a test can await whichever outcome arrives.
 */
package com.soltelix.metin2.progressive;

import static host.AppHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.soltelix.stub.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The binder's calls for other callers and the retention planner, after the launcher prepared the sample content. */
@RunWith(RobolectricTestRunner.class)
public class PublicBinderTest {
    /**
     * Static so that one server spans all tests; it is started before any of them and closed after
     * all of them.
     */
    private static ContentServer server;
    /** One launcher preparation for the class: a process selects its prepared roots once. */
    private static PublicPatchService service;
    /**
     * Taken from onBind and cast, so the service must return its LocalBinder for binds within the
     * same process.
     */
    private static PublicPatchService.LocalBinder binder;

    @BeforeClass public static void startServer() throws Exception { server = ContentServer.start(ContentServer.SAMPLE); }
    @AfterClass public static void stopServer() { server.close(); }

    @Before public void prepare() throws Exception {
        // Only the first test builds the service and later tests reuse it, so the order of tests
        // does not matter as long as each one waits below.
        if (service == null) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicPatchService.class);
            service = Robolectric.buildService(PublicPatchService.class, intent).create().startCommand(0, 1).get();
            binder = (PublicPatchService.LocalBinder) service.onBind(intent);
        }
        // Runs before every test, because a newly built service may still be preparing when the
        // first test begins.
        await(() -> binder.frontendPrepared() && binder.resourceSessionReady());
    }

    @Test public void screenGateDeliversTheImagesInItsViewAndFailsForOneTheCatalogueLacks() throws Exception {
        AtomicReference<PublicScreenGate> gate = new AtomicReference<>();
        // The preparer rejects a screen if any of its images is not a file in its view directory.
        // Otherwise it reports the whole image set as prepared for that generation.
        binder.createScreenGate((generation, view, images, result) -> {
            for (String image : images) if (!new File(view, image).isFile()) throw new IOException("Not in view: " + image);
            result.prepared(generation, new HashSet<>(images));
        }, Runnable::run, RuntimeEnvironment.getApplication().getMainExecutor(), new PublicPatchService.GateFactoryListener() {
            public void onAvailable(PublicScreenGate value) { gate.set(value); }
            public void onFailure(Throwable error) { throw new AssertionError(error); }
        });
        await(() -> gate.get() != null);
        AtomicReference<Object> prepared = new AtomicReference<>(), lacking = new AtomicReference<>();
        gate.get().prepare("file:pack/icon.epk", "icon", Collections.singleton("pack/icon.epk"), screenListener(prepared::set));
        // pack/absent.epk is not in the sample, so this prepare must fail while the icon one
        // succeeds.
        gate.get().prepare("file:pack/absent.epk", "absent", Collections.singleton("pack/absent.epk"), screenListener(lacking::set));
        await(() -> prepared.get() != null && lacking.get() != null);
        // The prepared screen's view directory must hold a byte-for-byte copy of the sample's icon
        // pack.
        File view = ((PublicScreenGate.PreparedScreen) prepared.get()).viewDirectory;
        assertArrayEquals(Files.readAllBytes(new File(ContentServer.SAMPLE, "pack/icon.epk").toPath()),
                Files.readAllBytes(new File(view, "pack/icon.epk").toPath()));
        assertEquals("Screen dependencies unresolved", ((Throwable) lacking.get()).getMessage());
        // After the release, the main looper is idled so any release work posted there runs before
        // the gate is used again; from then on prepare throws IOException.
        binder.releaseScreenGate(gate.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertThrows(IOException.class, () -> gate.get().prepare("file:pack/icon.epk", "later",
                Collections.singleton("pack/icon.epk"), screenListener(prepared::set)));
    }

    @Test public void requestedGroupReportsItsResultAndACancelledOneNothing() throws Exception {
        List<Object> cancelled = new ArrayList<>();
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The first request is cancelled by its id before the second request for the same group is
        // made, so only the kept one may report.
        binder.request("file:pack/Index", PublicDownloadQueue.Priority.BACKGROUND, "cancelled", groupListener(cancelled::add));
        binder.cancel("cancelled");
        binder.request("file:pack/Index", PublicDownloadQueue.Priority.BACKGROUND, "kept", groupListener(outcome::set));
        await(() -> outcome.get() != null);
        // Advancing the main looper by two seconds gives any late callback for the cancelled
        // request time to land in its list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        byte[] index = Files.readAllBytes(new File(ContentServer.SAMPLE, "pack/Index").toPath());
        // The group result must hold exactly one verified object: the hash of pack/Index mapped to
        // its byte length.
        assertEquals(Collections.singletonMap(PublicContentIO.sha(index), (long) index.length),
                ((PublicDownloadCoordinator.Result) outcome.get()).verifiedObjectsMap);
        assertEquals(Collections.emptyList(), cancelled);
    }

    @Test public void retentionPlannerKeepsEveryCatalogueObjectAndOffersOnlyTheStrayOne() throws Exception {
        PublicPatchService.Configuration configuration = ((PublicClientApplication) service.getApplication()).publicPatchConfiguration();
        // The canonical root is the directory the service prepared, and objects/ under it is the
        // cache that the planner scans.
        File root = new File(service.getFilesDir(), "public-progressive-v1").getCanonicalFile(), objects = new File(root, "objects");
        // recoverLocal reads the catalogue that the launcher's preparation already stored on disk.
        PublicCatalogueReader reader = new PublicBootstrap(root, configuration.publicKey, configuration.channel,
                configuration.applicationId, configuration.httpsBase, 8 << 20).recoverLocal().metadataCandidate;
        // Bytes that no catalogue names, stored under their own hash like a cached object and then
        // made read-only.
        byte[] stray = "an object no catalogue names".getBytes("UTF-8");
        File strayObject = new File(objects, PublicContentIO.sha(stray));
        Files.write(strayObject.toPath(), stray);
        strayObject.setReadOnly();
        // Every role gets a list, even an empty one; only ACTIVE pins the catalogue just read.
        Map<PublicRetentionPlanner.Role, List<PublicRetentionPlanner.Pin>> roles = new EnumMap<>(PublicRetentionPlanner.Role.class);
        for (PublicRetentionPlanner.Role role : PublicRetentionPlanner.Role.values()) roles.put(role, new ArrayList<>());
        roles.get(PublicRetentionPlanner.Role.ACTIVE).add(PublicRetentionPlanner.Pin.catalogue(PublicRetentionPlanner.Role.ACTIVE, reader));
        PublicRetentionPlanner.Plan plan = new PublicRetentionPlanner(objects, configuration.channel, configuration.applicationId)
                .plan(() -> new PublicRetentionPlanner.Snapshot("launcher", 1, reader, roles));
        // If the dry run does not validate, the failure message shows blockedReasons.
        assertTrue(plan.blockedReasons.toString(), plan.validatedDryRun());
        Set<String> sample = new HashSet<>();
        // The catalogue names the hash of each sample file, so every one of them must be retained.
        for (Path file : Files.walk(ContentServer.SAMPLE.toPath()).filter(Files::isRegularFile).collect(Collectors.toList()))
            sample.add(PublicContentIO.sha(Files.readAllBytes(file)));
        assertEquals(sample, plan.retainedSha256);
        // The stray object must be the only deletion candidate, identified by its file name, which
        // is its hash.
        assertEquals(Collections.singletonList(strayObject.getName()),
                plan.candidates.stream().map(candidate -> candidate.sha256).collect(Collectors.toList()));
    }

    /**
     * Sends both outcomes into one consumer so the caller can await either one; the type of the
     * stored value shows which outcome occurred.
     */
    private static PublicScreenGate.Listener screenListener(Consumer<Object> outcome) {
        return new PublicScreenGate.Listener() {
            public void onPrepared(PublicScreenGate.PreparedScreen screen) { outcome.accept(screen); }
            public void onFailure(Throwable failure) { outcome.accept(failure); }
        };
    }

    /**
     * Works like screenListener but for group requests; onFailure keeps only the error and drops
     * the request id and group.
     */
    private static PublicDownloadCoordinator.Listener groupListener(Consumer<Object> outcome) {
        return new PublicDownloadCoordinator.Listener() {
            public void onResult(PublicDownloadCoordinator.Result result) { outcome.accept(result); }
            public void onFailure(String requestId, String group, Throwable error) { outcome.accept(error); }
        };
    }
}
