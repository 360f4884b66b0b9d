package app.registry;

import androidx.annotation.Nullable;

import z4.e_2;

public abstract class VersionProvider {
  @Nullable
  public static String getVersion() {
    // Gives null instead of failing when the referenced class is absent at runtime.
    try {
      return e_2.r.toString();
    } catch (NoClassDefFoundError ignored) {
      return null;
    }
  }
}
