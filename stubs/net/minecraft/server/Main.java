// Stand-in for Minecraft: the dedicated server start, with a console for one player.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** Console server: /command, use|attack id, useblock|break x y z, place x y z block, move x y z, list [r], inventory, screen, press label [n],
 *  type text, as name line, logout name, tick N, stop. */
public class Main {

    private final MinecraftServer server;
    private ServerPlayer player;
    private final PrintStream out;

    public Main(MinecraftServer server, ServerPlayer player, PrintStream out) {
        this.server = server;
        this.player = player;
        this.out = out;
    }

    /**
     * Reads a world folder and a player name as plain arguments, logs that player in with
     * permission level 4 and then reads console lines, unlike Minecraft's server entry point,
     * which parses named options and has players join over the network.
     */
    public static void main(String[] args) throws IOException {
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run/world"));
        server.start();
        server.overworld().mobSpawning = true;
        ServerPlayer player = server.login(args.length > 1 ? args[1] : "Player", 4);
        System.out.println("Server started; " + player.m_36316_().getName() + " joined at " + player.m_20183_());
        Main console = new Main(server, player, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.handle(line)) {
                break;
            }
        }
        server.stop();
        System.out.println("Server stopped");
    }

    /** Runs one console line; false after stop. */
    public boolean handle(String raw) {
        String line = raw.trim();
        if (line.isEmpty()) {
            return true;
        }
        if (line.startsWith("/")) {
            server.runCommand(player, line.substring(1));
            return true;
        }
        String[] words = line.split("\\s+");
        if (words[0].equals("as") && words.length > 2) {
            return new Main(server, online(words[1]), out).handle(line.split("\\s+", 3)[2]);
        }
        try {
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "tick" -> {
                    int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    for (int i = 0; i < n; i++) {
                        server.tickServer();
                    }
                    out.println("Ticked " + n + " (game time " + server.overworld().m_46467_() + ")");
                }
                case "list" -> list(words.length > 1 ? Double.parseDouble(words[1]) : 32);
                case "move" -> {
                    player.m_6021_(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                    server.overworld().updateLoadedChunks();
                    out.println("Moved to " + player.m_20183_());
                }
                case "use" -> useEntity(entity(words[1]));
                case "attack" -> {
                    Entity target = entity(words[1]);
                    if (target instanceof LivingEntity living) {
                        player.attack(living, 4);
                        out.println("Attacked " + target);
                    }
                }
                case "useblock" -> useBlock(pos(words, 1));
                case "break" -> breakBlock(pos(words, 1));
                case "place" -> place(pos(words, 1), words[4]);
                case "inventory" -> out.println(player.m_36316_().getName() + " holds " + describe(player.m_150109_()));
                case "logout" -> logout(words[1]);
                case "screen" -> screen();
                case "press" -> press(line.substring(5).trim());
                case "type" -> type(line.length() > 5 ? line.substring(5) : "");
                default -> out.println("Unknown verb: " + words[0]);
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e.getMessage());
        }
        return true;
    }

    /** The online player of that name; else logs it in (the console's own player as an operator, others as plain players). */
    private ServerPlayer online(String name) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_36316_().getName().equals(name)) {
                return p;
            }
        }
        boolean own = name.equals(player.m_36316_().getName());
        ServerPlayer p = server.login(name, own ? 4 : 0);
        out.println(name + " joined at " + p.m_20183_());
        if (own) {
            player = p;
        }
        return p;
    }

    private void logout(String name) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_36316_().getName().equals(name)) {
                server.logout(p);
                out.println(name + " left the game");
                return;
            }
        }
        out.println(name + " is not online");
    }

    /** The client's open screen: class and title, buttons, text fields, then the text it draws in one frame. */
    private void screen() {
        Screen s = Minecraft.m_91087_().f_91080_;
        if (s == null) {
            out.println("No screen open");
            return;
        }
        out.println(s.getClass().getSimpleName() + ": " + s.m_96636_().getString());
        StringBuilder buttons = new StringBuilder(), fields = new StringBuilder();
        for (GuiEventListener w : s.getWidgets()) {
            if (w instanceof Button b) {
                buttons.append(buttons.length() == 0 ? "" : " ").append("[").append(b.getMessage().getString()).append("]");
            } else if (w instanceof EditBox e) {
                fields.append("text field ").append(e.getMessage().getString()).append(": ").append(e.m_94155_()).append("\n");
            }
        }
        out.print(buttons.length() > 0 ? buttons + "\n" + fields : fields);
        GuiGraphics g = new GuiGraphics();
        s.m_88315_(g, 0, 0, 0);
        for (String text : g.strings()) {
            out.println(text.replaceAll("\u00a7.", ""));
        }
    }

    /** Presses the n-th button labelled exactly so ("press label [n]", n from 0). */
    private void press(String args) {
        Matcher m = Pattern.compile("(.+?)(?:\\s+(\\d+))?").matcher(args);
        m.matches();
        String label = m.group(1);
        int n = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
        Screen s = Minecraft.m_91087_().f_91080_;
        for (GuiEventListener w : s != null ? s.getWidgets() : List.<GuiEventListener>of()) {
            if (w instanceof Button b && b.getMessage().getString().equals(label) && n-- == 0) {
                out.println("Pressed " + label);
                b.onPress();
                return;
            }
        }
        out.println("No button " + label);
    }

    /** Types into the screen's text field, replacing its text. */
    private void type(String text) {
        Screen s = Minecraft.m_91087_().f_91080_;
        for (GuiEventListener w : s != null ? s.getWidgets() : List.<GuiEventListener>of()) {
            if (w instanceof EditBox e) {
                e.m_94144_(text);
                out.println("Typed " + e.m_94155_());
                return;
            }
        }
        out.println("No text field");
    }

    private static BlockPos pos(String[] words, int i) {
        return new BlockPos(Integer.parseInt(words[i]), Integer.parseInt(words[i + 1]), Integer.parseInt(words[i + 2]));
    }

    private Entity entity(String id) {
        int want = Integer.parseInt(id);
        for (Entity e : server.overworld().m_142646_().m_142273_()) {
            if (e.m_19879_() == want) {
                return e;
            }
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    private void list(double radius) {
        List<Entity> near = server.overworld().m_6443_(Entity.class, player.m_20191_().m_82400_(radius), e -> e != player);
        near.sort(Comparator.comparingDouble(player::m_20280_));
        for (Entity e : near) {
            out.println(e.m_19879_() + " " + net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()) + " " + e.m_7755_().getString() + " at " + e.m_20183_()
                    + (e.m_5647_() != null ? " team " + e.m_5647_().m_5758_() : ""));
        }
        out.println(near.size() + " entities within " + radius);
    }

    /** Right-click on an entity: the interact event, then the entity's own reaction. */
    public InteractionResult useEntity(Entity target) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        return target.interact(player, InteractionHand.MAIN_HAND);
    }

    /** Right-click on a block: the event, then a container shows its contents. */
    public InteractionResult useBlock(BlockPos pos) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            out.println("Nothing happens");
            return event.getCancellationResult();
        }
        // Only a container reacts here, by printing its contents; unlike the game, no menu opens
        // and no other block's own use reaction runs.
        if (server.overworld().m_7702_(pos) instanceof Container c) {
            out.println("Opened container at " + pos + ": " + describe(c));
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    private static String describe(Container c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (!s.m_41619_()) {
                sb.append(sb.length() == 0 ? "" : ", ").append(s);
            }
        }
        return sb.length() == 0 ? "empty" : sb.toString();
    }

    /** The player breaks a block: BreakEvent, then the block is removed unless cancelled. */
    public boolean breakBlock(BlockPos pos) {
        ServerLevel level = server.overworld();
        BlockState state = level.m_8055_(pos);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            out.println("Cannot break " + state + " at " + pos);
            return false;
        }
        // Removes the block with no drops or break effects, unlike the game, where a player's
        // break goes through the block's destroy handling and drops its loot.
        level.m_7471_(pos, false);
        out.println("Broke " + state + " at " + pos);
        return true;
    }

    /** The player places a block: it is set, then EntityPlaceEvent; a cancelled placement is reverted. */
    public boolean place(BlockPos pos, String id) {
        ServerLevel level = server.overworld();
        BlockState old = level.m_8055_(pos);
        BlockState state = BlockState.byId(id);
        level.m_7731_(pos, state, 3);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player))) {
            level.m_7731_(pos, old, 3);
            out.println("Cannot place " + id + " at " + pos);
            return false;
        }
        // Passes an empty stack to the block's placed-by hook, unlike the game, which passes the
        // item stack the block was placed from.
        state.m_60734_().m_6402_(level, pos, state, player, ItemStack.f_41583_);
        out.println("Placed " + state + " at " + pos);
        return true;
    }
}
