// Stand-in for Mixin: only what Village Recruits calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A handler called inside the named target methods at the given points; cancellable lets it end the target. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Inject {
    String[] method();

    /**
     * Mixin's Inject also declares locals, require and slice; this stub omits them.
     */
    At[] at();

    boolean cancellable() default false;

    /** false for a target that has no obfuscated name (a method Forge adds). */
    boolean remap() default true;
}
