// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.commands;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** The server's command dispatcher, with the few vanilla commands the stand-in world needs: setblock, summon, give, datapack. */
public class Commands {

    /** A namespaced id such as recruits:recruit: everything up to the next space. */
    private static final ArgumentType<String> RESOURCE_ID = reader -> {
        // Takes any run of non-space characters and checks none of them, unlike vanilla's
        // resource-location argument, which rejects invalid characters.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    };

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // The coordinates are plain integers, so the ~ and ^ forms that vanilla's block-position
        // argument accepts fail to parse here. Vanilla's optional destroy, keep or replace mode is
        // not accepted either.
        dispatcher.register(m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(m_82129_("x", IntegerArgumentType.integer()).then(m_82129_("y", IntegerArgumentType.integer())
                        .then(m_82129_("z", IntegerArgumentType.integer())
                                .then(m_82129_("block", RESOURCE_ID).executes(c -> setBlock(c.getSource(), pos(c),
                                        StringArgumentType.getString(c, "block"))))))));
        // With no coordinates, vanilla summons at the source's exact position. Here that position
        // is floored to a block and then centred by summon. No NBT argument is accepted.
        dispatcher.register(m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(m_82129_("entity", RESOURCE_ID)
                        .executes(c -> summon(c.getSource(), StringArgumentType.getString(c, "entity"),
                                BlockPos.m_274561_(c.getSource().m_81371_().f_82479_, c.getSource().m_81371_().f_82480_,
                                        c.getSource().m_81371_().f_82481_)))
                        .then(m_82129_("x", IntegerArgumentType.integer()).then(m_82129_("y", IntegerArgumentType.integer())
                                .then(m_82129_("z", IntegerArgumentType.integer()).executes(c -> summon(c.getSource(),
                                        StringArgumentType.getString(c, "entity"), pos(c))))))));
        // targets is one player name or @s, not a vanilla entity selector such as @a. Count has no
        // parse-time lower bound; give checks it instead.
        dispatcher.register(m_82127_("give").requires(s -> s.m_6761_(2)).then(m_82129_("targets", RESOURCE_ID)
                .then(m_82129_("item", RESOURCE_ID).executes(c -> give(c, 1))
                        .then(m_82129_("count", IntegerArgumentType.integer()).executes(c -> give(c,
                                IntegerArgumentType.getInteger(c, "count")))))));
        // Only list and enable exist; vanilla also has disable and placement options for enable.
        dispatcher.register(m_82127_("datapack").requires(s -> s.m_6761_(2))
                .then(m_82127_("list").executes(c -> listPacks(c.getSource())))
                .then(m_82127_("enable").then(m_82129_("name", RESOURCE_ID)
                        .executes(c -> enablePack(c.getSource(), StringArgumentType.getString(c, "name").replace("\"", ""))))));
    }

    /** The block position of the x y z arguments. */
    private static BlockPos pos(CommandContext<CommandSourceStack> c) {
        return new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"),
                IntegerArgumentType.getInteger(c, "z"));
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (without '/') unless a CommandEvent cancels it; errors go to the source. */
    public int performCommand(CommandSourceStack source, String line) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.CommandEvent(source, line.trim()))) {
            return 0;
        }
        try {
            return dispatcher.execute(line.trim(), source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    private static int setBlock(CommandSourceStack source, BlockPos pos, String id) {
        BlockState state = BlockState.byId(id);
        if (!state.m_60734_().id().equals(new ResourceLocation(id))) {
            source.m_81352_(Component.m_237113_("Unknown block type '" + id + "'"));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        if (!level.m_7731_(pos, state, 3)) {
            source.m_81352_(Component.m_237113_("Could not set the block"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", "
                + pos.m_123343_()), true);
        return 1;
    }

    private static int summon(CommandSourceStack source, String id, BlockPos pos) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
        Entity e = type == null ? null : type.m_20615_(source.m_81372_());
        if (e == null) {
            source.m_81352_(Component.m_237113_("Unable to summon entity '" + id + "'"));
            return 0;
        }
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        if (e instanceof Mob mob) {
            mob.m_6518_(source.m_81372_(), source.m_81372_().m_6436_(pos), net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED,
                    null, null);
        }
        if (!source.m_81372_().m_7967_(e)) {
            source.m_81352_(Component.m_237113_("Unable to summon entity '" + id + "'"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Summoned new " + id + " (id " + e.m_19879_() + ")"), true);
        return 1;
    }

    /** Gives the target player (a name, or @s for the one who runs it) count of an item, in full stacks; what does not fit is
     *  dropped at its feet. */
    private static int give(CommandContext<CommandSourceStack> c, int count) {
        CommandSourceStack source = c.getSource();
        String id = StringArgumentType.getString(c, "item");
        String target = StringArgumentType.getString(c, "targets");
        Objects.requireNonNull(Items.f_42406_); // the vanilla items register on first use
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        if (item == null || count < 1) {
            source.m_81352_(Component.m_237113_(item == null ? "Unknown item '" + id + "'" : "Integer must not be less than 1, found " + count));
            return 0;
        }
        Player player = target.equals("@s") ? (source.m_81373_() instanceof Player self ? self : null)
                : source.m_81372_().m_7654_().m_6846_().m_11314_().stream()
                        .filter(p -> p.m_36316_().getName().equals(target)).findFirst().orElse(null);
        if (player == null) {
            source.m_81352_(Component.m_237113_("No player was found"));
            return 0;
        }
        for (int left = count; left > 0; ) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.getMaxStackSize()));
            left -= stack.m_41613_();
            player.m_150109_().m_36054_(stack);
            player.m_36176_(stack, false);
        }
        // The shown name is built from the id path, so golden_apple gives Golden Apple, rather
        // than vanilla's translated item name.
        String name = Arrays.stream(item.id().m_135815_().split("_")).map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1))
                .collect(Collectors.joining(" "));
        source.m_288197_(() -> Component.m_237113_("Gave " + count + " [" + name + "] to " + player.m_36316_().getName()), true);
        // Vanilla give returns the number of target players; this returns the item count.
        return count;
    }

    /** Lists the server's data packs, enabled ones first, each as [id] and its title. */
    private static int listPacks(CommandSourceStack source) {
        MinecraftServer server = source.m_81372_().m_7654_();
        for (boolean enabled : new boolean[] {true, false}) {
            List<String> packs = server.getDataPacks().stream().filter(p -> server.getEnabledPacks().contains(p.m_10446_()) == enabled)
                    .map(p -> "[" + p.m_10446_() + "] (" + p.m_10429_().getString() + ")").toList();
            String text = packs.isEmpty() ? (enabled ? "There are no data packs enabled" : "There are no more data packs available")
                    : "There are " + packs.size() + " data pack(s) " + (enabled ? "enabled: " : "available: ") + String.join(", ", packs);
            source.m_288197_(() -> Component.m_237113_(text), false);
        }
        return server.getEnabledPacks().size();
    }

    /** Enables an available data pack; the world keeps it enabled. */
    private static int enablePack(CommandSourceStack source, String id) {
        MinecraftServer server = source.m_81372_().m_7654_();
        if (server.getDataPacks().stream().noneMatch(p -> p.m_10446_().equals(id))) {
            source.m_81352_(Component.m_237113_("Unknown data pack '" + id + "'"));
            return 0;
        }
        if (server.getEnabledPacks().contains(id)) {
            source.m_81352_(Component.m_237113_("Pack [" + id + "] is already enabled!"));
            return 0;
        }
        // Vanilla then reloads the server's data packs; this stub only records the id as enabled.
        server.getEnabledPacks().add(id);
        source.m_288197_(() -> Component.m_237113_("Enabling data pack [" + id + "]"), true);
        return 1;
    }
}
