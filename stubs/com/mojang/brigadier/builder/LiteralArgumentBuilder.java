// Stand-in for Brigadier: only what Village Recruits calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

// Builds a literal (fixed word) node.
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build() {
        // Redirect and fork are dropped, unlike Brigadier.
        return withArguments(new LiteralCommandNode<>(literal, getCommand(), getRequirement()));
    }
}
