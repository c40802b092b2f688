// Stand-in for Mixin: only what Village Recruits calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Where in the target an injector goes, e.g. "HEAD". */
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    /**
     * Only value here; Mixin's At also has target, ordinal, shift.
     */
    String value();
}
