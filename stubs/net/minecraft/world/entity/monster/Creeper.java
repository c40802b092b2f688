// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

/** A creeper: targets whoever hurt it, else the nearest player within 16 blocks; walks to its target and, after
 *  swelling 30 ticks within 3 blocks of it, explodes. */
public class Creeper extends Monster {

    private static final int FUSE = 30;
    private int swell;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt && m_6084_() && source.m_7639_() instanceof LivingEntity attacker) {
            m_6710_(attacker);
        }
        return hurt;
    }

    @Override
    protected void aiStep() {
        if (m_5448_() == null) {
            Player nearest = null;
            for (Player p : m_9236_().m_6907_()) {
                if (p.m_6084_() && !p.m_5833_() && m_20280_(p) <= 256 && (nearest == null || m_20280_(p) < m_20280_(nearest))) {
                    nearest = p;
                }
            }
            if (nearest != null) {
                m_6710_(nearest);
            }
        }
        super.aiStep();
        LivingEntity target = m_5448_();
        if (target == null) {
            swell = 0;
            return;
        }
        if (m_20280_(target) <= 9) {
            m_21573_().m_26573_();
            if (++swell >= FUSE) {
                // Ignores the mobGriefing rule and a charged creeper's doubled radius, which
                // Minecraft's creeper applies.
                new Explosion(m_9236_(), this, m_20185_(), m_20186_(), m_20189_(), 3).explode();
                m_146870_();
            }
        } else {
            // Swell resets at once here; Minecraft's creeper lets it fall one step per tick.
            swell = 0;
            if (m_21573_().m_26571_()) {
                m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.0);
            }
        }
    }
}
