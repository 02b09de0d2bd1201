package compat;

import android.content.pm.PackageManager;

public final class SdkFlags {
    private SdkFlags() {}

    /** Flags for getPackageInfo and getPackageArchiveInfo on API 33 and later. */
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
