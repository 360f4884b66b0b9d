/*
 * Immutable name and version pair, made only through create; it has no equals or hashCode of its
 * own, so two refs with equal fields stay separate set entries.
 */
package app.registry;

/**
 * A named component and its version, as ComponentInfo lists it.
 */
public final class ComponentRef {
  private final String name;
  private final String version;

  private ComponentRef(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public static ComponentRef create(String name, String version) {
    return new ComponentRef(name, version);
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }
}
