// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Runs a mob's goals each tick by priority (lower number first); a running goal locks its flags until it stops. */
public class GoalSelector {

    private final Set<WrappedGoal> goals = new LinkedHashSet<>();
    /** The running goal holding each flag; one taken out of the set while running keeps holding it. */
    private final Map<Goal.Flag, WrappedGoal> locked = new EnumMap<>(Goal.Flag.class);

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
        // Sorted by priority here, while the game's selector walks goals in the order they were
        // added, so the start order within one tick can differ.
        order.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : order) {
            if (w.isRunning() && !w.m_26015_().m_8045_()) {
                w.stop();
            }
        }
        locked.values().removeIf(w -> !w.isRunning());
        for (WrappedGoal w : order) {
            if (w.isRunning() || !goals.contains(w) || !w.m_26015_().m_8036_()) {
                continue;
            }
            boolean blocked = false;
            for (Goal.Flag f : w.m_26015_().m_7684_()) {
                WrappedGoal other = locked.get(f);
                if (other != null && (other.getPriority() <= w.getPriority() || !other.m_26015_().m_6767_())) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) {
                continue;
            }
            for (Goal.Flag f : w.m_26015_().m_7684_()) {
                WrappedGoal other = locked.put(f, w);
                if (other != null && other.isRunning()) {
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
}
