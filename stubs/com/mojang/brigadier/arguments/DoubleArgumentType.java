// Stand-in for Brigadier: only what Village Recruits calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

// A double argument.
public class DoubleArgumentType implements ArgumentType<Double> {
    private DoubleArgumentType() {
    }

    /**
     * Unbounded only; Brigadier also offers doubleArg(min, max) with range checks.
     */
    public static DoubleArgumentType doubleArg() {
        return new DoubleArgumentType();
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        return reader.readDouble();
    }
}
