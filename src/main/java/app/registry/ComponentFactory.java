package app.registry;

import android.content.Context;

import m4.c_2;
import m4.e_2;
import m4.r_2;

public abstract class ComponentFactory {
  public static c_2 ofFileCopy(String source, String destination) {
    // The reference is built at once from both strings, with no dependency needed.
    return c_2.l(ComponentRef.create(source, destination), ComponentRef.class);
  }

  public static c_2 ofUriPath(String resource, PathResolver resolver) {
    // The path is computed only when the component is created, from the supplied Context.
    return c_2.m(ComponentRef.class).b(r_2.h(Context.class)).e(c -> createPath(resource, resolver, c)).c();
  }

  private static ComponentRef createPath(String resource, PathResolver resolver, e_2 container) {
    return ComponentRef.create(resource, resolver.resolve(container.a(Context.class)));
  }

  public interface PathResolver {
    String resolve(Object context);
  }
}
