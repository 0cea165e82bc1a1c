/*
 * Holds a fixed table of known mods, built once when the class initializes, and classifies an
 * installed mod against it. The static initializer calls add for each entry. add records the
 * KnownMod once in an ordered list and once per id in an id map, so an alias such as rubidium
 * resolves to the same entry as embeddium. find looks up an id in that map, all exposes the list
 * read-only, and statusOf turns a found entry plus an installed version string into a
 * CompatStatus. add is private and is called only during class initialization, so both collections
 * stop changing before any public method can run.
 */
package com.privania.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The known-mod database. It only supplies report labels and notes; it never blocks
 * anything. Each entry records what the other mod touches relative to cif3's hook targets.
 */
public final class CompatDatabase {

    /** The methods cif3 hooks, listed for the report. */
    public static final String HOOK_TARGETS =
            "ServerLevel#tickNonPassenger, ChunkGenerator#createStructures/createReferences/applyBiomeDecoration, "
            + "PlacedFeature#placeWithBiomeCheck, StructureStart#placeInChunk, ServerFunctionManager#execute(3-arg), "
            + "MinecraftServer#saveEverything";

    /**
     * Keyed by every id of every entry, aliases included, so several keys can point at one
     * KnownMod. Iteration follows the order of the add calls. A repeated id would overwrite the
     * earlier mapping, and find would then return the later entry.
     */
    private static final Map<String, KnownMod> BY_ID = new LinkedHashMap<>();
    /**
     * Holds one element per add call, however many aliases the entry has, kept in initializer
     * order. The two-id Embeddium entry therefore appears here once but in BY_ID twice.
     */
    private static final List<KnownMod> ALL = new ArrayList<>();

    static {
        // ===== Performance and tooling =====

        add(List.of("embeddium", "rubidium"), "Embeddium", KnownMod.Category.PERFORMANCE,
                Set.of("0.3.31+mc1.20.1", "0.7.1"),
                Set.of(), Set.of(),
                "cif3 has no client mixins and never replaces or reconfigures the renderer; frame timing uses Forge RenderTickEvent only.");

        // The versions are exact strings, compared with Set.contains in statusOf. Any other ModernFix
        // build, even a later patch, is reported as UNVERIFIED_VERSION.
        add(List.of("modernfix"), "ModernFix", KnownMod.Category.PERFORMANCE,
                Set.of("5.27.66+mc1.20.1", "5.27.77+mc1.20.1", "5.27.83+mc1.20.1",
                        "5.27.88+mc1.20.1", "5.27.89+mc1.20.1"),
                Set.of(), Set.of(),
                "ModernFix hooks NoiseBasedChunkGenerator#buildSurface and "
                + "ServerFunctionManager#execute(2-arg) (its own mcfunction profiling). "
                + "cif3 deliberately hooks neither; it times the 3-arg execute overload only.");

        // The note text only feeds report labels; nothing in this class checks or enforces what it
        // says about measurement.
        add(List.of("canary"), "Canary", KnownMod.Category.PERFORMANCE,
                Set.of("0.3.3"),
                Set.of(), Set.of(),
                "Canary overwrites ServerChunkCache#getChunk and redirects inside Level#tickBlockEntities and "
                        + "ServerChunkCache#tickChunks. cif3 does not hook any of those, so main-thread chunk waits and "
                        + "block-entity ticks are reported as 'not measured'.");

        add(List.of("ferritecore"), "FerriteCore", KnownMod.Category.PERFORMANCE,
                Set.of("6.0.1"),
                Set.of(), Set.of(),
                "No shared targets. cif3 adds no block-state, model or memory-layout changes (FerriteCore's area).");

        add(List.of("immediatelyfast"), "ImmediatelyFast", KnownMod.Category.PERFORMANCE,
                Set.of("1.5.5+1.20.4"), Set.of(), Set.of(), "No shared targets; cif3 has no rendering code.");

        add(List.of("aiimprovements"), "AI Improvements", KnownMod.Category.PERFORMANCE,
                Set.of("0.5.2"), Set.of(), Set.of(), "No shared targets; cif3 never modifies goal selectors or AI.");

        add(List.of("smoothboot"), "Smooth Boot (Reloaded)", KnownMod.Category.PERFORMANCE,
                Set.of("0.0.4"), Set.of(), Set.of(), "No shared targets; cif3 never changes thread pools or priorities.");

        add(List.of("fastload"), "Fastload Reforged", KnownMod.Category.PERFORMANCE,
                Set.of("3.4.0"), Set.of(), Set.of(), "No shared targets.");

        add(List.of("dynamic_fps"), "Dynamic FPS", KnownMod.Category.PERFORMANCE,
                Set.of("3.11.4"), Set.of(), Set.of(),
                "No shared targets. The cif3 frame monitor ignores unfocused frames by default so Dynamic FPS "
                        + "throttling does not skew 1% lows.");

        add(List.of("krypton"), "Krypton Reforged", KnownMod.Category.PERFORMANCE,
                Set.of("0.2.3"), Set.of(), Set.of(), "No shared targets; cif3 registers no network channels.");

        add(List.of("gpumemleakfix"), "GPU Memory Leak Fix", KnownMod.Category.PERFORMANCE,
                Set.of("1.20.1-1.8"), Set.of(), Set.of(), "No shared targets.");

        // Three accepted strings: 1.2.7, 1.2.8 and 1.2.8-bugfix.2 each give VERIFIED, but a build
        // such as 1.2.9 gives UNVERIFIED_VERSION.
        add(List.of("gpushift"), "GPUShift", KnownMod.Category.PERFORMANCE,
                Set.of("1.2.7", "1.2.8", "1.2.8-bugfix.2"), Set.of(), Set.of(), "No shared targets.");

        add(List.of("clumps"), "Clumps", KnownMod.Category.PERFORMANCE,
                Set.of("12.0.0.4"), Set.of(), Set.of(), "No shared targets; cif3 does not touch XP orbs or entity merging.");

        add(List.of("packetfixer"), "Packet Fixer", KnownMod.Category.PERFORMANCE,
                Set.of("3.3.2"), Set.of(), Set.of(), "No shared targets; cif3 sends no packets.");

        add(List.of("entityculling"), "Entity Culling", KnownMod.Category.PERFORMANCE,
                Set.of("1.11.3"), Set.of(), Set.of(), "No shared targets.");

        // Because "pregen" is listed under overlaps, statusOf returns OVERLAP for Chunky even when
        // the installed version is the verified 1.3.146. The overlap check runs before the version
        // check.
        add(List.of("chunky"), "Chunky", KnownMod.Category.TOOLING,
                Set.of("1.3.146"), Set.of("pregen"), Set.of(),
                "Chunky is a chunk pre-generator. Running it and cif3 pregen at the same time would compete for the "
                        + "same worker threads, so /cif3 pregen start is refused unless "
                        + "pregen.allow_with_other_pregenerators=true. Using Chunky alone is fine.");

        // With an empty verified set this entry could never reach VERIFIED. Its non-empty overlaps
        // set makes statusOf report OVERLAP for any installed version.
        add(List.of("chunkpregen"), "Chunk Pregenerator", KnownMod.Category.TOOLING,
                Set.of(), Set.of("pregen"), Set.of(),
                "Chunk pre-generator; same rule as Chunky.");

        // Also TOOLING, but with no overlaps, so unlike Chunky its status depends only on whether
        // the installed version is exactly 1.10.53.
        add(List.of("spark"), "spark", KnownMod.Category.TOOLING,
                Set.of("1.10.53"), Set.of(), Set.of(),
                "Complementary: spark samples call stacks; cif3 reports per-entity-type / per-feature totals. Both can run together.");

        // ===== World generation / structures =====

        add(List.of("biomesoplenty"), "Biomes O' Plenty", KnownMod.Category.WORLDGEN,
                Set.of("18.0.0.592"), Set.of(), Set.of(),
                "No mixins on cif3 hook targets. Biome placement is never altered by cif3.");

        add(List.of("terrablender"), "TerraBlender", KnownMod.Category.WORLDGEN,
                Set.of("3.0.1.10", "3.0.1.11"), Set.of(), Set.of(),
                "No mixins on cif3 hook targets. cif3 does not touch biome sources or climate sampling.");

        // Empty verified, overlap and conflict sets make statusOf fall through every check and
        // report UNVERIFIED_VERSION for whatever version is installed.
        add(List.of("tectonic"), "Tectonic", KnownMod.Category.WORLDGEN,
                Set.of(), Set.of(), Set.of(),
                "Not installed in the test environment; not scanned. Expected to be unaffected (cif3 never edits density functions).");

        // Same empty sets as Tectonic, so any installed Terralith version is reported as
        // UNVERIFIED_VERSION.
        add(List.of("terralith"), "Terralith", KnownMod.Category.WORLDGEN,
                Set.of(), Set.of(), Set.of(),
                "Not installed in the test environment; not scanned. Data-driven worldgen is only measured, never changed.");

        add(List.of("yungsapi"), "YUNG's API", KnownMod.Category.WORLDGEN,
                Set.of("1.20-Forge-4.0.6"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        // Each row: mod id, display name, verified version.
        for (String[] yung : new String[][]{
                {"betterdungeons", "YUNG's Better Dungeons", "1.20-Forge-4.0.4"},
                {"bettermineshafts", "YUNG's Better Mineshafts", "1.20-Forge-4.0.4"},
                {"betterstrongholds", "YUNG's Better Strongholds", "1.20-Forge-4.0.3"},
                {"betterdeserttemples", "YUNG's Better Desert Temples", "1.20-Forge-3.0.3"},
                {"betterjungletemples", "YUNG's Better Jungle Temples", "1.20-Forge-2.0.5"},
                {"betteroceanmonuments", "YUNG's Better Ocean Monuments", "1.20-Forge-3.0.4"},
                {"betterfortresses", "YUNG's Better Nether Fortresses", "1.20-Forge-2.0.6"},
                {"betterendisland", "YUNG's Better End Island", "1.20-Forge-2.0.6"},
                {"betterwitchhuts", "YUNG's Better Witch Huts", "1.20-Forge-3.0.3"},
                {"yungsbridges", "YUNG's Bridges", "1.20-Forge-4.0.3"},
                {"yungsextras", "YUNG's Extras", "1.20-Forge-4.0.3"},
        }) {
            // Each row becomes one entry with a single id from column 0, the display name from
            // column 1 and exactly one verified version from column 2. All rows share the same
            // note. A row with fewer than three strings would throw during class initialization
            // and leave the class unusable.
            add(List.of(yung[0]), yung[1], KnownMod.Category.WORLDGEN, Set.of(yung[2]), Set.of(), Set.of(),
                    "No mixins on cif3 hook targets.");
        }

        add(List.of("dungeons_arise"), "When Dungeons Arise", KnownMod.Category.WORLDGEN,
                Set.of("2.1.58-1.20.x"), Set.of(), Set.of(),
                "Data-driven structures; no mixins on cif3 hook targets.");

        add(List.of("dungeons_arise_seven_seas"), "When Dungeons Arise: Seven Seas", KnownMod.Category.WORLDGEN,
                Set.of("1.0.2"), Set.of(), Set.of(),
                "Data-driven structures; no mixins on cif3 hook targets.");

        add(List.of("repurposed_structures"), "Repurposed Structures", KnownMod.Category.WORLDGEN,
                Set.of("7.1.25+1.20.1-forge"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("mr_dungeons_andtaverns"), "Dungeons and Taverns", KnownMod.Category.WORLDGEN,
                Set.of("3.0.3.f"), Set.of(), Set.of(), "Datapack mod; no code.");

        add(List.of("dungeoncrawl"), "Dungeon Crawl", KnownMod.Category.WORLDGEN,
                Set.of("2.3.15"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("structory"), "Structory", KnownMod.Category.WORLDGEN,
                Set.of("1.3.5"), Set.of(), Set.of(), "Datapack-style mod; no code.");

        // Either of the two exact strings yields VERIFIED; any other version string gives
        // UNVERIFIED_VERSION.
        add(List.of("t_and_t"), "Towns and Towers", KnownMod.Category.WORLDGEN,
                Set.of("1.10.2", "0.0NONE"), Set.of(), Set.of(), "Datapack-style mod; no code.");

        add(List.of("mvs"), "Moog's Voyager Structures", KnownMod.Category.WORLDGEN,
                Set.of("5.1.3"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("moogs_structures"), "Moog's Structure Lib", KnownMod.Category.WORLDGEN,
                Set.of("3.4.2"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("explorify"), "Explorify", KnownMod.Category.WORLDGEN,
                Set.of("1.6.5"), Set.of(), Set.of(), "Datapack-style mod; no code.");

        add(List.of("lithostitched"), "Lithostitched", KnownMod.Category.WORLDGEN,
                Set.of("1.4.11"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("structure_gel"), "Structure Gel API", KnownMod.Category.WORLDGEN,
                Set.of("2.16.2"), Set.of(), Set.of(),
                "Injects into Structure#generate (cancellable). cif3 does not hook Structure#generate for exactly this reason.");

        // This note and Structure Essentials below name StructureStart#placeInChunk, which also
        // appears in HOOK_TARGETS. That shared target is the reason these notes explain stacking.
        add(List.of("blueprint"), "Blueprint", KnownMod.Category.WORLDGEN,
                Set.of("7.1.5"), Set.of(), Set.of(),
                "Injects into StructureStart#placeInChunk; cif3 also injects there (HEAD/RETURN timing only). "
                        + "Injectors stack; the cif3 timer tolerates cancelled calls.");

        add(List.of("structureessentials"), "Structure Essentials", KnownMod.Category.WORLDGEN,
                Set.of("1.20.1-5.0"), Set.of(), Set.of(),
                "Redirects a call inside PlacedFeature#placeWithBiomeCheck and times StructureStart#placeInChunk "
                        + "itself. cif3 only injects at HEAD/RETURN, which stacks with both.");

        // Filed under LIBRARY although it sits in the world generation block. The category comes
        // from this argument, not from the section comment above.
        add(List.of("zeta"), "Zeta", KnownMod.Category.LIBRARY,
                Set.of("1.0-31"), Set.of(), Set.of(),
                "Injects into StructureStart#placeInChunk; stacks with the cif3 timing inject.");

        // ===== Mobs, environment and libraries =====

        add(List.of("extremenaturaldisasters"), "Extreme Natural Disasters", KnownMod.Category.ENVIRONMENT,
                Set.of("1.5"), Set.of(), Set.of(),
                "Injects into NoiseBasedChunkGenerator#buildSurface; cif3 does not hook that method.");

        add(List.of("born_in_chaos_v1"), "Born in Chaos", KnownMod.Category.MOBS,
                Set.of("1.7.5"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("weather2"), "Weather, Storms & Tornadoes", KnownMod.Category.ENVIRONMENT,
                Set.of("1.20.1-2.8.3"), Set.of(), Set.of(),
                "No mixins on cif3 hook targets. cif3 never changes weather, storms or particle counts.");

        add(List.of("coroutil"), "CoroUtil", KnownMod.Category.LIBRARY,
                Set.of("1.20.1-1.3.7"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("physicsmod"), "Physics Mod", KnownMod.Category.ENVIRONMENT,
                Set.of("3.0.15", "3.0.20"), Set.of(), Set.of(),
                "No mixins on cif3 hook targets; cif3 has no client-side code that touches entities or particles.");

        add(List.of("physicsside"), "Physics Side", KnownMod.Category.ENVIRONMENT,
                Set.of("1.1.1", "1.2.0"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("geckolib"), "GeckoLib", KnownMod.Category.LIBRARY,
                Set.of("4.8.4"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("citadel"), "Citadel", KnownMod.Category.LIBRARY,
                Set.of("2.6.3"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("alexscaves"), "Alex's Caves", KnownMod.Category.MOBS,
                Set.of("2.0.2"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("cataclysm"), "L_Ender's Cataclysm", KnownMod.Category.MOBS,
                Set.of("3.31"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("mowziesmobs"), "Mowzie's Mobs", KnownMod.Category.MOBS,
                Set.of("1.8.2"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("improvedmobs"), "Improved Mobs", KnownMod.Category.MOBS,
                Set.of("1.20.1-1.13.7"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("zombieawareness"), "Zombie Awareness", KnownMod.Category.MOBS,
                Set.of("1.20.1-1.13.1"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("naturalist"), "Naturalist", KnownMod.Category.MOBS,
                Set.of("5.0pre2"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("irons_spellbooks"), "Iron's Spells 'n Spellbooks", KnownMod.Category.MOBS,
                Set.of("1.20.1-3.16.3"), Set.of(), Set.of(), "No mixins on cif3 hook targets.");

        add(List.of("goety"), "Goety", KnownMod.Category.MOBS,
                Set.of("2.5.59.2"), Set.of(), Set.of(),
                "Injects into ServerLevel#tickNonPassenger; stacks with the cif3 timing inject.");

        add(List.of("tickrateapi"), "TickrateAPI", KnownMod.Category.LIBRARY,
                Set.of("6.0.5"), Set.of(), Set.of(),
                "Wraps ServerLevel#tickNonPassenger (MixinExtras @WrapMethod). The cif3 inject sits inside the "
                        + "wrapped body, so entity times reflect ticks that actually ran.");

        // The last add call, so this entry is the final element of all().
        add(List.of("ending_library"), "EndingLibrary", KnownMod.Category.LIBRARY,
                Set.of("2.2.1fix"), Set.of(), Set.of(),
                "Uses WrapWithCondition around entity ticking and touches ServerFunctionManager; "
                        + "no overwrite of cif3 targets.");
    }

    /**
     * Never instantiated; all state and behavior are static, and the table lives as long as the
     * class is loaded.
     */
    private CompatDatabase() {
    }

    /**
     * Builds one KnownMod and registers it under each of its ids. The sets passed in are Set.of
     * literals from the initializer, so they cannot be modified afterwards.
     */
    private static void add(List<String> ids, String name, KnownMod.Category cat, Set<String> verified,
                            Set<String> overlaps, Set<String> conflicts, String note) {
        KnownMod m = new KnownMod(ids, name, cat, verified, overlaps, conflicts, note);
        // Added once, outside the id loop, so ALL keeps one element per call even when ids holds
        // aliases.
        ALL.add(m);
        // An empty ids list would still add the entry to ALL, but find could never reach it.
        for (String id : ids) {
            BY_ID.put(id, m);
        }
    }

    /** Returns the database entry for a mod id (alias-aware), or null if unknown. */
    public static KnownMod find(String modId) {
        // Matches the exact, case-sensitive string against every primary id and alias. An unlisted
        // id yields null, which statusOf maps to UNKNOWN.
        return BY_ID.get(modId);
    }

    public static List<KnownMod> all() {
        // Returns a read-only view over ALL rather than a copy. The view keeps initializer order,
        // and any mutating call on it throws UnsupportedOperationException.
        return Collections.unmodifiableList(ALL);
    }

    /**
     * Checks run in a fixed priority: missing entry, then conflicts, then overlaps, then the exact
     * version match. The first check that applies decides the result.
     */
    public static CompatStatus statusOf(KnownMod known, String installedVersion) {
        // runtimeScan passes find's result straight in, so any installed id absent from BY_ID ends
        // up here as UNKNOWN.
        if (known == null) {
            return CompatStatus.UNKNOWN;
        }
        // Conflicts outrank everything else, so a listed conflict hides both overlaps and a
        // matching verified version.
        if (!known.conflicts().isEmpty()) {
            return CompatStatus.CONFLICT;
        }
        // For example, Chunky at 1.3.146 has an empty conflicts set and overlaps {"pregen"}, so it
        // stops here as OVERLAP and never reaches the version check.
        if (!known.overlaps().isEmpty()) {
            return CompatStatus.OVERLAP;
        }
        // Set.contains compares exact strings with no notion of version ranges. ModernFix
        // 5.27.89+mc1.20.1 matches, but 5.27.90+mc1.20.1 does not. Sets built by Set.of throw
        // NullPointerException on contains(null), so installedVersion must be non-null.
        // runtimeScan meets this because String.valueOf never returns null.
        if (known.verifiedVersions().contains(installedVersion)) {
            return CompatStatus.VERIFIED;
        }
        // Reached for a listed mod with no conflicts or overlaps whose version string is not in
        // the verified set, including every entry whose verified set is empty.
        return CompatStatus.UNVERIFIED_VERSION;
    }
}
