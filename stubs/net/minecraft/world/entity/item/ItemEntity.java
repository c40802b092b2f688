// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item stack; players close by pick it up once its delay is over; it despawns after 5 minutes. */
public class ItemEntity extends Entity {

    private static final int LIFETIME = 6000;

    private ItemStack stack = ItemStack.f_41583_;
    private int pickupDelay;

    public ItemEntity(EntityType<ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        this.stack = stack;
        this.pickupDelay = 10;
    }

    /** getItem */
    public ItemStack m_32055_() {
        return stack;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) {
        this.stack = stack;
    }

    /** hasPickUpDelay */
    public boolean m_32063_() {
        return pickupDelay > 0;
    }

    /** setNoPickUpDelay */
    public void m_32060_() {
        pickupDelay = 0;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) {
            return;
        }
        // Unlike Minecraft's, items here neither fall nor merge with nearby stacks.
        if (stack.m_41619_() || f_19797_ >= LIFETIME) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        for (Player p : m_9236_().m_6907_()) {
            // Here the item scans for players within 1.5 blocks; in Minecraft the player collects
            // items its enlarged box touches, in the player's own tick.
            if (p.m_6084_() && p.m_20280_(this) < 2.25 && p.m_150109_().m_36054_(stack)) {
                if (stack.m_41619_()) {
                    m_146870_();
                }
                return;
            }
        }
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        tag.m_128365_("Item", stack.m_41739_(new CompoundTag()));
        tag.m_128405_("PickupDelay", pickupDelay);
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        stack = ItemStack.m_41712_(tag.m_128469_("Item"));
        pickupDelay = tag.m_128451_("PickupDelay");
    }
}
