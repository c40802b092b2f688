// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** A named team with a display name, a colour and its entries. */
public class PlayerTeam extends Team {

    private final String name;
    private Component displayName;
    private ChatFormatting color = ChatFormatting.WHITE;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;
    final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(String name) {
        this.name = name;
        this.displayName = Component.m_237113_(name);
    }

    @Override
    public String m_5758_() {
        return name;
    }

    @Override
    public Collection<String> m_6809_() {
        return players;
    }

    /** getDisplayName */
    public Component m_83364_() {
        return displayName;
    }

    /** setDisplayName */
    public void m_83353_(Component name) {
        // Null is stored here; Minecraft rejects a null display name with
        // IllegalArgumentException.
        this.displayName = name;
    }

    @Override
    public CollisionRule m_7156_() {
        return collisionRule;
    }

    /** setCollisionRule */
    public void m_83344_(CollisionRule rule) {
        this.collisionRule = rule;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }
}
