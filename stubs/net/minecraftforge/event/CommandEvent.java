// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.event;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

// Posted before a command line runs; cancelling it stops the command.
@Cancelable
public class CommandEvent extends Event {
    private final CommandSourceStack source;
    private final String command;

    public CommandEvent(CommandSourceStack source, String command) {
        this.source = source;
        this.command = command;
    }

    public CommandSourceStack getSource() {
        return source;
    }

    // The command line, without the leading '/'.
    public String getCommand() {
        return command;
    }
}
