// Template: Maven writes the settings below in at build time (pom.xml, "BuildConfig settings"),
// as Android's buildConfigField would.
package com.soltelix.metin2;

public final class BuildConfig {
    public static final int PATCHER_CONTENT_VERSION = 3;
    public static final boolean PATCHER_ENABLED = false;

    public static final boolean LOCAL_RESOURCES = false;
    public static final String LOCAL_RESOURCE_MANIFEST_SHA256 =
            "018fb2397a90aee16c5d3aa1c2c1ba12fdc860fa2f6e4a6b2e190beaf8c91b67";

    public static final int VERSION_CODE = 22;
    public static final String PATCHER_PUBLIC_KEY = "${patcher.public.key}";
    public static final String PATCHER_BASE = "${patcher.base}";
    public static final String PUBLIC_HTTPS_BASE = "${public.https.base}";
    public static final String PUBLIC_CHANNEL = "${public.channel}";
    public static final boolean UI_PREVIEW = false;
}
