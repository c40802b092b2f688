// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks a one-parameter method as a handler of that parameter's event type.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    // Also called for events an earlier handler has cancelled.
    boolean receiveCanceled() default false;
}
