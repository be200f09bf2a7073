/*
 * Host stand-in for Android itself, for the start command: it boots the app in Robolectric from
 * its manifest, launches PublicLauncherActivity as the home screen would, and then does the
 * system's part and no more: it creates each service that startService/startForegroundService
 * names and delivers onStartCommand, hands PublicPatchService's binder to bindService's
 * connection, builds each activity that startActivity names with that intent, and runs the main
 * looper. It prints each new line that the screen shows, writes PNGs of the launcher screen and of
 * the last screen under target/, and ends once the game has mounted and, finished, released.
 *
 * Run: mvn -q -B test-compile exec:exec@start [-Dstart.input=FOLDER]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.soltelix.metin2.progressive.PublicClientApplication;
import com.soltelix.metin2.progressive.PublicLauncherActivity;
import com.soltelix.metin2.progressive.PublicPatchService;
import com.soltelix.stub.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public final class AppHost {
    /** What a run reached: the screen lines in order, and whether the game mounted and released. */
    public static final class Outcome {
        public final List<String> screens = new ArrayList<>();
        public boolean mounted, released;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> created = new HashSet<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;

    /**
     * Runs the app until the game has mounted and released, or until the time limit; user sees
     * each new screen line with its activity, as a person would, and may act on it.
     */
    public static Outcome run(long limitMillis, File screenshots, BiConsumer<String, Activity> user) throws Exception {
        return new AppHost().drive(limitMillis, screenshots, user);
    }

    private Outcome drive(long limitMillis, File screenshots, BiConsumer<String, Activity> user) throws Exception {
        Outcome outcome = new Outcome();
        // bindService looks its binder up when it is called, so the service object exists first;
        // it is created and started only when the launcher starts it.
        ServiceController<PublicPatchService> patcher = Robolectric.buildService(PublicPatchService.class);
        services.put(PublicPatchService.class.getName(), patcher);
        Intent bind = new Intent(app, PublicPatchService.class);
        system.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PublicPatchService.class), patcher.get().onBind(bind));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, PublicLauncherActivity.class.getName());
        activities.add(Robolectric.buildActivity(PublicLauncherActivity.class, home).setup());
        PublicClientApplication client = (PublicClientApplication) app;
        long deadline = System.currentTimeMillis() + limitMillis;
        ActivityController<? extends Activity> game = null;
        boolean shotLauncher = false;
        while (System.currentTimeMillis() < deadline && !outcome.released) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
            deliverServices();
            ActivityController<? extends Activity> started = deliverActivity();
            if (started != null && started.get().getClass().getSimpleName().equals("GameActivity")) game = started;
            retireFinished();
            Activity front = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
            String line = describe(front);
            if (line != null && (outcome.screens.isEmpty() || !line.equals(outcome.screens.get(outcome.screens.size() - 1)))) {
                outcome.screens.add(line);
                System.out.println("[screen] " + line);
                if (!shotLauncher && front instanceof PublicLauncherActivity) shotLauncher = save(front, new File(screenshots, "launcher.png"));
                user.accept(line, front);
            }
            if (!outcome.mounted && client.publicFrontendMounted()) {
                outcome.mounted = true;
                System.out.println("[host] game mounted");
                save(game.get(), new File(screenshots, "final.png"));
                game.get().finish();
            }
            // The Application ends the process once the native side acknowledged the release.
            if (outcome.mounted && ShadowProcess.wasKilled(android.os.Process.myPid())) {
                outcome.released = true;
                System.out.println("[host] game finished and released");
            }
        }
        if (!outcome.mounted && !activities.isEmpty()) save(activities.get(activities.size() - 1).get(), new File(screenshots, "final.png"));
        if (!outcome.released) {
            System.out.println("[host] stopped at the time limit: " + (outcome.screens.isEmpty() ? "" : outcome.screens.get(outcome.screens.size() - 1)));
        }
        for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).pause().stop().destroy();
        activities.clear();
        for (String name : created) services.get(name).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    @SuppressWarnings("unchecked")
    private void deliverServices() throws Exception {
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
                services.put(name, service);
            }
            if (created.add(name)) service.create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> deliverActivity() throws Exception {
        Intent intent = system.getNextStartedActivity();
        if (intent == null) return null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        for (ActivityController<? extends Activity> running : activities) {
            // REORDER_TO_FRONT brings a running instance back instead of making a new one.
            if (type.isInstance(running.get()) && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                activities.remove(running);
                activities.add(running);
                return running.resume();
            }
        }
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        return controller.setup();
    }

    private void retireFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                activities.remove(i);
                controller.pause().stop().destroy();
                if (i == activities.size() && i > 0) activities.get(i - 1).resume();
            }
        }
    }

    /** The screen's text: LoadingScene's content description, or the activity's name. */
    private static String describe(Activity activity) {
        if (activity == null) return null;
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        CharSequence text = content == null ? null : content.getContentDescription();
        return text != null ? text.toString() : activity.getClass().getSimpleName();
    }

    private static boolean save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1280, height = root.getHeight() > 0 ? root.getHeight() : 720;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] wrote " + png);
        return true;
    }

    /** Runs the main looper, real and fake clocks alike, until the condition holds (at most 60 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("Condition not reached within 60 s");
    }

    /** The start command's run inside Robolectric: fails when the game was not reached. */
    @Test
    public void start() throws Exception {
        Outcome outcome = run(Long.getLong("start.limit", 180_000L), new File("target"), (line, activity) -> { });
        if (!outcome.mounted || !outcome.released) throw new AssertionError("The game was not reached");
    }

    public static void main(String[] args) throws Exception {
        File input = new File(System.getProperty("start.input", args.length > 0 ? args[0] : ContentServer.SAMPLE.getPath()));
        int status;
        try (ContentServer server = ContentServer.start(input)) {
            status = JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1;
        }
        System.exit(status);
    }
}
