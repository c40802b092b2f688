// Stand-in for Brigadier: only what Village Recruits calls.
package com.mojang.brigadier.exceptions;

// A bad command line: a readable message, plus the input and the position where it went wrong.
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    // "message at position N: ...text<--[HERE]".
    @Override
    public String getMessage() {
        int at = Math.min(cursor, input.length());
        String before = at > 10 ? "..." + input.substring(at - 10, at) : input.substring(0, at);
        return super.getMessage() + " at position " + at + ": " + before + "<--[HERE]";
    }

    public int getCursor() {
        return cursor;
    }
}
