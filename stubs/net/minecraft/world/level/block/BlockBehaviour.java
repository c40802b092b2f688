// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

/** Base of blocks; holds the block's physical properties. */
public abstract class BlockBehaviour {

    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Physical properties of a block (collision shape, replaceability, leaves). */
    public static class Properties {
        Block.Shape shape = Block.Shape.FULL;
        boolean replaceable;
        boolean leaves;

        /** of(): a new set of properties for a full solid block. */
        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties shape(Block.Shape shape) {
            this.shape = shape;
            return this;
        }

        public Properties replaceable(boolean replaceable) {
            this.replaceable = replaceable;
            return this;
        }

        public Properties leaves(boolean leaves) {
            this.leaves = leaves;
            return this;
        }
    }
}
