/*
 * Stand-in for Paper's registrar event: hands over the registrar of the moment.
 */
package io.papermc.paper.plugin.lifecycle.event.registrar;

@FunctionalInterface
public interface ReloadableRegistrarEvent<R> {

    R registrar();
}
