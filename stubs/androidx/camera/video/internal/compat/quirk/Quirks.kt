// Stand-ins for CameraX device quirks (library internals, not served here): marker types found
// in DeviceQuirks.
package androidx.camera.video.internal.compat.quirk

class MediaCodecDefaultDataSpaceQuirk

class StopCodecAfterSurfaceRemovalCrashMediaServerQuirk
