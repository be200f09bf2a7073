/*
 * Declares a gate and lifecycle hooks for launching the public frontend. An object opts in by
 * implementing the interface, and requireAllowed then throws unless it permits the launch; objects
 * that don't implement it pass unchecked.
 */
package com.soltelix.metin2;

import android.app.Activity;

// Lets an implementation decide whether the public frontend may be launched, with hooks around
// the frontend activity's lifecycle.
public interface PublicFrontendLaunchProvider {
    // Fails closed unless an implementation provides a launch ticket.
    default void beforePublicFrontendCreate(Activity activity) {
        throw new IllegalStateException("No protected public frontend ticket");
    }

    static void requireAllowed(Object target) {
        // Non-providers return immediately. A provider must answer true, and any runtime failure
        // while asking is turned into a denial.
        if (!(target instanceof PublicFrontendLaunchProvider)) return;
        boolean allowed;
        try {
            allowed = ((PublicFrontendLaunchProvider) target).publicFrontendLaunchAllowed();
        } catch (RuntimeException error) {
            throw new IllegalStateException("Public frontend launch denied: provider unavailable", error);
        }
        if (!allowed)
            throw new IllegalStateException("Public frontend mount is not available; remain in the preparation launcher");
    }

    boolean publicFrontendLaunchAllowed();

    default void afterPublicFrontendLibrariesLoaded(Activity activity) {
    }

    default void afterPublicFrontendActivityDestroyed(Activity activity) {
    }
}
