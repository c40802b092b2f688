// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Runs a mob's goals each tick by priority (lower number first); goals sharing a flag exclude each other. */
public class GoalSelector {

    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    /** removeGoal */
    public void m_25363_(Goal goal) {
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.m_26015_() == goal) {
                if (w.isRunning()) {
                    w.stop();
                }
                goals.remove(w);
            }
        }
    }

    /** getAvailableGoals: the live set (removing from it removes goals). */
    public Set<WrappedGoal> m_148105_() {
        return goals;
    }

    /** Stops goals that cannot go on, starts usable ones whose flags are free or held by a lesser goal, ticks the running ones. */
    public void tick() {
        List<WrappedGoal> order = new ArrayList<>(goals);
        order.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : order) {
            if (w.isRunning() && !w.m_26015_().m_8045_()) {
                w.stop();
            }
        }
        for (WrappedGoal w : order) {
            if (w.isRunning() || !goals.contains(w) || !w.m_26015_().m_8036_()) {
                continue;
            }
            boolean blocked = false;
            for (WrappedGoal other : order) {
                if (other != w && other.isRunning() && shares(w, other)
                        && (other.getPriority() <= w.getPriority() || !other.m_26015_().m_6767_())) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) {
                continue;
            }
            for (WrappedGoal other : order) {
                if (other != w && other.isRunning() && shares(w, other)) {
                    other.stop();
                }
            }
            w.start();
        }
        for (WrappedGoal w : order) {
            if (w.isRunning() && goals.contains(w)) {
                w.m_26015_().m_8037_();
            }
        }
    }

    private static boolean shares(WrappedGoal a, WrappedGoal b) {
        for (Goal.Flag f : a.m_26015_().m_7684_()) {
            if (b.m_26015_().m_7684_().contains(f)) {
                return true;
            }
        }
        return false;
    }
}
