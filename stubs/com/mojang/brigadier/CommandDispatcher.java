// Stand-in for Brigadier: only what Village Recruits calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

// Holds the command tree and runs command lines (without the leading '/') against it.
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    // Adds a command; a second registration of the same literal merges into the first.
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // Finds a path through the tree that reads the whole line and ends on a command, then runs it.
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandSyntaxException[] best = new CommandSyntaxException[1];
        CommandNode<S> end = walk(root, reader, arguments, source, best);
        if (end == null) {
            throw best[0];
        }
        return end.getCommand().run(new CommandContext<>(source, arguments));
    }

    // Tries the usable children of parent at the cursor, literals first, backtracking on failure.
    // On success the final node is returned and its arguments are added to 'arguments'.
    private CommandNode<S> walk(CommandNode<S> parent, StringReader reader, Map<String, Object> arguments,
                                S source, CommandSyntaxException[] best) {
        String input = reader.getString();
        int start = reader.getCursor();
        List<CommandNode<S>> children = usableChildren(parent, source);
        boolean tokenMatched = false; // a child matched the token, or an argument reported why not
        for (CommandNode<S> child : children) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode)) {
                    tokenMatched = true;
                    record(best, e);
                }
                continue;
            }
            tokenMatched = true;
            if (reader.canRead() && reader.peek() != ' ') {
                record(best, new CommandSyntaxException(
                    "Expected whitespace to end one argument, but found trailing data", input, reader.getCursor()));
                continue;
            }
            CommandNode<S> end = null;
            if (!reader.canRead()) {
                if (child.getCommand() != null) {
                    end = child;
                } else {
                    record(best, new CommandSyntaxException("Incomplete command, expected "
                        + usage(child, source), input, reader.getCursor()));
                }
            } else {
                reader.skip();
                end = walk(child, reader, childArguments, source, best);
            }
            if (end != null) {
                arguments.putAll(childArguments);
                return end;
            }
        }
        if (!tokenMatched) {
            String token = input.substring(start).split(" ", 2)[0];
            String message = parent == root ? (token.isEmpty() ? "Empty command" : "Unknown command '" + token + "'")
                : children.isEmpty() ? (token.isEmpty() ? "Unexpected trailing space"
                    : "Incorrect argument for command: unexpected '" + token + "'")
                : (token.isEmpty() ? "Missing argument" : "Incorrect argument '" + token + "'")
                    + ", expected " + usage(parent, source);
            record(best, new CommandSyntaxException(message, input, start));
        }
        return null;
    }

    // Children the source may use: literals before arguments, otherwise in registration order.
    private List<CommandNode<S>> usableChildren(CommandNode<S> parent, S source) {
        List<CommandNode<S>> literals = new ArrayList<>();
        List<CommandNode<S>> others = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child.canUse(source)) {
                (child instanceof LiteralCommandNode ? literals : others).add(child);
            }
        }
        literals.addAll(others);
        return literals;
    }

    // "one of: a, <b>" naming what may follow node.
    private String usage(CommandNode<S> node, S source) {
        List<CommandNode<S>> children = usableChildren(node, source);
        String names = children.stream().map(CommandNode::getUsageText).collect(Collectors.joining(", "));
        return children.isEmpty() ? "more arguments" : children.size() == 1 ? names : "one of: " + names;
    }

    // Keeps the error that got furthest into the line (the first one on a tie).
    private static void record(CommandSyntaxException[] best, CommandSyntaxException error) {
        if (best[0] == null || error.getCursor() > best[0].getCursor()) {
            best[0] = error;
        }
    }
}
