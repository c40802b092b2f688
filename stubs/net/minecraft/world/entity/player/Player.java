// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: profile, inventory and the menu it has open. */
public abstract class Player extends LivingEntity {

    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    /** containerMenu */
    public AbstractContainerMenu f_36096_ = new AbstractContainerMenu();

    protected Player(EntityType<? extends Player> type, Level level, GameProfile profile) {
        super(type, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** isBlocking: a player at the console stands with a shield in the off hand raised. */
    @Override
    public boolean m_21254_() {
        // The game also requires the shield to be raised through use for a few ticks.
        return holdsShield();
    }

    /** getScoreboardName: the player's name. */
    @Override
    public String m_6302_() {
        return profile.getName();
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    /** isCreative */
    public boolean m_7500_() {
        // Always false here; the game checks the game mode.
        return false;
    }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) {
        m_213846_(message);
    }

    /** drop: throws a stack two blocks ahead; returns the item entity. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) {
            return null;
        }
        double yaw = Math.toRadians(m_146908_());
        // includeThrower is ignored here.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_() - Math.sin(yaw) * 2, m_20186_() + 1, m_20189_() + Math.cos(yaw) * 2, stack);
        item.setPickUpDelay(40);
        m_9236_().m_7967_(item);
        return item;
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        tag.m_128365_("Inventory", inventory.save());
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        inventory.load(tag.m_128437_("Inventory", Tag.TAG_COMPOUND));
    }
}
