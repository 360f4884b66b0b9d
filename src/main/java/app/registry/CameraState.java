/*
 * An eagerly created singleton owns one mutable HashSet; callers add and remove through the set
 * that getComponents returns, so every holder sees the change.
 */
package app.registry;

import java.util.HashSet;
import java.util.Set;

/**
 * The one process-wide set of components added outside the component runtime; describe() lists
 * them after the injected ones.
 */
public class CameraState {
  private static final CameraState INSTANCE = new CameraState();
  private final Set<ComponentRef> components = new HashSet<>();

  private CameraState() {
  }

  public static CameraState getInstance() {
    return INSTANCE;
  }

  public Set<ComponentRef> getComponents() {
    return components;
  }
}
