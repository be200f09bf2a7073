/*
 * Supplies the frontend's native bridge. synchronizeEnvironment clears one verification variable
 * and sets each given value through SDLActivity.nativeSetenv by reflection. It then has native
 * code configure itself and requires a receipt that reports success, no bound mount and no UI
 * preview, and that echoes the auth version, roots, digests, generation, nonce and policy.
 * snapshot passes a nonce, root and generation to native code and copies the receipt into a
 * NativeSnapshot.
 */
package com.soltelix.metin2.progressive;

import android.app.Activity;
import android.system.Os;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public final class PublicNativeMount {
    private PublicNativeMount() {
    }

    public static PublicFrontendGameOwner.NativeBridge bridge() {
        return new PublicFrontendGameOwner.NativeBridge() {
            @Override
            public void synchronizeEnvironment(Activity activity, Map<String, String> values) throws Exception {
                // The class is found by name at run time, and invoke with a null target calls the
                // static method.
                Class<?> sdl = Class.forName("org.libsdl.app.SDLActivity");
                Method set = sdl.getMethod("nativeSetenv", String.class, String.class);
                Os.unsetenv("SOLTELIX_PUBLIC_FRONTEND_VERIFY");
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    set.invoke(null, entry.getKey(), entry.getValue());
                }
                JSONObject receipt = new JSONObject(PublicNativeMount.nativeConfigureEnvironment());
                // Every field here is read with a get method, so a receipt missing any of them
                // throws JSONException; auth is compared as a decimal string.
                if (!"ENVIRONMENT_CONFIGURED".equals(receipt.getString("status"))
                        || receipt.getBoolean("native_mount_bound") || receipt.getBoolean("ui_preview")
                        || !Long.toString(receipt.getLong("auth")).equals(values.get("SOLTELIX_AUTH_VERSION"))) {
                    throw new IllegalStateException("Native environment configuration failed: " + receipt);
                }
                // Each expected value comes from the map just pushed, so native code must report
                // back exactly what it was given.
                same(receipt, "asset_root", values.get("SOLTELIX_ASSET_ROOT"));
                same(receipt, "runtime_root", values.get("SOLTELIX_RUNTIME_ROOT"));
                same(receipt, "base_sha256", values.get("SOLTELIX_BASE_RESOURCES_SHA256"));
                same(receipt, "root_sha256", values.get("SOLTELIX_PUBLIC_ROOT_SHA256"));
                same(receipt, "generation", values.get("SOLTELIX_PUBLIC_GENERATION"));
                same(receipt, "nonce", values.get("SOLTELIX_PUBLIC_NONCE"));
                same(receipt, "runtime_receipt_sha256", values.get("SOLTELIX_PUBLIC_RUNTIME_RECEIPT"));
                same(receipt, "policy", "verified_view_v1");
            }

            @Override
            public PublicFrontendGameOwner.NativeSnapshot snapshot(
                    String nonce, String root, String generation) throws Exception {
                // Only status is required; other missing fields become an empty string, zero or
                // false, so absent flags read as not verified.
                JSONObject receipt = new JSONObject(
                        PublicNativeMount.nativeSnapshot(nonce, root, generation));
                String status = receipt.getString("status");
                return new PublicFrontendGameOwner.NativeSnapshot(status,
                        receipt.optString("nonce", ""), receipt.optString("root_sha256", ""),
                        receipt.optString("generation", ""),
                        receipt.optString("runtime_receipt_sha256", ""),
                        receipt.optString("asset_root", ""),
                        receipt.optString("runtime_root", ""),
                        receipt.optString("legacy_base_resources_sha256", ""),
                        receipt.optLong("auth", 0), receipt.optString("policy", ""),
                        receipt.optBoolean("ui_preview", false),
                        receipt.optBoolean("mount_verified", false),
                        receipt.optBoolean("native_mount_bound", false),
                        receipt.optBoolean("native_shutdown_complete", false));
            }
        };
    }

    private static void same(
            JSONObject receipt, String key, String expected) throws Exception {
        // A null expected value fails even when the receipt has the key.
        if (expected == null || !expected.equals(receipt.getString(key))) {
            throw new IllegalStateException("Native environment identity mismatch: " + key);
        }
    }

    public static native String nativeConfigureEnvironment();
    public static native String nativeSnapshot(String nonce, String root, String generation);
    public static native boolean nativeRequireResource(String key, String path, String sha256, String size);
    public static native boolean nativeGroupFiles(String key, long group, String alias, String first, String second, boolean generateAliases);
    public static native String nativeResourceState(String key, String path, String sha256, String size);
}
