// Stand-in for Mixin: only what Village Recruits calls.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a mixin class and names the classes it is applied to (kept at run time for the stand-in's injector). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mixin {
    /**
     * Required here, unlike Mixin, where value defaults to empty and targets may be named by
     * string instead.
     */
    Class<?>[] value();
}
