/*
 * Returns the Kotlin standard library's version string, or null when that library is absent at
 * runtime.
 */
package app.registry;

import androidx.annotation.Nullable;

import kotlin.KotlinVersion;

public abstract class VersionProvider {
  @Nullable
  public static String getVersion() {
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError ignored) {
      return null;
    }
  }
}
