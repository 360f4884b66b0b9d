/*
 * Declares a ComponentInfo whose describe string lists every ComponentRef contributed to the
 * container's set, followed by any components CameraState reports at call time. The container set
 * is formatted once at construction, while the CameraState list is formatted again on each
 * describe call.
 */
package app.registry;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class ComponentInfoProvider implements ComponentInfo {
  private final String componentSummary;
  private final CameraState settings;

  ComponentInfoProvider(Set<ComponentRef> components, CameraState settings) {
    // Formatted once here, so this part of describe never changes for this instance.
    this.componentSummary = formatComponents(components);
    this.settings = settings;
  }

  public static Component component() {
    return Component.builder(ComponentInfo.class).add(Dependency.setOf(ComponentRef.class)).factory(c -> create(c)).build();
  }

  private static ComponentInfo create(ComponentContainer container) {
    return new ComponentInfoProvider(container.setOf(ComponentRef.class), CameraState.getInstance());
  }

  // Joins the components as "name/version" entries separated by spaces.
  private static String formatComponents(Set<ComponentRef> components) {
    // Entries follow the set's iteration order, and an empty set gives an empty string. Entries
    // a/1 and b/2 become "a/1 b/2".
    StringBuilder result = new StringBuilder();
    Iterator<ComponentRef> iterator = components.iterator();
    while (iterator.hasNext()) {
      ComponentRef component = iterator.next();
      result.append(component.getName());
      result.append('/');
      result.append(component.getVersion());
      if (iterator.hasNext()) {
        result.append(' ');
      }
    }
    return result.toString();
  }

  @Override
  public String describe() {
    if (settings.getComponents().isEmpty()) {
      return componentSummary;
    }
    // With settings holding c/3 and a summary of "a/1 b/2", this returns "a/1 b/2 c/3".
    return componentSummary + " " + formatComponents(settings.getComponents());
  }
}
