package com.soltelix.metin2.progressive;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;

import com.soltelix.metin2.BuildConfig;
import com.soltelix.metin2.PublicFrontendLaunchProvider;

import java.io.File;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The client's Application: the public download configuration, the frontend's file domain, and
 * the one game owner that takes the prepared frontend and hands it to the game screen.
 */
public final class PublicClientApplication extends Application implements
        PublicPatchService.ConfigurationProvider, PublicPatchService.FrontendProvider,
        PublicFrontendLaunchProvider {
    private final Handler main = new Handler(Looper.getMainLooper());
    /** One Domain per preparation root and catalogue root, built on the bootstrap worker. */
    private final Map<String, PublicFrontendSession.Domain> domains = new HashMap<>();
    private PublicFrontendGameOwner owner;
    private PublicPatchService.Configuration configuration;
    /** The game's optional-group requests; main thread only. */
    private PublicOptionalGroups optional;

    @Override public void onCreate() {
        super.onCreate();
        // Not in a field initializer: the owner needs the application context.
        owner = new PublicFrontendGameOwner(this, PublicNativeMount.bridge());
    }

    @Override public synchronized PublicPatchService.Configuration publicPatchConfiguration() throws Exception {
        if (configuration == null) {
            configuration = new PublicPatchService.Configuration(
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                            Base64.decode(BuildConfig.PATCHER_PUBLIC_KEY, Base64.DEFAULT))),
                    BuildConfig.PUBLIC_CHANNEL, getPackageName(), BuildConfig.PUBLIC_HTTPS_BASE,
                    Collections.singletonList("frontend"), Collections.<String>emptyList(), true, 4);
        }
        return configuration;
    }

    @Override public synchronized PublicFrontendSession.Domain publicFrontendDomain(
            File root, PublicCatalogueReader reader) throws Exception {
        String key = root.getCanonicalPath() + File.pathSeparator + reader.rootSha256;
        PublicFrontendSession.Domain domain = domains.get(key);
        if (domain == null) {
            File objects = new File(root, "objects"), views = new File(root, "views"),
                    runtimes = new File(root, "runtimes");
            for (File directory : new File[] {objects, views, runtimes}) {
                try {
                    Os.mkdir(directory.getPath(), OsConstants.S_IRWXU);
                } catch (ErrnoException exists) {
                    if (exists.errno != OsConstants.EEXIST) throw exists;
                }
            }
            domain = new PublicFrontendSession.Domain(objects, views, runtimes);
            domains.put(key, domain);
        }
        return domain;
    }

    @Override public boolean publicFrontendPrepared() {
        return owner.hasPreparedLaunch();
    }

    @Override public boolean publicFrontendMounted() {
        return owner.nativeMounted();
    }

    @Override public boolean publicFrontendOwned() {
        // Stays true once a frontend was offered, so a restarted service does not prepare again.
        return owner.hasBootstrapSelection();
    }

    @Override public void offerPreparedFrontend(PublicCatalogueReader reader, PublicFrontendSession frontend,
                                                PublicFrontendRuntime.Receipt receipt) throws Exception {
        owner.offerPrepared(reader, frontend, receipt);
    }

    @Override public boolean publicFrontendLaunchAllowed() {
        return owner.hasPreparedLaunch();
    }

    @Override public void beforePublicFrontendCreate(Activity activity) {
        try {
            owner.beforeActivity(activity);
        } catch (Exception failure) {
            throw new IllegalStateException("Public frontend ticket refused", failure);
        }
    }

    @Override public void afterPublicFrontendLibrariesLoaded(Activity activity) {
        try {
            owner.librariesLoaded(activity);
            optional = new PublicOptionalGroups(activity, owner.trustedRequest(activity));
        } catch (Exception failure) {
            throw new IllegalStateException("Public frontend mount refused", failure);
        }
    }

    @Override public void afterPublicFrontendActivityDestroyed(Activity activity) {
        if (optional != null) {
            optional.close();
            optional = null;
        }
        // The process keeps its selected roots for life, so once the session is released the
        // process ends and the next start prepares afresh.
        owner.afterActivityDestroyed(activity,
                () -> android.os.Process.killProcess(android.os.Process.myPid()));
    }

    /** The game's request for an optional group, answered through PublicNativeMount.nativeGroupFiles. */
    public void requestPublicGroup(String group, long id, String nonce, String root, String generation) {
        main.post(() -> {
            if (optional != null) optional.request(group, id, nonce, root, generation);
        });
    }
}
