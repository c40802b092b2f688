// Stand-in for Brigadier: only what Village Recruits calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

// A string argument: one word, or a word or quoted phrase.
public class StringArgumentType implements ArgumentType<String> {
    /**
     * Brigadier also has GREEDY_PHRASE and greedyString(); this stub has neither.
     */
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean quoted = reader.canRead() && StringReader.isQuotedStringStart(reader.peek());
        String value = type == StringType.SINGLE_WORD ? reader.readUnquotedString() : reader.readString();
        // Brigadier's own parse returns an empty word here; this stub throws instead.
        if (value.isEmpty() && !quoted) {
            throw new CommandSyntaxException("Expected string", reader.getString(), start);
        }
        return value;
    }
}
