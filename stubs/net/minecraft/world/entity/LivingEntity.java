// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;

/** An entity with health, equipment and effects; damage and death post the Forge events. */
public abstract class LivingEntity extends Entity {

    private float health;
    /**
     * Fixed at 20 here; Minecraft takes it from the max health attribute.
     */
    private float maxHealth = 20;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private int invulnerableTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = maxHealth;
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(maxHealth, health));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    /** isAlive */
    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0;
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return health <= 0;
    }

    /** isBaby */
    public boolean m_6162_() {
        return false;
    }

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** addEffect */
    public boolean m_7292_(MobEffectInstance effect) {
        // Replaces any instance of the same effect and always returns true; Minecraft merges with
        // the existing one and may refuse it.
        effects.put(effect.getEffect(), effect);
        return true;
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    /** getLastHurtByMob */
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    /** getLastHurtByMobTimestamp */
    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    /** Deals damage: posts LivingAttackEvent (cancel = no damage), lowers health, dies at zero. */
    public boolean hurt(DamageSource source, float amount) {
        // Any remaining invulnerability blocks the whole hit here and lasts 10 ticks; Minecraft
        // sets 20 ticks and, in the first 10, still applies the part of a stronger hit above the
        // last one.
        if (m_213877_() || health <= 0 || invulnerableTime > 0) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount)) || blockedByShield(source, amount)) {
            return false;
        }
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
        }
        invulnerableTime = 10;
        // Armor, Resistance and absorption do not reduce the amount here, unlike Minecraft.
        health = Math.max(0, health - amount);
        if (health <= 0) {
            die(source);
        }
        return true;
    }

    /** isBlocking: a shield raised in the off hand (none by default; players and recruits raise theirs). */
    public boolean m_21254_() {
        return false;
    }

    /** Whether a shield is in the off hand. */
    protected boolean holdsShield() {
        return !m_21206_().m_41619_() && m_21206_().m_41720_() instanceof ShieldItem;
    }

    /** A raised shield takes a hit from an attacker in front instead: worn by 1 + the damage from 3 damage up,
     *  broken at its maximum damage. */
    private boolean blockedByShield(DamageSource source, float amount) {
        ItemStack shield = m_21206_();
        Entity from = source.m_7639_();
        double yaw = Math.toRadians(m_146908_());
        if (!m_21254_() || from == null
                || (from.m_20185_() - m_20185_()) * -Math.sin(yaw) + (from.m_20189_() - m_20189_()) * Math.cos(yaw) <= 0) {
            return false;
        }
        if (amount >= 3) {
            shield.m_41721_(shield.m_41773_() + 1 + (int) amount);
            if (shield.m_41773_() >= shield.m_41776_()) {
                shield.m_41774_(1);
            }
        }
        return true;
    }

    /** Hits another living entity in melee. */
    public boolean attack(LivingEntity target, float damage) {
        return target.hurt(DamageSource.attack(this), damage);
    }

    /** Death: LivingDeathEvent, then the drops through LivingDropsEvent, then removal. */
    protected void die(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            health = 1;
            return;
        }
        List<ItemEntity> drops = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (!stack.m_41619_()) {
                drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 0.5, m_20189_(), stack.m_41777_()));
            }
        }
        collectDrops(drops);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops))) {
            for (ItemEntity drop : drops) {
                m_9236_().m_7967_(drop);
            }
        }
        afterDeath();
    }

    /** What happens once dead: the entity is removed. */
    protected void afterDeath() {
        // Removal is immediate here; Minecraft removes a dead entity after a 20-tick death
        // animation.
        m_142687_(RemovalReason.KILLED);
    }

    /** Extra death drops of a subclass (its inventory). */
    protected void collectDrops(List<ItemEntity> drops) {
    }

    /** kill */
    @Override
    public void m_6074_() {
        invulnerableTime = 0;
        hurt(new DamageSource(null), Float.MAX_VALUE);
    }

    /** tick: LivingTickEvent, movement, effects, then the AI step. */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        if (m_213877_()) {
            return;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        effects.values().removeIf(e -> !e.tick());
        aiStep();
    }

    /** Per-tick behaviour of a subclass. */
    protected void aiStep() {
    }

    /** Fall damage past three blocks, after LivingFallEvent (cancelled = none). */
    @Override
    protected void landed() {
        float fall = f_19789_;
        super.landed();
        if (fall <= 0) {
            return;
        }
        LivingFallEvent event = new LivingFallEvent(this, fall, 1f);
        if (!MinecraftForge.EVENT_BUS.post(event) && event.getDistance() > 3) {
            // Not rounded up and not lowered by Jump Boost here, unlike Minecraft, which rounds
            // fall damage up.
            hurt(new DamageSource(null), (event.getDistance() - 3) * event.getDamageMultiplier());
        }
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        // Health is stored as hundredths in an int here; Minecraft stores it as a float.
        tag.m_128405_("Health", Math.round(health * 100));
        CompoundTag eq = new CompoundTag();
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) {
            if (!e.getValue().m_41619_()) {
                eq.m_128365_(e.getKey().name(), e.getValue().m_41739_(new CompoundTag()));
            }
        }
        tag.m_128365_("Equipment", eq);
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            health = tag.m_128451_("Health") / 100f;
        }
        CompoundTag eq = tag.m_128469_("Equipment");
        for (String key : eq.m_128431_()) {
            equipment.put(EquipmentSlot.valueOf(key), ItemStack.m_41712_(eq.m_128469_(key)));
        }
    }
}
