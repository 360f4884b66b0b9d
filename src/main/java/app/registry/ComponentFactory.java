/*
 * Builds Firebase components that each add one ComponentRef to the shared set of ComponentRef
 * values. ofFileCopy fixes both values at build time. ofUriPath declares a Context dependency and
 * computes its second value from that Context when the container creates the component.
 */
package app.registry;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public abstract class ComponentFactory {
  public static Component ofFileCopy(String source, String destination) {
    return Component.intoSet(ComponentRef.create(source, destination), ComponentRef.class);
  }

  public static Component ofUriPath(String resource, PathResolver resolver) {
    return Component.intoSetBuilder(ComponentRef.class).add(Dependency.required(Context.class)).factory(c -> createPath(resource, resolver, c)).build();
  }

  private static ComponentRef createPath(String resource, PathResolver resolver, ComponentContainer container) {
    // The resolver runs only when the container instantiates the component, and it receives the
    // container's Context.
    return ComponentRef.create(resource, resolver.resolve(container.get(Context.class)));
  }

  public interface PathResolver {
    String resolve(Object context);
  }
}
