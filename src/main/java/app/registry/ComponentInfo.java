/*
 * Gives a single text description of the resolved components.
 */
package app.registry;

public interface ComponentInfo {
  String describe();
}
