/*
 * Builds five ForgeConfigSpec builders, one per TOML file, and fills them all through one Common
 * constructor, so a single COMMON object carries every value handle while each spec holds only its
 * own file's keys. The static initializer depends on order: the builders must exist before Common
 * runs, and each spec is built only after Common has defined every key. Inside Common each section
 * is a comment and push, its definitions, then a pop on the same builder. Code elsewhere reads
 * values through get() on the COMMON handles, and a few commands change them with set and save.
 */
package com.example.villagerecruits.config;

import com.example.villagerecruits.world.RemoteTowerActivation;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Village Recruits settings. Every key sits on {@link #COMMON}; the keys are spread over five
 * COMMON config files (config/village_recruits/economy.toml, military.toml, politics.toml,
 * building.toml, general.toml), one spec each, registered by VillageRecruitsMod.
 */
public final class VRConfig {

    /**
     * COMMON is final and assigned once in the static block, so every handle lives as long as the
     * class. Commands such as /vrfixanimalcap write through these same handles while the server
     * runs, so readers that call get() at the moment of use see the new value.
     */
    public static final Common COMMON;

    /**
     * Key paths are relative to each file. economy.toml holds both [merchant] enabled and [trade]
     * enabled without a clash, because the section pushed around a key is part of its path, and a
     * key of the same name in a different file is a separate value.
     */
    public static final ForgeConfigSpec ECONOMY_SPEC;
    public static final ForgeConfigSpec MILITARY_SPEC;
    public static final ForgeConfigSpec POLITICS_SPEC;
    public static final ForgeConfigSpec BUILDING_SPEC;
    public static final ForgeConfigSpec GENERAL_SPEC;

    static {
        // The five builders are created before Common because its constructor defines each key on
        // the builder of the file that holds it.
        ForgeConfigSpec.Builder economy = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder military = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder politics = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder building = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder general = new ForgeConfigSpec.Builder();
        // Every build call comes after this line, so each spec contains every key Common defined;
        // a key defined on a builder after its build would not be part of that spec.
        COMMON = new Common(economy, military, politics, building, general);
        ECONOMY_SPEC = economy.build();
        MILITARY_SPEC = military.build();
        POLITICS_SPEC = politics.build();
        BUILDING_SPEC = building.build();
        GENERAL_SPEC = general.build();
    }

    /**
     * Never instantiated: the class only carries the static handles and the five specs.
     */
    private VRConfig() {
    }

    /** All keys; each is defined in the builder of the file that holds it. */
    public static class Common {

        // ---- economy.toml ----
        // [stock]
        public final ForgeConfigSpec.BooleanValue MATERIALS_ENABLED;
        public final ForgeConfigSpec.BooleanValue EQUIPMENT_MATERIALS_ENABLED;
        public final ForgeConfigSpec.IntValue MAX_MATERIAL_STOCK;
        /**
         * /village_evolution prints the faction's best tier over this value, for example 2/3.
         */
        public final ForgeConfigSpec.IntValue MAX_TIER;
        /**
         * /village_economy prints a faction's economy points over this value.
         */
        public final ForgeConfigSpec.IntValue MAX_ECONOMY_POINTS;
        public final ForgeConfigSpec.IntValue PHYSICAL_SYNC_INTERVAL_TICKS;

        // [starter_stock]
        public final ForgeConfigSpec.IntValue STARTER_WOOD;
        public final ForgeConfigSpec.IntValue STARTER_STONE;
        public final ForgeConfigSpec.IntValue STARTER_SAND;
        public final ForgeConfigSpec.IntValue STARTER_WOOL;

        // [production]
        public final ForgeConfigSpec.BooleanValue FARMER_FOOD_ENABLED;
        public final ForgeConfigSpec.IntValue CONVERSION_INTERVAL_TICKS;
        public final ForgeConfigSpec.IntValue SHEEP_PER_PEN;
        public final ForgeConfigSpec.IntValue SHEEP_MAX_BEFORE_SLAUGHTER;
        public final ForgeConfigSpec.IntValue COWS_PER_PEN;
        /**
         * /vrfixanimalcap reads this handle, compares it with SHEEP_MAX_BEFORE_SLAUGHTER and
         * COWS_PER_PEN, and can set and save a new value while the server runs.
         */
        public final ForgeConfigSpec.IntValue ANIMAL_HARD_CAP;
        public final ForgeConfigSpec.IntValue WORKER_DEPOSIT_THRESHOLD;
        public final ForgeConfigSpec.IntValue WORKER_STUCK_TICKS;

        // [emergency_import]
        public final ForgeConfigSpec.BooleanValue EMERGENCY_IMPORT_ENABLED;
        public final ForgeConfigSpec.IntValue EMERGENCY_IMPORT_STALL_TICKS;
        public final ForgeConfigSpec.DoubleValue FAMILY_UNIT_MONEY_VALUE;
        public final ForgeConfigSpec.DoubleValue EMERGENCY_IMPORT_PREMIUM;

        // [merchant]
        public final ForgeConfigSpec.BooleanValue MERCHANT_ENABLED;
        public final ForgeConfigSpec.BooleanValue MERCHANT_LEADER_STOCK_ACCESS;
        public final ForgeConfigSpec.IntValue MERCHANT_TRADE_SLOTS;
        public final ForgeConfigSpec.IntValue MERCHANT_WANDER_RADIUS;
        public final ForgeConfigSpec.IntValue MERCHANT_WARN_COOLDOWN_TICKS;
        public final ForgeConfigSpec.IntValue MERCHANT_BUILD_BASE_UNITS_PER_EMERALD;
        public final ForgeConfigSpec.IntValue MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD;
        public final ForgeConfigSpec.IntValue MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD;
        public final ForgeConfigSpec.IntValue MERCHANT_EQUIP_NEED_TARGET;
        public final ForgeConfigSpec.DoubleValue MERCHANT_MIN_NEED_FACTOR;

        // [recruit_prices]
        public final ForgeConfigSpec.IntValue LEADER_HIRE_COST_RECRUIT;
        public final ForgeConfigSpec.IntValue LEADER_HIRE_COST_SHIELDMAN;
        public final ForgeConfigSpec.IntValue LEADER_HIRE_COST_BOWMAN;
        public final ForgeConfigSpec.IntValue LEADER_HIRE_COST_CROSSBOWMAN;
        public final ForgeConfigSpec.IntValue LEADER_HIRE_COST_NOMAD;
        public final ForgeConfigSpec.IntValue LEADER_HIRE_COST_HORSEMAN;
        public final ForgeConfigSpec.IntValue LEADER_HIRE_COST_CAPTAIN;
        public final ForgeConfigSpec.IntValue LEADER_HIRE_COST_SIEGE_ENGINEER;
        public final ForgeConfigSpec.BooleanValue RECRUIT_BUY_TAX_ENABLED;
        public final ForgeConfigSpec.IntValue RECRUIT_TAX_MAX;

        // [trade]
        public final ForgeConfigSpec.BooleanValue TRADE_ENABLED;
        public final ForgeConfigSpec.IntValue TRADE_EVAL_INTERVAL_TICKS;
        public final ForgeConfigSpec.IntValue TRADE_COOLDOWN_TICKS;
        public final ForgeConfigSpec.DoubleValue TRADE_LOW_FRACTION;
        public final ForgeConfigSpec.DoubleValue TRADE_SURPLUS_FRACTION;
        public final ForgeConfigSpec.IntValue TRADE_MAX_UNITS_PER_TRADE;
        public final ForgeConfigSpec.IntValue TRADE_EQUIPMENT_LOW_THRESHOLD;
        public final ForgeConfigSpec.IntValue TRADE_EQUIPMENT_SURPLUS_THRESHOLD;
        public final ForgeConfigSpec.IntValue TRADE_EQUIPMENT_MAX_UNITS_PER_TRADE;

        // ---- military.toml ----
        // [attack]
        public final ForgeConfigSpec.BooleanValue ATTACK_ENABLED;
        public final ForgeConfigSpec.IntValue ATTACK_RADIUS;
        public final ForgeConfigSpec.DoubleValue ATTACK_MIN_STRENGTH_RATIO;
        public final ForgeConfigSpec.IntValue ATTACK_MIN_GARRISON;
        public final ForgeConfigSpec.IntValue ATTACK_BASE_COOLDOWN;
        public final ForgeConfigSpec.BooleanValue ATTACK_REINFORCE_ENABLED;

        // [troop_movement]
        public final ForgeConfigSpec.BooleanValue TROOP_MOVE_ENABLED;
        public final ForgeConfigSpec.IntValue TROOP_MOVE_MIN_GARRISON;
        public final ForgeConfigSpec.BooleanValue AUTO_BALANCE_ENABLED;
        public final ForgeConfigSpec.IntValue AUTO_BALANCE_COOLDOWN;
        public final ForgeConfigSpec.DoubleValue AUTO_BALANCE_RADIUS;
        public final ForgeConfigSpec.DoubleValue AUTO_BALANCE_FRONTLINE_RANGE;
        public final ForgeConfigSpec.DoubleValue AUTO_BALANCE_WEIGHT_ENEMY;
        public final ForgeConfigSpec.DoubleValue AUTO_BALANCE_WEIGHT_NEUTRAL;
        public final ForgeConfigSpec.DoubleValue AUTO_BALANCE_FRACTION;
        public final ForgeConfigSpec.BooleanValue CAPITAL_DEFENSE_ENABLED;
        public final ForgeConfigSpec.DoubleValue CAPITAL_DEFENSE_THREAT_RADIUS;
        public final ForgeConfigSpec.DoubleValue CAPITAL_DEFENSE_NEUTRAL_WEIGHT;
        public final ForgeConfigSpec.DoubleValue CAPITAL_DEFENSE_WEIGHT;

        // [squads]
        public final ForgeConfigSpec.BooleanValue SQUADS_ENABLED;
        public final ForgeConfigSpec.BooleanValue SQUAD_DEBUG;
        public final ForgeConfigSpec.IntValue SQUAD_REBUILD_INTERVAL;
        public final ForgeConfigSpec.IntValue SQUAD_MIN_SOLDIERS_TO_SPLIT;
        public final ForgeConfigSpec.DoubleValue SQUAD_ZONE_RADIUS;
        public final ForgeConfigSpec.DoubleValue SQUAD_PEACE_PATROL_PLAYER_RANGE;
        public final ForgeConfigSpec.DoubleValue GARRISON_DEFENSE_RADIUS;
        public final ForgeConfigSpec.DoubleValue ENGAGE_RADIUS_FRACTION;
        public final ForgeConfigSpec.DoubleValue HOLD_RADIUS_FRACTION;
        public final ForgeConfigSpec.DoubleValue CHASE_LEASH_FRACTION;
        public final ForgeConfigSpec.IntValue CHASE_GIVEUP_TICKS;
        public final ForgeConfigSpec.BooleanValue HOLD_BAIT_ENABLED;
        public final ForgeConfigSpec.BooleanValue HOLD_BAIT_ONLY_VS_RECRUITS;

        // [ranged]
        public final ForgeConfigSpec.BooleanValue RANGED_KEEP_DISTANCE_ENABLED;
        public final ForgeConfigSpec.DoubleValue RANGED_KEEP_DISTANCE;
        public final ForgeConfigSpec.IntValue RANGED_LOS_GIVEUP_TICKS;
        public final ForgeConfigSpec.IntValue RANGED_SUSTAINED_FIRE_TICKS;

        // [climbing]
        public final ForgeConfigSpec.BooleanValue CLIMB_ENABLED;
        public final ForgeConfigSpec.BooleanValue CLIMB_DEBUG;
        public final ForgeConfigSpec.IntValue CLIMB_MAX_HEIGHT;
        public final ForgeConfigSpec.IntValue CLIMB_MAX_ABOVE_LEADER;
        public final ForgeConfigSpec.IntValue CLIMB_TALL_WALL_THRESHOLD;
        public final ForgeConfigSpec.BooleanValue CLIMB_PREFER_WALK_TALL;
        public final ForgeConfigSpec.BooleanValue CLIMB_WALK_AROUND_FENCES;
        public final ForgeConfigSpec.IntValue CLIMB_WALKAROUND_COOLDOWN;
        public final ForgeConfigSpec.IntValue CLIMB_STUCK_TICKS;
        public final ForgeConfigSpec.DoubleValue CLIMB_UP_SPEED;
        public final ForgeConfigSpec.DoubleValue CLIMB_DOWN_SPEED;
        public final ForgeConfigSpec.BooleanValue CLIMB_DESCEND_ENABLED;
        public final ForgeConfigSpec.IntValue CLIMB_DESCEND_MIN_DROP;
        public final ForgeConfigSpec.BooleanValue CLIMB_LADDER_TRAIL;
        public final ForgeConfigSpec.IntValue CLIMB_LADDER_LIFETIME;

        // [stuck_recovery]
        public final ForgeConfigSpec.BooleanValue STUCK_RECOVERY_ENABLED;
        public final ForgeConfigSpec.IntValue STUCK_TIMEOUT_TICKS;
        public final ForgeConfigSpec.IntValue STUCK_BELOW_SURFACE;
        public final ForgeConfigSpec.IntValue STUCK_WATER_TIMEOUT_TICKS;
        public final ForgeConfigSpec.IntValue STUCK_WATER_COMBAT_GRACE_TICKS;

        // [conscription]
        public final ForgeConfigSpec.BooleanValue CONSCRIPTION_ENABLED;
        public final ForgeConfigSpec.IntValue CONSCRIPTION_MIN_RECRUITS;
        public final ForgeConfigSpec.IntValue CONSCRIPTION_KEEP_VILLAGERS;
        public final ForgeConfigSpec.IntValue CONSCRIPTION_PER_PASS;
        public final ForgeConfigSpec.BooleanValue OFFLINE_CONSCRIPTION_ENABLED;
        public final ForgeConfigSpec.DoubleValue OFFLINE_CONSCRIPTION_FRACTION;

        // [shields]
        public final ForgeConfigSpec.BooleanValue SHIELD_RESUPPLY_ENABLED;
        public final ForgeConfigSpec.DoubleValue SHIELD_RESUPPLY_THRESHOLD;
        public final ForgeConfigSpec.IntValue SHIELD_RESUPPLY_IRON_COST;

        // [sieges]
        public final ForgeConfigSpec.BooleanValue SIEGE_REQUIRE_GARRISON_CLEARED;
        public final ForgeConfigSpec.BooleanValue OFFLINE_BATTLE_LOADING_ENABLED;
        public final ForgeConfigSpec.IntValue OFFLINE_BATTLE_LOAD_TICKS;
        public final ForgeConfigSpec.IntValue OFFLINE_BATTLE_WARMUP_TICKS;

        // [enemy_alerts]
        public final ForgeConfigSpec.BooleanValue ANNOUNCE_ENEMY_SPOTTED;
        public final ForgeConfigSpec.DoubleValue ENEMY_ALERT_RADIUS;
        public final ForgeConfigSpec.DoubleValue ENEMY_ALERT_CENTER_RADIUS;
        public final ForgeConfigSpec.IntValue ENEMY_ALERT_COOLDOWN_TICKS;
        public final ForgeConfigSpec.IntValue ENEMY_ALERT_GLOW_TICKS;

        // ---- politics.toml ----
        // [diplomacy]
        public final ForgeConfigSpec.BooleanValue DIPLOMACY_ENABLED;
        public final ForgeConfigSpec.DoubleValue DIPLOMACY_WAR_BIAS;
        public final ForgeConfigSpec.DoubleValue DIPLOMACY_PEACE_BIAS;
        public final ForgeConfigSpec.DoubleValue DIPLOMACY_ALLY_BIAS;
        public final ForgeConfigSpec.DoubleValue DIPLOMACY_ALLY_BREAK_BIAS;
        public final ForgeConfigSpec.DoubleValue DIPLOMACY_SHARED_ENEMY_ALLY_BONUS;
        public final ForgeConfigSpec.DoubleValue DIPLOMACY_SURVIVAL_ALLY_BONUS;
        public final ForgeConfigSpec.DoubleValue DIPLOMACY_MULTI_WAR_PENALTY;
        public final ForgeConfigSpec.DoubleValue DIPLOMACY_AMBITION;
        public final ForgeConfigSpec.BooleanValue ALLY_CALL_TO_ARMS_ENABLED;
        public final ForgeConfigSpec.DoubleValue ALLY_JOIN_WAR_CHANCE;

        // [player_diplomacy]
        public final ForgeConfigSpec.BooleanValue PLAYER_DIPLOMACY_CONSENT;
        public final ForgeConfigSpec.BooleanValue PLAYER_DIPLOMACY_INITIATE;
        public final ForgeConfigSpec.IntValue PLAYER_DIPLOMACY_OFFER_TICKS;
        public final ForgeConfigSpec.IntValue PLAYER_DIPLOMACY_REQUEST_COOLDOWN;

        // [leader]
        public final ForgeConfigSpec.BooleanValue LEADER_INTERACTION_ENABLED;
        public final ForgeConfigSpec.BooleanValue LEADER_HIRE_ENABLED;
        public final ForgeConfigSpec.BooleanValue LEADER_REBEL_ENABLED;
        public final ForgeConfigSpec.IntValue LEADER_FOOD_AMOUNT;
        public final ForgeConfigSpec.IntValue LEADER_FOOD_COOLDOWN_TICKS;
        public final ForgeConfigSpec.IntValue LEADER_WAR_THINK_TICKS;

        // [factions]
        public final ForgeConfigSpec.BooleanValue ORPHAN_FACTION_ACTS_AS_AI;
        public final ForgeConfigSpec.BooleanValue PLAYER_FACTION_ORPHAN_TO_FAKE_OWNER;

        // [rebellion]
        public final ForgeConfigSpec.BooleanValue REBELLION_ENABLED;
        public final ForgeConfigSpec.IntValue REBELLION_EVAL_INTERVAL;
        public final ForgeConfigSpec.DoubleValue REBELLION_THRESHOLD;
        public final ForgeConfigSpec.IntValue REBELLION_MIN_GARRISON;
        public final ForgeConfigSpec.DoubleValue REBELLION_MAX_DEFECTOR_FRACTION;
        public final ForgeConfigSpec.IntValue REBELLION_COOLDOWN_TICKS;

        // [player_rebellion]
        public final ForgeConfigSpec.DoubleValue PLAYER_REBEL_THRESHOLD;
        public final ForgeConfigSpec.IntValue PLAYER_REBEL_MIN_RECRUITS;
        public final ForgeConfigSpec.DoubleValue PLAYER_REBEL_MAX_DEFECTOR_FRACTION;
        public final ForgeConfigSpec.IntValue PLAYER_REBEL_ACCEPT_EXPIRY_TICKS;
        public final ForgeConfigSpec.IntValue PLAYER_REBEL_COOLDOWN_TICKS;

        // [expansion]
        public final ForgeConfigSpec.BooleanValue EXPANSION_ENABLED;
        /**
         * /village_economy prints a faction's expansion points over this value.
         */
        public final ForgeConfigSpec.IntValue EXPANSION_COST;
        public final ForgeConfigSpec.IntValue EXPANSION_MIN_MEMBERS;
        public final ForgeConfigSpec.IntValue EXPANSION_MAX_CENTERS;
        public final ForgeConfigSpec.BooleanValue EXPANSION_REQUIRE_SAFE;
        public final ForgeConfigSpec.DoubleValue EXPANSION_MAX_THREAT;
        public final ForgeConfigSpec.IntValue EXPANSION_MIN_DISTANCE;
        /**
         * /vrfixexpansiondist can set and save this handle while the server runs when it is not
         * above EXPANSION_MIN_DISTANCE.
         */
        public final ForgeConfigSpec.IntValue EXPANSION_SEARCH_RADIUS;
        public final ForgeConfigSpec.IntValue EXPANSION_DELAY_TICKS;
        public final ForgeConfigSpec.IntValue EXPANSION_MIN_SETTLERS;
        public final ForgeConfigSpec.DoubleValue EXPANSION_SETTLER_FRACTION;
        public final ForgeConfigSpec.IntValue EXPANSION_INTERRUPT_NOTIFY_RADIUS;
        public final ForgeConfigSpec.BooleanValue OFFLINE_EXPANSION_LOADING_ENABLED;

        // ---- building.toml ----
        // [construction]
        public final ForgeConfigSpec.BooleanValue CONSTRUCTION_ENABLED;
        public final ForgeConfigSpec.IntValue BUILDER_RESPAWN_TICKS;
        public final ForgeConfigSpec.IntValue BUILDER_STALL_TICKS;
        public final ForgeConfigSpec.BooleanValue BUILDER_RUSH_WHEN_OFFLINE;
        public final ForgeConfigSpec.IntValue BUILDER_OFFLINE_RUSH_GRACE_TICKS;
        public final ForgeConfigSpec.IntValue BUILDER_TURBO_STEPS;
        public final ForgeConfigSpec.IntValue BUILDER_TURBO_DURATION_TICKS;
        public final ForgeConfigSpec.BooleanValue ROADS_FLATTEN_TERRAIN;
        public final ForgeConfigSpec.BooleanValue FIRE_PROTECTION_ENABLED;

        // [natural_villages]
        public final ForgeConfigSpec.BooleanValue NATURAL_VILLAGES_ENABLED;
        public final ForgeConfigSpec.BooleanValue ALLOW_VILLAGES_OVER_WATER;
        public final ForgeConfigSpec.IntValue REMOTE_TOWER_QUEUE_LIMIT;
        public final ForgeConfigSpec.IntValue REMOTE_TOWER_MAX_PER_TICK;
        public final ForgeConfigSpec.IntValue REMOTE_TOWER_BOOTSTRAP_TICKS;
        /**
         * The only EnumValue here; it holds a RemoteTowerActivation.Mode constant, not a number or
         * a flag.
         */
        public final ForgeConfigSpec.EnumValue<RemoteTowerActivation.Mode> REMOTE_TOWER_MODE;

        // ---- general.toml ----
        // [general]
        public final ForgeConfigSpec.BooleanValue PAUSE_WHEN_NO_PLAYERS_ONLINE;

        // [ground_items]
        public final ForgeConfigSpec.BooleanValue GROUND_ITEM_MERGE;
        public final ForgeConfigSpec.IntValue GROUND_ITEM_INTERVAL_TICKS;
        public final ForgeConfigSpec.IntValue GROUND_ITEM_MERGE_RADIUS;
        public final ForgeConfigSpec.IntValue GROUND_ITEM_MERGE_PER_PASS;

        // [mob_spawns]
        public final ForgeConfigSpec.BooleanValue MOB_SPAWN_BLOCK_ENABLED;
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_RADIUS;
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_PER_BUILDING;
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_MAX_RADIUS;
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_BUILDING_RADIUS;
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_REFRESH_INTERVAL;

        // [protection]
        public final ForgeConfigSpec.BooleanValue LEADER_ONLY_BLOCK_BREAKING;
        public final ForgeConfigSpec.BooleanValue LEADER_ONLY_BLOCK_PLACING;
        public final ForgeConfigSpec.BooleanValue VILLAGE_BLOCKS_EXPLOSION_IMMUNE;
        public final ForgeConfigSpec.BooleanValue CREEPER_BLOCK_DAMAGE_SUPPRESS;

        /**
         * Takes the builders in file order. Each block below calls comment and push on one
         * builder, defines its keys, then pops on that same builder. A missing pop would nest the
         * next section inside the previous one, and a pop on the wrong builder would unbalance
         * both builders' paths.
         */
        private Common(ForgeConfigSpec.Builder economy, ForgeConfigSpec.Builder military,
                       ForgeConfigSpec.Builder politics, ForgeConfigSpec.Builder building,
                       ForgeConfigSpec.Builder general) {
            // ---- economy.toml ----
            economy.comment("Village material and equipment stocks.").push("stock");
            // A plain define with a boolean default takes only true or false; its full path is
            // stock.materials_enabled in economy.toml.
            MATERIALS_ENABLED = economy
                    .comment("Villages keep stocks of building materials and pay for builds from them.")
                    .define("materials_enabled", true);
            EQUIPMENT_MATERIALS_ENABLED = economy
                    .comment("Villages keep stocks of equipment materials (ores and ingots).")
                    .define("equipment_materials_enabled", true);
            // The range 1 to 100000 keeps the cap positive. Read with the option text, the default
            // 512 for a faction with 3 centres would allow 1536 units per family.
            MAX_MATERIAL_STOCK = economy
                    .comment("Stock cap per material family, times the number of village centres the faction holds.")
                    .defineInRange("max_material_stock", 512, 1, 100_000);
            // The range 0 to 3 makes the default 3 also the highest value accepted, so a file can
            // only lower the tier ceiling.
            MAX_TIER = economy.comment("Highest equipment tier villages can reach (0 = basic, 3 = best).")
                    .defineInRange("max_equipment_tier", 3, 0, 3);
            // The lower bound is 1, not 0, so the value shown as the full-development mark is
            // always at least one point.
            MAX_ECONOMY_POINTS = economy
                    .comment("Economy points at which a village counts as fully developed when weighing attacks.")
                    .defineInRange("max_economy_points", 1000, 1, 1_000_000);
            // Read with the option text, the default 400 ticks puts stock syncs 20 seconds apart
            // and runs the chest pass every 100 ticks, a quarter of the interval.
            PHYSICAL_SYNC_INTERVAL_TICKS = economy
                    .comment("Ticks between syncs of the stock with the storage chests (the chest pass runs four times as often).")
                    .defineInRange("physical_sync_interval_ticks", 400, 1, 72_000);
            economy.pop();

            // Each starter amount may be 0, giving a new faction none of that material; by default
            // wood and stone start at 64, sand at 32 and wool at 16.
            economy.comment("Materials a new village faction starts with.").push("starter_stock");
            STARTER_WOOD = economy.comment("Starting wood units.")
                    .defineInRange("wood", 64, 0, 100_000);
            STARTER_STONE = economy.comment("Starting stone units.")
                    .defineInRange("stone", 64, 0, 100_000);
            STARTER_SAND = economy.comment("Starting sand units.")
                    .defineInRange("sand", 32, 0, 100_000);
            STARTER_WOOL = economy.comment("Starting wool units.")
                    .defineInRange("wool", 16, 0, 100_000);
            economy.pop();

            economy.comment("Production sites: farms, pens, mines and their workers.").push("production");
            // Defaults to true, so villagers are fed by farmers unless a file turns this off.
            FARMER_FOOD_ENABLED = economy.comment("Villagers are fed by the village farmers instead of automatic food.")
                    .define("farmer_food_enabled", true);
            // The default 200 ticks is ten seconds at the standard 20 ticks per second.
            CONVERSION_INTERVAL_TICKS = economy
                    .comment("Ticks between conversions of a production site's chest contents into village stock.")
                    .defineInRange("conversion_interval_ticks", 200, 1, 1_000_000);
            // sheep_per_pen accepts 1 to 256, while the slaughter threshold below starts at 2. At
            // the defaults a pen is stocked to 6 and slaughters only above 10, leaving 4 sheep of
            // room.
            SHEEP_PER_PEN = economy.comment("Sheep a wool pen is kept stocked with.")
                    .defineInRange("sheep_per_pen", 6, 1, 256);
            SHEEP_MAX_BEFORE_SLAUGHTER = economy.comment("Sheep in a pen above which the shepherd slaughters.")
                    .defineInRange("sheep_max_before_slaughter", 10, 2, 256);
            // By the option text one value serves two limits: the default 6 lets a pen hold 6 cows
            // before slaughter and keeps half of that, 3, stocked.
            COWS_PER_PEN = economy.comment("Cows a pen may hold before slaughter; half of it is kept stocked.")
                    .defineInRange("cows_per_pen", 6, 1, 256);
            // At the defaults 24 is above both 10 and 6, so /vrfixanimalcap finds nothing to
            // change; its floor of at least 24 for a new cap comes from this definition's default.
            ANIMAL_HARD_CAP = economy.comment("Most animals one pen may hold; extra ones are culled.")
                    .defineInRange("animal_hard_cap", 24, 1, 1024);
            // By the option text's factor of 8, the default 32 lets a miner carry 256 items before
            // depositing, and the top of 4096 would allow 32768.
            WORKER_DEPOSIT_THRESHOLD = economy
                    .comment("Farmed items a worker carries before it must deposit them (miners: 8 times this).")
                    .defineInRange("worker_deposit_threshold", 32, 1, 4096);
            // The default 600 ticks is thirty seconds without movement.
            WORKER_STUCK_TICKS = economy
                    .comment("Ticks without moving after which a worker far from its site is brought back.")
                    .defineInRange("worker_stuck_ticks", 600, 1, 1_000_000);
            economy.pop();

            economy.comment("Buying missing build materials with build points.").push("emergency_import");
            EMERGENCY_IMPORT_ENABLED = economy
                    .comment("A stalled build may import its missing materials with build points.")
                    .define("enabled", true);
            // The default 2400 ticks is two minutes stuck on missing materials; the range starts
            // at 0.
            EMERGENCY_IMPORT_STALL_TICKS = economy
                    .comment("Ticks a build must be stuck on missing materials before they are imported.")
                    .defineInRange("stall_ticks", 2400, 0, 1_000_000);
            // This value and the premium below combine per their option texts: 10 missing units at
            // 1.0 each with a 1.5 premium would cost 15 build points. The premium's floor of 1.0
            // keeps an import from costing less than the units are worth.
            FAMILY_UNIT_MONEY_VALUE = economy.comment("Build points one missing material unit is worth.")
                    .defineInRange("family_unit_money_value", 1.0, 0.0, 1000.0);
            EMERGENCY_IMPORT_PREMIUM = economy.comment("Price multiplier on imported materials.")
                    .defineInRange("premium", 1.5, 1.0, 100.0);
            economy.pop();

            economy.comment("Village merchants and their prices.").push("merchant");
            MERCHANT_ENABLED = economy.comment("Villages have merchants that trade with players.")
                    .define("enabled", true);
            // This only concerns a faction leader at the merchant, and it is defined even when the
            // merchant switch above is off.
            MERCHANT_LEADER_STOCK_ACCESS = economy
                    .comment("A faction leader trades directly with the faction's stock at the merchant.")
                    .define("leader_stock_access", true);
            // A merchant shows 1 to 64 rows per page; with 30 trades and the default 12, a player
            // pages through 3 pages.
            MERCHANT_TRADE_SLOTS = economy.comment("Trade rows a merchant shows per page.")
                    .defineInRange("trade_slots", 12, 1, 64);
            // The default keeps a merchant within 16 blocks of its centre.
            MERCHANT_WANDER_RADIUS = economy.comment("Blocks a merchant may wander from its village centre.")
                    .defineInRange("wander_radius", 16, 1, 256);
            // 0 is allowed, letting warnings repeat with no pause; 600 ticks is thirty seconds.
            MERCHANT_WARN_COOLDOWN_TICKS = economy
                    .comment("Ticks between repeated merchant warnings to the same player.")
                    .defineInRange("warn_cooldown_ticks", 600, 0, 1_000_000);
            // Build materials default to 16 units per emerald and equipment materials to 8, so at
            // full need and equal weights one emerald buys twice as many building units as
            // equipment units.
            MERCHANT_BUILD_BASE_UNITS_PER_EMERALD = economy
                    .comment("Building-material units per emerald at full need, before value weights.")
                    .defineInRange("build_base_units_per_emerald", 16, 1, 4096);
            MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD = economy
                    .comment("Equipment-material units per emerald at full need, before value weights.")
                    .defineInRange("equip_base_units_per_emerald", 8, 1, 4096);
            // Defaults to the same 8 as equip_base_units_per_emerald, but the two are separate
            // keys.
            MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD = economy
                    .comment("Units per emerald a player faction's merchant asks until its leader sets a price.")
                    .defineInRange("player_default_units_per_emerald", 8, 1, 4096);
            // With the default target 64 and a floor of 0.1, a village holding 32 units is under
            // its target, and by the option texts its need factor can fall no lower than 0.1.
            MERCHANT_EQUIP_NEED_TARGET = economy
                    .comment("Equipment-material units each village aims to hold; less stock means better prices.")
                    .defineInRange("equip_need_target", 64, 1, 100_000);
            MERCHANT_MIN_NEED_FACTOR = economy
                    .comment("Lowest need factor a merchant prices with while below its target.")
                    .defineInRange("min_need_factor", 0.1, 0.0, 1.0);
            economy.pop();

            economy.comment("Emerald prices for recruits hired from a village leader, and the recruit buy tax.").push("recruit_prices");
            // Every hire cost accepts 0 to 10000 emeralds, so 0 makes a unit type free. The
            // defaults rise from 8 for a recruit through 12, 12, 14, 16 and 20 to 40 for a
            // captain, with the siege engineer at 30.
            LEADER_HIRE_COST_RECRUIT = economy.comment("Emeralds to hire a recruit.")
                    .defineInRange("hire_cost_recruit", 8, 0, 10_000);
            LEADER_HIRE_COST_SHIELDMAN = economy.comment("Emeralds to hire a shieldman.")
                    .defineInRange("hire_cost_shieldman", 12, 0, 10_000);
            LEADER_HIRE_COST_BOWMAN = economy.comment("Emeralds to hire a bowman.")
                    .defineInRange("hire_cost_bowman", 12, 0, 10_000);
            LEADER_HIRE_COST_CROSSBOWMAN = economy.comment("Emeralds to hire a crossbowman.")
                    .defineInRange("hire_cost_crossbowman", 14, 0, 10_000);
            LEADER_HIRE_COST_NOMAD = economy.comment("Emeralds to hire a nomad.")
                    .defineInRange("hire_cost_nomad", 16, 0, 10_000);
            LEADER_HIRE_COST_HORSEMAN = economy.comment("Emeralds to hire a horseman.")
                    .defineInRange("hire_cost_horseman", 20, 0, 10_000);
            // The captain and siege engineer prices are defined whether or not their add-ons are
            // present.
            LEADER_HIRE_COST_CAPTAIN = economy.comment("Emeralds to hire a captain (needs the captain add-on).")
                    .defineInRange("hire_cost_captain", 40, 0, 10_000);
            LEADER_HIRE_COST_SIEGE_ENGINEER = economy
                    .comment("Emeralds to hire a siege engineer (needs the siege add-on).")
                    .defineInRange("hire_cost_siege_engineer", 30, 0, 10_000);
            // tax_max bounds what a leader may set: at 0, no tax above 0 can be set even with
            // buy_tax_enabled on.
            RECRUIT_BUY_TAX_ENABLED = economy
                    .comment("Player faction leaders may set a tax on recruits bought in their villages.")
                    .define("buy_tax_enabled", true);
            RECRUIT_TAX_MAX = economy.comment("Highest recruit buy tax a leader may set, in emeralds.")
                    .defineInRange("tax_max", 64, 0, 10_000);
            economy.pop();

            economy.comment("Automatic trade between villages.").push("trade");
            TRADE_ENABLED = economy.comment("Villages trade surplus materials with each other.")
                    .define("enabled", true);
            // The lower bound 451 keeps the interval above the tick-450 offset named in the option
            // text. At the default 2400 a pass falls at tick 450 of each 2400-tick interval, and a
            // value of 450 or less is outside the range.
            TRADE_EVAL_INTERVAL_TICKS = economy
                    .comment("Ticks between trade passes (above 450: the pass runs at tick 450 of each interval).")
                    .defineInRange("eval_interval_ticks", 2400, 451, 1_000_000);
            // The default 6000 ticks is five minutes between trades of the same two villages; 0
            // removes the wait.
            TRADE_COOLDOWN_TICKS = economy.comment("Ticks before the same two villages trade again.")
                    .defineInRange("cooldown_ticks", 6000, 0, 1_000_000);
            // Both fractions are of the stock cap: with a cap of 512, low 0.25 marks stock under
            // 128 as a shortage and surplus 0.75 marks stock over 384 as surplus.
            TRADE_LOW_FRACTION = economy.comment("Stock below this fraction of the cap counts as a shortage.")
                    .defineInRange("low_fraction", 0.25, 0.0, 1.0);
            TRADE_SURPLUS_FRACTION = economy.comment("Stock above this fraction of the cap counts as surplus.")
                    .defineInRange("surplus_fraction", 0.75, 0.0, 1.0);
            // Each trade moves at most 64 building units by default, a cap that ranges from 1 to
            // 100000.
            TRADE_MAX_UNITS_PER_TRADE = economy.comment("Most building-material units moved in one trade.")
                    .defineInRange("max_units_per_trade", 64, 1, 100_000);
            // Equipment materials use fixed unit counts instead of fractions: by default a village
            // buys below 8, sells above 32 and moves at most 16 units per trade.
            TRADE_EQUIPMENT_LOW_THRESHOLD = economy
                    .comment("Equipment-material stock below which a village wants to buy.")
                    .defineInRange("equipment_low_threshold", 8, 0, 100_000);
            TRADE_EQUIPMENT_SURPLUS_THRESHOLD = economy.comment("Equipment-material stock above which a village sells.")
                    .defineInRange("equipment_surplus_threshold", 32, 0, 100_000);
            TRADE_EQUIPMENT_MAX_UNITS_PER_TRADE = economy.comment("Most equipment-material units moved in one trade.")
                    .defineInRange("equipment_max_units_per_trade", 16, 1, 100_000);
            economy.pop();


            // ---- military.toml ----
            military.comment("Village attacks on enemy villages.").push("attack");
            // The first key of military.toml; its path is attack.enabled, separate from the other
            // enabled keys in this file.
            ATTACK_ENABLED = military.comment("AI villages attack their enemies.")
                    .define("enabled", true);
            // The default 500 blocks equals auto_balance_radius's default; the range is 16 to
            // 10000.
            ATTACK_RADIUS = military.comment("Blocks within which a village looks for enemy villages to attack.")
                    .defineInRange("radius", 500, 16, 10_000);
            // The ratio is the attacker's share of combined strength. 30 against 30 gives 0.5,
            // which meets the default; 0.0 lets any attack through, and 1.0 needs a defender with
            // no strength.
            ATTACK_MIN_STRENGTH_RATIO = military
                    .comment("Attacker share of total strength needed to attack (0.5 = parity).")
                    .defineInRange("min_strength_ratio", 0.5, 0.0, 1.0);
            // This min_garrison and the one under troop_movement are separate keys, both
            // defaulting to 3.
            ATTACK_MIN_GARRISON = military.comment("Soldiers a village keeps at home when it attacks.")
                    .defineInRange("min_garrison", 3, 0, 1000);
            // By the option text's 0.5x to 1.5x variation, the default 6000 gives 3000 to 9000
            // ticks between one faction's attacks; 0 removes the base cooldown.
            ATTACK_BASE_COOLDOWN = military
                    .comment("Base ticks between attacks of one faction (varied by 0.5x to 1.5x).")
                    .defineInRange("base_cooldown_ticks", 6000, 0, 1_000_000);
            ATTACK_REINFORCE_ENABLED = military
                    .comment("Attackers short of troops are reinforced from the faction's other villages.")
                    .define("reinforce_enabled", true);
            military.pop();

            military.comment("Moving troops between a faction's villages.").push("troop_movement");
            TROOP_MOVE_ENABLED = military.comment("Master switch for automatic troop movement.")
                    .define("enabled", true);
            TROOP_MOVE_MIN_GARRISON = military.comment("Soldiers always left behind in a village.")
                    .defineInRange("min_garrison", 3, 0, 1000);
            AUTO_BALANCE_ENABLED = military.comment("Move surplus troops to the villages that need them most.")
                    .define("auto_balance_enabled", true);
            // 2400 ticks is two minutes between one faction's balance passes.
            AUTO_BALANCE_COOLDOWN = military.comment("Ticks between balance passes of one faction.")
                    .defineInRange("auto_balance_cooldown_ticks", 2400, 0, 1_000_000);
            // Both distances are doubles up to 10000 blocks. By default a source and target
            // village may be 500 blocks apart, and a hostile village within 300 makes a front
            // line.
            AUTO_BALANCE_RADIUS = military.comment("Largest distance between source and target village.")
                    .defineInRange("auto_balance_radius", 500.0, 0.0, 10000.0);
            AUTO_BALANCE_FRONTLINE_RANGE = military
                    .comment("Hostile villages within this range make a village a front line.")
                    .defineInRange("auto_balance_frontline_range", 300.0, 0.0, 10000.0);
            // Enemy villages weigh 1.0 and neutral ones 0.3 by default, so three neutral villages
            // nearby count 0.9, a little less than one enemy.
            AUTO_BALANCE_WEIGHT_ENEMY = military.comment("Weight of nearby enemy villages in a village's priority.")
                    .defineInRange("auto_balance_weight_enemy", 1.0, 0.0, 10.0);
            AUTO_BALANCE_WEIGHT_NEUTRAL = military.comment("Weight of nearby neutral villages in a village's priority.")
                    .defineInRange("auto_balance_weight_neutral", 0.3, 0.0, 10.0);
            // With 8 soldiers of safe surplus and the default 0.5, a pass moves 4; 0.0 moves none
            // and 1.0 moves all 8.
            AUTO_BALANCE_FRACTION = military.comment("Fraction of a village's safe surplus moved per pass.")
                    .defineInRange("auto_balance_fraction", 0.5, 0.0, 1.0);
            CAPITAL_DEFENSE_ENABLED = military.comment("Raise the capital's priority when hostiles mass near it.")
                    .define("capital_defense_enabled", true);
            // By default the threat is measured within 64 blocks of the capital, with neutral
            // strength counted at 0.3 and 1.0 priority added per threat unit. The neutral weight
            // is capped at 1.0, while the capital weight may go to 10.
            CAPITAL_DEFENSE_THREAT_RADIUS = military
                    .comment("Blocks around the capital where hostiles count as a threat.")
                    .defineInRange("capital_defense_threat_radius", 64.0, 0.0, 1024.0);
            CAPITAL_DEFENSE_NEUTRAL_WEIGHT = military.comment("Weight of neutral strength in the capital threat.")
                    .defineInRange("capital_defense_neutral_weight", 0.3, 0.0, 1.0);
            CAPITAL_DEFENSE_WEIGHT = military.comment("Priority added to the capital per unit of threat.")
                    .defineInRange("capital_defense_weight", 1.0, 0.0, 10.0);
            military.pop();

            military.comment("Garrison squads: defence, patrols and chases.").push("squads");
            SQUADS_ENABLED = military.comment("Village garrisons are organised into squads.")
                    .define("enabled", true);
            SQUAD_DEBUG = military.comment("Log squad decisions.")
                    .define("debug", false);
            // The default 1200 ticks rebuilds squads once a minute.
            SQUAD_REBUILD_INTERVAL = military.comment("Ticks between squad rebuilds.")
                    .defineInRange("rebuild_interval_ticks", 1200, 1, 1_000_000);
            // A group below 6 soldiers stays whole by default.
            SQUAD_MIN_SOLDIERS_TO_SPLIT = military.comment("Soldiers a group needs before it is split into squads.")
                    .defineInRange("min_soldiers_to_split", 6, 1, 1000);
            // Threat zones default to 24 blocks in radius, within 1 to 512.
            SQUAD_ZONE_RADIUS = military.comment("Radius of a threat zone that squads are assigned to.")
                    .defineInRange("zone_radius", 24.0, 1.0, 512.0);
            // 0 drops the player test, so squads always patrol in peace; the default needs a
            // player within 128 blocks.
            SQUAD_PEACE_PATROL_PLAYER_RANGE = military
                    .comment("In peace, squads patrol only while a player is this close (0 = always).")
                    .defineInRange("peace_patrol_player_range", 128.0, 0.0, 4096.0);
            GARRISON_DEFENSE_RADIUS = military.comment("Blocks around the village centre the garrison defends.")
                    .defineInRange("garrison_defense_radius", 48.0, 1.0, 1024.0);
            // The three fractions scale garrison_defense_radius: at its default 48 blocks, engage
            // 1.0 gives 48, hold 0.5 gives 24 and chase leash 1.5 gives 72.
            ENGAGE_RADIUS_FRACTION = military.comment("Engage radius, as a fraction of the defence radius.")
                    .defineInRange("engage_radius_fraction", 1.0, 0.0, 10.0);
            HOLD_RADIUS_FRACTION = military.comment("Hold-the-line radius, as a fraction of the defence radius.")
                    .defineInRange("hold_radius_fraction", 0.5, 0.0, 10.0);
            CHASE_LEASH_FRACTION = military.comment("How far soldiers chase, as a fraction of the defence radius.")
                    .defineInRange("chase_leash_fraction", 1.5, 0.0, 10.0);
            // 200 ticks is ten seconds of fruitless chase.
            CHASE_GIVEUP_TICKS = military.comment("Ticks after which a fruitless chase is given up.")
                    .defineInRange("chase_giveup_ticks", 200, 0, 1_000_000);
            HOLD_BAIT_ENABLED = military.comment("Squads hold the line instead of taking the bait of a distant enemy.")
                    .define("hold_bait_enabled", true);
            // Defaults to false, so with hold_bait_enabled on, the line is held against any
            // distant enemy, not only recruits and players.
            HOLD_BAIT_ONLY_VS_RECRUITS = military
                    .comment("Hold the line only against thinking enemies (recruits and players).")
                    .define("hold_bait_only_vs_recruits", false);
            military.pop();

            military.comment("Ranged soldiers.").push("ranged");
            RANGED_KEEP_DISTANCE_ENABLED = military.comment("Ranged soldiers keep their distance from their target.")
                    .define("keep_distance_enabled", true);
            // The default keeps ranged soldiers 10 blocks off, within a range of 1 to 64.
            RANGED_KEEP_DISTANCE = military.comment("Preferred distance to the target, in blocks.")
                    .defineInRange("keep_distance", 10.0, 1.0, 64.0);
            // 100 ticks is five seconds without line of sight.
            RANGED_LOS_GIVEUP_TICKS = military
                    .comment("Ticks without line of sight after which a ranged soldier gives up its target.")
                    .defineInRange("los_giveup_ticks", 100, 0, 1_000_000);
            // By the option text 0 turns the response off; the default 60 ticks is three seconds
            // of exchanged fire.
            RANGED_SUSTAINED_FIRE_TICKS = military
                    .comment("Ticks of exchanged fire after which squads engage a held-off enemy (0 = never).")
                    .defineInRange("sustained_fire_ticks", 60, 0, 1_000_000);
            military.pop();

            military.comment("Recruits climbing walls and ledges with ladders.").push("climbing");
            CLIMB_ENABLED = military.comment("Recruits climb obstacles they cannot path around.")
                    .define("enabled", true);
            CLIMB_DEBUG = military.comment("Log climbing decisions.")
                    .define("debug", false);
            // With the defaults a 6-block wall is within max_height 8 but above
            // tall_wall_threshold 4. So, with prefer_walk_around_tall on, a walk-around is tried
            // before climbing, while a 9-block wall is not climbed.
            CLIMB_MAX_HEIGHT = military.comment("Highest wall a recruit climbs, in blocks.")
                    .defineInRange("max_height", 8, 1, 64);
            // 0 keeps a recruit from climbing any higher than the leader it follows.
            CLIMB_MAX_ABOVE_LEADER = military.comment("Blocks a recruit may climb above the leader it follows.")
                    .defineInRange("max_above_leader", 3, 0, 64);
            CLIMB_TALL_WALL_THRESHOLD = military.comment("Walls higher than this count as tall.")
                    .defineInRange("tall_wall_threshold", 4, 1, 64);
            CLIMB_PREFER_WALK_TALL = military.comment("Try to walk around tall walls before climbing them.")
                    .define("prefer_walk_around_tall", true);
            CLIMB_WALK_AROUND_FENCES = military.comment("Walk around fences and walls a recruit is stuck at.")
                    .define("walk_around_fences", true);
            // After a walk-around, climbing is not tried again for 60 ticks (three seconds) by
            // default; 0 removes that wait.
            CLIMB_WALKAROUND_COOLDOWN = military.comment("Ticks a walk-around runs before climbing is tried again.")
                    .defineInRange("walkaround_cooldown_ticks", 60, 0, 12_000);
            // A recruit must be stuck 20 ticks, one second, before climbing; the minimum is 1.
            CLIMB_STUCK_TICKS = military.comment("Ticks a recruit must be stuck before it climbs.")
                    .defineInRange("stuck_ticks", 20, 1, 12_000);
            // Speeds are in blocks per tick: at 0.2 an 8-block climb takes 40 ticks, and at 0.15 a
            // 3-block descent takes 20 ticks.
            CLIMB_UP_SPEED = military.comment("Climbing speed upward, in blocks per tick.")
                    .defineInRange("up_speed", 0.2, 0.01, 1.0);
            CLIMB_DOWN_SPEED = military.comment("Climbing speed downward, in blocks per tick.")
                    .defineInRange("down_speed", 0.15, 0.01, 1.0);
            CLIMB_DESCEND_ENABLED = military.comment("Recruits climb down ledges toward a target below.")
                    .define("descend_enabled", true);
            // Drops shorter than 3 blocks are not climbed down with ladders by default.
            CLIMB_DESCEND_MIN_DROP = military.comment("Smallest drop, in blocks, climbed down with ladders.")
                    .defineInRange("descend_min_drop", 3, 1, 64);
            CLIMB_LADDER_TRAIL = military.comment("Climbing recruits place ladders that others can use.")
                    .define("ladder_trail", true);
            // Counted in seconds, not ticks: the default 60 is 1200 ticks at 20 ticks per second,
            // and the top of 86400 is one day.
            CLIMB_LADDER_LIFETIME = military.comment("Seconds before a placed ladder is removed again.")
                    .defineInRange("ladder_lifetime_seconds", 60, 1, 86_400);
            military.pop();

            military.comment("Bringing stuck soldiers back.").push("stuck_recovery");
            STUCK_RECOVERY_ENABLED = military.comment("Soldiers stuck underground or in water are brought back.")
                    .define("enabled", true);
            // Together with below_surface: by default a soldier 6 blocks under the surface for 600
            // ticks, thirty seconds, is moved.
            STUCK_TIMEOUT_TICKS = military.comment("Ticks a soldier may be stuck below the surface before it is moved.")
                    .defineInRange("timeout_ticks", 600, 1, 1_000_000);
            STUCK_BELOW_SURFACE = military
                    .comment("Blocks below the surface at which a soldier counts as stuck underground.")
                    .defineInRange("below_surface", 6, 1, 256);
            // With the defaults a soldier stuck in water is moved after 200 ticks, but not within
            // 100 ticks after a fight; a water timeout of 0 disables the water case.
            STUCK_WATER_TIMEOUT_TICKS = military
                    .comment("Ticks a soldier may be stuck in water before it is moved (0 = never).")
                    .defineInRange("water_timeout_ticks", 200, 0, 1_000_000);
            STUCK_WATER_COMBAT_GRACE_TICKS = military
                    .comment("Ticks after a fight during which a soldier in water is left alone.")
                    .defineInRange("water_combat_grace_ticks", 100, 0, 1_000_000);
            military.pop();

            military.comment("Drafting villagers into the garrison.").push("conscription");
            CONSCRIPTION_ENABLED = military
                    .comment("Villages draft villagers as recruits when their garrison is small.")
                    .define("enabled", true);
            // These three work together. A centre aiming for 6 recruits that has 3 recruits and 10
            // villagers would draft at most 2 this pass, keeping at least 4 villagers, and reach
            // 5; per_pass is never below 1.
            CONSCRIPTION_MIN_RECRUITS = military
                    .comment("Recruits a village centre aims for; villagers are drafted below it.")
                    .defineInRange("min_recruits", 6, 0, 1000);
            CONSCRIPTION_KEEP_VILLAGERS = military.comment("Villagers a village always keeps.")
                    .defineInRange("keep_villagers", 4, 0, 1000);
            CONSCRIPTION_PER_PASS = military.comment("Most villagers drafted per pass.")
                    .defineInRange("per_pass", 2, 1, 100);
            OFFLINE_CONSCRIPTION_ENABLED = military.comment("Unloaded villages draft from their population count.")
                    .define("offline_enabled", true);
            // For unloaded villages: 12 villagers with keep_villagers 4 leave 8 spare, and the
            // default 0.25 drafts 2 of them in a pass.
            OFFLINE_CONSCRIPTION_FRACTION = military
                    .comment("Fraction of an unloaded village's spare population drafted per pass.")
                    .defineInRange("offline_fraction", 0.25, 0.0, 1.0);
            military.pop();

            military.comment("Shield resupply.").push("shields");
            SHIELD_RESUPPLY_ENABLED = military
                    .comment("Worn shields of village soldiers are replaced from the village's iron.")
                    .define("resupply_enabled", true);
            // A shield is replaced at 25% durability left: on a vanilla shield of 336 durability
            // that is 84 points remaining. Each replacement costs 2 iron units, or nothing at 0.
            SHIELD_RESUPPLY_THRESHOLD = military.comment("Remaining durability fraction at which a shield is replaced.")
                    .defineInRange("resupply_threshold", 0.25, 0.0, 1.0);
            SHIELD_RESUPPLY_IRON_COST = military.comment("Iron units one new shield costs.")
                    .defineInRange("resupply_iron_cost", 2, 0, 64);
            military.pop();

            military.comment("Sieges and battles away from players.").push("sieges");
            SIEGE_REQUIRE_GARRISON_CLEARED = military
                    .comment("A village claim is conquered only once its garrison is defeated.")
                    .define("require_garrison_cleared", true);
            OFFLINE_BATTLE_LOADING_ENABLED = military
                    .comment("Keep unloaded battle sites loaded so the fight really happens.")
                    .define("offline_battle_loading_enabled", true);
            // By default a battle site is kept loaded 6000 ticks, five minutes, and settles for
            // 200 ticks first; both have a floor of 1 tick.
            OFFLINE_BATTLE_LOAD_TICKS = military.comment("Ticks a battle site is kept loaded.")
                    .defineInRange("offline_battle_load_ticks", 6000, 1, 1_000_000);
            OFFLINE_BATTLE_WARMUP_TICKS = military
                    .comment("Ticks a freshly loaded battle site settles before fighting starts.")
                    .defineInRange("offline_battle_warmup_ticks", 200, 1, 1_000_000);
            military.pop();

            military.comment("Warnings about enemies near a village.").push("enemy_alerts");
            ANNOUNCE_ENEMY_SPOTTED = military.comment("Warn faction members when an enemy approaches their village.")
                    .define("enabled", true);
            // By default there are two distance tests: the alerted player within 64 blocks of the
            // enemy and within 96 of the village centre. The second is dropped when center_radius
            // is 0.
            ENEMY_ALERT_RADIUS = military.comment("Blocks between the alerted player and the enemy.")
                    .defineInRange("radius", 64.0, 1.0, 1024.0);
            ENEMY_ALERT_CENTER_RADIUS = military
                    .comment("Blocks between the alerted player and the village centre (0 = no centre test).")
                    .defineInRange("center_radius", 96.0, 0.0, 1024.0);
            // The same enemy is announced again only after 600 ticks; a glow of 0 ticks means no
            // glow.
            ENEMY_ALERT_COOLDOWN_TICKS = military.comment("Ticks before the same enemy is announced again.")
                    .defineInRange("cooldown_ticks", 600, 0, 1_000_000);
            ENEMY_ALERT_GLOW_TICKS = military.comment("Ticks an announced enemy glows (0 = no glow).")
                    .defineInRange("glow_ticks", 200, 0, 1_000_000);
            military.pop();


            // ---- politics.toml ----
            politics.comment("Diplomacy between AI villages.").push("diplomacy");
            // The first key of politics.toml, at diplomacy.enabled.
            DIPLOMACY_ENABLED = politics.comment("AI villages make war, peace and alliances on their own.")
                    .define("enabled", true);
            // Base chances per pass, each 0 to 1: by default war 0.05, peace 0.1, alliance 0.05
            // and breaking an alliance 0.03.
            DIPLOMACY_WAR_BIAS = politics.comment("Base chance per pass to declare war.")
                    .defineInRange("war_bias", 0.05, 0.0, 1.0);
            DIPLOMACY_PEACE_BIAS = politics.comment("Base chance per pass to make peace.")
                    .defineInRange("peace_bias", 0.1, 0.0, 1.0);
            DIPLOMACY_ALLY_BIAS = politics.comment("Base chance per pass to form an alliance.")
                    .defineInRange("ally_bias", 0.05, 0.0, 1.0);
            DIPLOMACY_ALLY_BREAK_BIAS = politics.comment("Base chance per pass to break an alliance.")
                    .defineInRange("ally_break_bias", 0.03, 0.0, 1.0);
            // By the option texts this is added to ally_bias, so a shared enemy raises the default
            // alliance chance from 0.05 to 0.25.
            DIPLOMACY_SHARED_ENEMY_ALLY_BONUS = politics
                    .comment("Alliance chance added when both villages share an enemy.")
                    .defineInRange("shared_enemy_ally_bonus", 0.2, 0.0, 1.0);
            DIPLOMACY_SURVIVAL_ALLY_BONUS = politics.comment("Alliance chance added for a village under threat.")
                    .defineInRange("survival_ally_bonus", 0.25, 0.0, 1.0);
            DIPLOMACY_MULTI_WAR_PENALTY = politics.comment("War chance removed per war a village already fights.")
                    .defineInRange("multi_war_penalty", 0.1, 0.0, 1.0);
            // Ambition 1.0 leaves the appetite of strong villages unchanged; the range runs to 10.
            DIPLOMACY_AMBITION = politics.comment("Multiplier on the war appetite of strong villages.")
                    .defineInRange("ambition", 1.0, 0.0, 10.0);
            ALLY_CALL_TO_ARMS_ENABLED = politics.comment("Allies of a village that goes to war may join it.")
                    .define("ally_call_to_arms_enabled", true);
            // At the default 0.5 an ally joins the war on one call in two on average; otherwise it
            // turns neutral to the enemy.
            ALLY_JOIN_WAR_CHANCE = politics
                    .comment("Chance an ally joins the war; otherwise it turns neutral to the enemy.")
                    .defineInRange("ally_join_war_chance", 0.5, 0.0, 1.0);
            politics.pop();

            politics.comment("Diplomacy between villages and player factions.").push("player_diplomacy");
            PLAYER_DIPLOMACY_CONSENT = politics
                    .comment("Peace and alliance with a player faction need its leader's consent.")
                    .define("consent", true);
            PLAYER_DIPLOMACY_INITIATE = politics.comment("Player factions may propose diplomacy to villages.")
                    .define("initiate", true);
            // The floor of 20 ticks gives a player at least one second to answer; the default 1200
            // is one minute.
            PLAYER_DIPLOMACY_OFFER_TICKS = politics.comment("Ticks a player has to answer an offer.")
                    .defineInRange("offer_ticks", 1200, 20, 1_000_000);
            // 3600 ticks, three minutes, between one player faction's requests to the same
            // village; 0 removes the wait.
            PLAYER_DIPLOMACY_REQUEST_COOLDOWN = politics
                    .comment("Ticks between requests of one player faction to the same village.")
                    .defineInRange("request_cooldown_ticks", 3600, 0, 1_000_000);
            politics.pop();

            politics.comment("Talking to a village leader.").push("leader");
            LEADER_INTERACTION_ENABLED = politics.comment("Players can open the village leader's menu.")
                    .define("interaction_enabled", true);
            LEADER_HIRE_ENABLED = politics.comment("Village leaders hire out recruits.")
                    .define("hire_enabled", true);
            LEADER_REBEL_ENABLED = politics.comment("Players can ask the leader of a conquered village to revolt.")
                    .define("rebel_enabled", true);
            // Up to 64 bread per ask, 8 by default, at most once per 6000 ticks, five minutes, per
            // player.
            LEADER_FOOD_AMOUNT = politics.comment("Bread a leader hands out when asked for food.")
                    .defineInRange("food_amount", 8, 1, 64);
            LEADER_FOOD_COOLDOWN_TICKS = politics.comment("Ticks before a player can ask for food again.")
                    .defineInRange("food_cooldown_ticks", 6000, 0, 1_000_000);
            // 100 ticks is five seconds of thought; 0 decides at once.
            LEADER_WAR_THINK_TICKS = politics
                    .comment("Ticks a leader considers a player's request for war before deciding.")
                    .defineInRange("war_think_ticks", 100, 0, 1_000_000);
            politics.pop();

            politics.comment("Orphaned factions.").push("factions");
            ORPHAN_FACTION_ACTS_AS_AI = politics
                    .comment("A faction without a real owner is run as an AI village faction.")
                    .define("orphan_acts_as_ai", true);
            PLAYER_FACTION_ORPHAN_TO_FAKE_OWNER = politics
                    .comment("A player faction whose leader leaves passes to another member, else to the AI owner.")
                    .define("player_orphan_to_fake_owner", true);
            politics.pop();

            politics.comment("Conquered villages rising against their conqueror.").push("rebellion");
            REBELLION_ENABLED = politics.comment("Conquered villages may rebel.")
                    .define("enabled", true);
            // As with trade's interval, the floor 301 keeps the interval above the tick-300
            // offset; at the default 6000 the check falls at tick 300 of each interval.
            REBELLION_EVAL_INTERVAL = politics
                    .comment("Ticks between rebellion checks (above 300: the check runs at tick 300 of each interval).")
                    .defineInRange("eval_interval_ticks", 6000, 301, 1_000_000);
            // Working together: a village with unrest 0.7 and 10 soldiers passes the 0.6 threshold
            // and the minimum garrison of 4. At most 6 of its soldiers, 0.6 of 10, defect.
            REBELLION_THRESHOLD = politics.comment("Unrest score at which a village rebels.")
                    .defineInRange("threshold", 0.6, 0.0, 1.0);
            REBELLION_MIN_GARRISON = politics.comment("Soldiers a village needs before it can rebel.")
                    .defineInRange("min_garrison", 4, 0, 1000);
            REBELLION_MAX_DEFECTOR_FRACTION = politics
                    .comment("Largest fraction of the garrison that defects to the rebels.")
                    .defineInRange("max_defector_fraction", 0.6, 0.0, 1.0);
            // 24000 ticks is one full in-game day.
            REBELLION_COOLDOWN_TICKS = politics.comment("Ticks before the same village can rebel again.")
                    .defineInRange("cooldown_ticks", 24_000, 0, 1_000_000);
            politics.pop();

            politics.comment("Revolts led by a player.").push("player_rebellion");
            // A player revolt needs less unrest by default, 0.4 against 0.6, and 5 recruits under
            // the player's command nearby.
            PLAYER_REBEL_THRESHOLD = politics.comment("Unrest score a village needs to follow a player's revolt.")
                    .defineInRange("threshold", 0.4, 0.0, 1.0);
            PLAYER_REBEL_MIN_RECRUITS = politics.comment("Recruits the player must command nearby.")
                    .defineInRange("min_recruits", 5, 0, 1000);
            // Unlike the rebellion key of the same name, this fraction is multiplied by unrest: at
            // unrest 0.5 the default 0.6 becomes 0.3, so 3 of 10 soldiers join.
            PLAYER_REBEL_MAX_DEFECTOR_FRACTION = politics
                    .comment("Largest fraction of the garrison that joins, times the unrest score.")
                    .defineInRange("max_defector_fraction", 0.6, 0.0, 1.0);
            // The floor is 20 ticks; the default 6000 waits five minutes for the new faction.
            PLAYER_REBEL_ACCEPT_EXPIRY_TICKS = politics.comment("Ticks an accepted revolt waits for the new faction.")
                    .defineInRange("accept_expiry_ticks", 6000, 20, 1_000_000);
            PLAYER_REBEL_COOLDOWN_TICKS = politics.comment("Ticks before the same faction faces another player revolt.")
                    .defineInRange("cooldown_ticks", 24_000, 0, 1_000_000);
            politics.pop();

            politics.comment("Villages founding new settlements.").push("expansion");
            EXPANSION_ENABLED = politics.comment("AI villages send settlers to found new villages.")
                    .define("enabled", true);
            // The default 100 points is the price of one settlement; 0 makes settling free of
            // points.
            EXPANSION_COST = politics.comment("Expansion points a faction spends on a new settlement.")
                    .defineInRange("cost", 100, 0, 1_000_000);
            EXPANSION_MIN_MEMBERS = politics.comment("Members a faction needs before it expands.")
                    .defineInRange("min_members", 8, 1, 1000);
            // 0 means no limit, not no centres; by default a faction stops at 5.
            EXPANSION_MAX_CENTERS = politics.comment("Most village centres one faction may hold (0 = unlimited).")
                    .defineInRange("max_centers", 5, 0, 1000);
            // max_threat applies while require_safe is on: at the default 0.5, a faction at 0.6
            // threat does not expand.
            EXPANSION_REQUIRE_SAFE = politics.comment("Expand only while the faction's threat level is low.")
                    .define("require_safe", true);
            EXPANSION_MAX_THREAT = politics.comment("Highest threat level at which a faction still expands.")
                    .defineInRange("max_threat", 0.5, 0.0, 1.0);
            // /vrfixexpansiondist treats a search_radius not above min_distance as needing a
            // change; at the defaults 512 is above 192, so it changes nothing. Both keys share the
            // 16 to 10000 range, so with min_distance at 10000 no larger search radius exists.
            EXPANSION_MIN_DISTANCE = politics
                    .comment("Least distance, in blocks, between a new settlement and other villages.")
                    .defineInRange("min_distance", 192, 16, 10_000);
            EXPANSION_SEARCH_RADIUS = politics.comment("Blocks around the faction searched for a settlement site.")
                    .defineInRange("search_radius", 512, 16, 10_000);
            EXPANSION_DELAY_TICKS = politics.comment("Ticks between choosing a site and founding the settlement.")
                    .defineInRange("delay_ticks", 6000, 0, 1_000_000);
            // The range floor of 4 means no file can set this minimum below 4. With the default
            // fraction 0.25, 24 members give 6 settlers, while 8 members give 2, below that
            // minimum.
            EXPANSION_MIN_SETTLERS = politics.comment("Fewest settlers sent to a new settlement.")
                    .defineInRange("min_settlers", 4, 4, 1000);
            EXPANSION_SETTLER_FRACTION = politics.comment("Fraction of the faction's members sent as settlers.")
                    .defineInRange("settler_fraction", 0.25, 0.0, 1.0);
            // 0 tells nobody; the default reaches players within 128 blocks.
            EXPANSION_INTERRUPT_NOTIFY_RADIUS = politics
                    .comment("Players this close are told when an expansion is interrupted (0 = nobody).")
                    .defineInRange("interrupt_notify_radius", 128, 0, 10_000);
            // Defaults to true, like the battle-site loading switch in military.toml.
            OFFLINE_EXPANSION_LOADING_ENABLED = politics
                    .comment("Keep a new settlement site loaded while it is founded.")
                    .define("offline_loading_enabled", true);
            politics.pop();


            // ---- building.toml ----
            building.comment("Village construction and builders.").push("construction");
            // The first key of building.toml, at construction.enabled.
            CONSTRUCTION_ENABLED = building.comment("Villages build new structures on their own.")
                    .define("enabled", true);
            // One respawn delay covers builders, merchants and production workers: 1200 ticks, one
            // minute, by default.
            BUILDER_RESPAWN_TICKS = building
                    .comment("Ticks before a dead builder, merchant or production worker is replaced.")
                    .defineInRange("builder_respawn_ticks", 1200, 1, 1_000_000);
            // By the option text, help steps in at 1x, 2x and 3x this value: 1200, 2400 and 3600
            // ticks without progress by default.
            BUILDER_STALL_TICKS = building
                    .comment("Ticks without progress before a stuck builder is helped (steps at 1x, 2x and 3x).")
                    .defineInRange("builder_stall_ticks", 1200, 1, 1_000_000);
            // The grace time below applies only when this is on, and it defaults to off. With it
            // on, builds are rushed once a village has been unvisited for 6000 ticks.
            BUILDER_RUSH_WHEN_OFFLINE = building
                    .comment("Finish the builds of villages no player has been near for a while at once.")
                    .define("rush_when_offline", false);
            BUILDER_OFFLINE_RUSH_GRACE_TICKS = building
                    .comment("Ticks a village must be unvisited before its builds are rushed.")
                    .defineInRange("offline_rush_grace_ticks", 6000, 0, 1_000_000);
            // By default turbo adds 10 builder steps per tick for 6000 ticks, about 60000 extra
            // steps over five minutes; steps are capped at 100 per tick.
            BUILDER_TURBO_STEPS = building.comment("Extra builder steps per tick while build turbo is on.")
                    .defineInRange("turbo_steps", 10, 1, 100);
            BUILDER_TURBO_DURATION_TICKS = building.comment("Ticks build turbo lasts.")
                    .defineInRange("turbo_duration_ticks", 6000, 1, 1_000_000);
            ROADS_FLATTEN_TERRAIN = building.comment("Roads between villages flatten the terrain they cross.")
                    .define("roads_flatten_terrain", true);
            FIRE_PROTECTION_ENABLED = building.comment("Fire does not burn blocks inside village works.")
                    .define("fire_protection_enabled", true);
            building.pop();

            building.comment("Villages that grow from naturally generated towers.").push("natural_villages");
            NATURAL_VILLAGES_ENABLED = building.comment("Naturally generated tower spawners found villages.")
                    .define("enabled", true);
            // Defaults to false; even when true, the option text rules out oceans.
            ALLOW_VILLAGES_OVER_WATER = building.comment("Allow villages on water (never on oceans).")
                    .define("allow_over_water", false);
            // The queue holds at most 256 chunks by default, and 0 per tick activates no tower;
            // the two limits are separate keys.
            REMOTE_TOWER_QUEUE_LIMIT = building.comment("Most loaded chunks waiting for a tower check.")
                    .defineInRange("remote_tower_queue_limit", 256, 0, 100_000);
            REMOTE_TOWER_MAX_PER_TICK = building.comment("Towers activated per tick.")
                    .defineInRange("remote_tower_max_per_tick", 1, 0, 64);
            // By the mode's option text the hold time matters only in BOOTSTRAP mode; it runs from
            // 0 to 1000000 ticks, 6000 by default.
            REMOTE_TOWER_BOOTSTRAP_TICKS = building
                    .comment("Ticks a remotely activated village is held loaded in BOOTSTRAP mode.")
                    .defineInRange("remote_tower_bootstrap_ticks", 6000, 0, 1_000_000);
            // defineEnum stores the constant's name in the file. The option text lists OFF,
            // STRUCTURE_ONLY and BOOTSTRAP as its values, and STRUCTURE_ONLY is the default.
            REMOTE_TOWER_MODE = building
                    .comment("Towers in chunks loaded away from players: OFF, STRUCTURE_ONLY (build the tower) or "
                            + "BOOTSTRAP (also hold the village loaded for remote_tower_bootstrap_ticks).")
                    .defineEnum("remote_tower_mode", RemoteTowerActivation.Mode.STRUCTURE_ONLY);
            building.pop();


            // ---- general.toml ----
            general.comment("Server load.").push("general");
            // comment with two strings writes them as two comment lines in general.toml; the
            // default false keeps village logic running with no player online.
            PAUSE_WHEN_NO_PLAYERS_ONLINE = general.comment("Pause the village logic of the world tick (protection, squads, diplomacy, war, trade, rebellion, building,",
                            "production, merchants) while no player is online; expansion and other own ticks keep running.")
                    .define("pause_when_no_players_online", false);
            general.pop();

            general.comment("Merging dropped items.").push("ground_items");
            // By default items are merged every 100 ticks, five seconds, within 2-block grid
            // cells, at most 64 merges a pass.
            GROUND_ITEM_MERGE = general.comment("Merge nearby stacks of identical dropped items.")
                    .define("merge", true);
            GROUND_ITEM_INTERVAL_TICKS = general.comment("Ticks between merge passes.")
                    .defineInRange("interval_ticks", 100, 1, 1_000_000);
            GROUND_ITEM_MERGE_RADIUS = general.comment("Size, in blocks, of the grid cells items are merged within.")
                    .defineInRange("merge_radius", 2, 1, 16);
            GROUND_ITEM_MERGE_PER_PASS = general.comment("Most merges per pass.")
                    .defineInRange("merge_per_pass", 64, 1, 10_000);
            general.pop();

            general.comment("No monster spawns in villages.").push("mob_spawns");
            // The first of the spawn settings; /vrspawnprotect prints whether this switch is on.
            MOB_SPAWN_BLOCK_ENABLED = general.comment("Monsters do not spawn near village centres and buildings.")
                    .define("enabled", true);
            // By the option texts the capital radius grows with buildings: 48 plus 2 per finished
            // building, so 20 buildings give 88, while 50 would give 148 and is held to max_radius
            // 128.
            MOB_SPAWN_BLOCK_RADIUS = general.comment("Safe radius around a village centre, in blocks.")
                    .defineInRange("radius", 48, 0, 1024);
            MOB_SPAWN_BLOCK_PER_BUILDING = general
                    .comment("Blocks added to the capital's radius per finished building.")
                    .defineInRange("per_building", 2, 0, 64);
            MOB_SPAWN_BLOCK_MAX_RADIUS = general.comment("Largest safe radius around a capital.")
                    .defineInRange("max_radius", 128, 0, 1024);
            // 0 gives finished buildings no zone of their own; the default is 16 blocks round
            // each.
            MOB_SPAWN_BLOCK_BUILDING_RADIUS = general.comment("Safe radius around each finished building (0 = none).")
                    .defineInRange("building_radius", 16, 0, 256);
            // 0 builds the zones only at start; /vrspawnprotect rebuilds them on demand either
            // way, and the default refresh is every 1200 ticks, one minute.
            MOB_SPAWN_BLOCK_REFRESH_INTERVAL = general
                    .comment("Ticks between rebuilds of the safe zones (0 = only at start).")
                    .defineInRange("refresh_interval_ticks", 1200, 0, 1_000_000);
            general.pop();

            general.comment("Protecting village blocks.").push("protection");
            // Breaking and placing are two switches, both on by default, so each can be opened to
            // members separately.
            LEADER_ONLY_BLOCK_BREAKING = general
                    .comment("Only the faction leader may break blocks in the faction's protected village areas.")
                    .define("leader_only_block_breaking", true);
            LEADER_ONLY_BLOCK_PLACING = general
                    .comment("Only the faction leader may place blocks in the faction's protected village areas.")
                    .define("leader_only_block_placing", true);
            // Both blast settings default to true; by its text, the creeper one covers only blasts
            // provoked by recruits.
            VILLAGE_BLOCKS_EXPLOSION_IMMUNE = general
                    .comment("Explosions spare blocks in village works and owned village claims.")
                    .define("explosion_immune", true);
            CREEPER_BLOCK_DAMAGE_SUPPRESS = general
                    .comment("Creeper blasts provoked by recruits do not destroy blocks.")
                    .define("creeper_block_damage_suppress", true);
            general.pop();
        }
    }
}
