// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.fml;

// Logical side: the client thread or the server thread.
public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
