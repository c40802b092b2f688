// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** A count of one item, with damage and optional NBT. */
public final class ItemStack {

    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int damage;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || count <= 0;
    }

    /** getItem */
    public Item m_41720_() {
        return item;
    }

    /** is */
    public boolean m_150930_(Item other) {
        return !m_41619_() && item == other;
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        if (this != f_41583_) {
            this.count = count;
        }
    }

    /** grow */
    public void m_41769_(int n) {
        m_41764_(count + n);
    }

    /** shrink */
    public void m_41774_(int n) {
        m_41764_(count - n);
    }

    /** split: removes and returns up to n items. */
    public ItemStack m_41620_(int n) {
        int take = Math.min(n, m_41613_());
        ItemStack out = m_41777_();
        out.m_41764_(take);
        m_41774_(take);
        return take <= 0 ? f_41583_ : out;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack c = new ItemStack(item, count);
        c.damage = damage;
        c.tag = tag == null ? null : tag.copy();
        return c;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41619_() ? 64 : item.getMaxStackSize();
    }

    /** isStackable */
    public boolean m_41753_() {
        return m_41741_() > 1 && damage == 0;
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41619_() ? 0 : item.getMaxDamage();
    }

    /** getDamageValue */
    public int m_41773_() {
        return damage;
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        // No clamping and no tag write happen here, unlike Minecraft, which stores max(0, damage)
        // inside the stack's tag under "Damage".
        this.damage = damage;
    }

    /** getOrCreateTagElement */
    public CompoundTag m_41698_(String key) {
        if (tag == null) {
            tag = new CompoundTag();
        }
        if (!tag.m_128425_(key, Tag.TAG_COMPOUND)) {
            tag.m_128365_(key, new CompoundTag());
        }
        return tag.m_128469_(key);
    }

    /** setHoverName */
    public ItemStack m_41714_(Component name) {
        // Stores the name's plain text, unlike Minecraft, which stores the name as JSON text.
        m_41698_("display").m_128359_("Name", name.getString());
        return this;
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && a.damage == b.damage && Objects.equals(a.tag, b.tag);
    }

    /** save */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", m_41619_() ? "minecraft:air" : String.valueOf(item.id()));
        // Count is written as an int and damage as a top-level key, unlike Minecraft, which writes
        // Count as a byte and keeps Damage inside tag.
        out.m_128405_("Count", m_41613_());
        if (damage != 0) {
            out.m_128405_("Damage", damage);
        }
        if (tag != null) {
            out.m_128365_("tag", tag.copy());
        }
        return out;
    }

    /** of: a stack from what save wrote (empty for unknown items). */
    public static ItemStack m_41712_(CompoundTag in) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(in.m_128461_("id").isEmpty() ? "minecraft:air"
                : in.m_128461_("id")));
        if (item == null) {
            return f_41583_;
        }
        ItemStack s = new ItemStack(item, in.m_128451_("Count"));
        s.damage = in.m_128451_("Damage");
        if (in.m_128425_("tag", Tag.TAG_COMPOUND)) {
            s.tag = in.m_128469_("tag").copy();
        }
        return s;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + (item == null ? "air" : item.toString());
    }
}
