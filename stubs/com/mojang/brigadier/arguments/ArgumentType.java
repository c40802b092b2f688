// Stand-in for Brigadier: only what Village Recruits calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

// Reads one argument value at the reader's cursor.
public interface ArgumentType<T> {
    /**
     * Brigadier's interface also declares suggestion and example methods; this stub has only
     * parse.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
