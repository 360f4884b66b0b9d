package app.registry;

import java.util.Iterator;
import java.util.Set;

import m4.c_2;
import m4.e_2;
import m4.r_2;

public class ComponentInfoProvider implements ComponentInfo {
  private final String componentSummary;
  private final CameraState settings;

  ComponentInfoProvider(Set<ComponentRef> components, CameraState settings) {
    // The summary is built once here, so later changes to the injected set do not show in
    // describe().
    this.componentSummary = formatComponents(components);
    this.settings = settings;
  }

  public static c_2 component() {
    return c_2.c(ComponentInfo.class).b(r_2.k(ComponentRef.class)).e(c -> create(c)).c();
  }

  private static ComponentInfo create(e_2 container) {
    return new ComponentInfoProvider(container.d(ComponentRef.class), CameraState.getInstance());
  }

  // Joins the components as "name/version" entries separated by spaces.
  private static String formatComponents(Set<ComponentRef> components) {
    StringBuilder result = new StringBuilder();
    Iterator<ComponentRef> iterator = components.iterator();
    while (iterator.hasNext()) {
      ComponentRef component = iterator.next();
      result.append(component.getName());
      result.append('/');
      result.append(component.getVersion());
      // No separator follows the last entry: {a/1, b/2} gives "a/1 b/2", and an empty set gives an
      // empty string.
      if (iterator.hasNext()) {
        result.append(' ');
      }
    }
    return result.toString();
  }

  @Override
  public String describe() {
    // Skips the joining space when the camera state has no extra components.
    if (settings.getComponents().isEmpty()) {
      return componentSummary;
    }
    return componentSummary + " " + formatComponents(settings.getComponents());
  }
}
