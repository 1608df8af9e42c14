/*
 * An empty final class with a private constructor: it declares no members and can never be
 * instantiated.
 */
package android.app.wallpaper;

/**
 * Test-only stand-in. Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in
 * a method signature; the SDK 35 android-all jar the tests run on lacks it, so without it
 * WallpaperManager cannot even load under test. Nothing uses it.
 */
public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
