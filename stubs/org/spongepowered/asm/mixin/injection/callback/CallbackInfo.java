// Stand-in for Mixin: only what Village Recruits calls.
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to an injector's handler: a cancellable injector may end the target method early. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        if (!cancellable) {
            throw new IllegalStateException(name + " is not cancellable");
        }
        cancelled = true;
    }
}
