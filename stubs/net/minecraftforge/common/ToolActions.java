// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.common;

public class ToolActions {
    // Blocking with a shield.
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");

    private ToolActions() {
    }
}
