package com.privania.compat;

import com.privania.Cif3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Detects installed mods in two stages:
 *
 * <ul>
 *   <li><b>earlyScan()</b> reads {@link LoadingModList}. It returns null when that list
 *       is unavailable, which means unknown, never "nothing present".</li>
 *   <li><b>runtimeScan()</b> reads {@code ModList.get()} and builds the list of installed
 *       mods with their compatibility status.</li>
 * </ul>
 */
public final class CompatScanner {

    /**
     * known is null and status is UNKNOWN for mods that have no database entry.
     */
    public record InstalledMod(String modId, String version, String displayName,
                               KnownMod known, CompatStatus status) {
    }

    /**
     * Each scan replaces this reference as a whole rather than mutating the list, so readers
     * without the lock see either the old list or the new one, never a partly built list.
     */
    private static volatile List<InstalledMod> installed = List.of();
    private static volatile String detectionError;
    private static volatile boolean scanned;

    private CompatScanner() {
    }

    /**
     * Early scan via LoadingModList, mapping mod id to version. Returns null (not an empty
     * map) when the loading list is unavailable.
     */
    public static Map<String, String> earlyScan() {
        try {
            Map<String, String> out = new LinkedHashMap<>();
            // Any failure, including LoadingModList.get() returning null, is caught below and
            // turned into a null result.
            for (ModInfo info : LoadingModList.get().getMods()) {
                out.put(info.getModId(), String.valueOf(info.getVersion()));
            }
            return out;
        } catch (Throwable t) {
            // Null here means the mod list could not be read, which is distinct from an empty map
            // meaning no mods were found.
            return null;
        }
    }

    /** Reads ModList.get(); on failure records the error and logs it (fail-closed). */
    public static synchronized void runtimeScan() {
        // If the loop fails partway, the mods collected so far are still published below.
        List<InstalledMod> list = new ArrayList<>();
        try {
            for (IModInfo info : ModList.get().getMods()) {
                String id = info.getModId();
                String ver = String.valueOf(info.getVersion());
                KnownMod known = CompatDatabase.find(id);
                list.add(new InstalledMod(id, ver, info.getDisplayName(), known, CompatDatabase.statusOf(known, ver)));
            }
            // A successful rescan clears any error left by an earlier failed scan.
            detectionError = null;
        } catch (Throwable t) {
            // Fail-closed: without a detection result, non-diagnostic modules stay disabled.
            detectionError = t.toString();
            Cif3.LOG.error("[cif3] Mod list detection failed; non-diagnostic modules will stay disabled (fail-closed)", t);
        }
        // This assignment runs on both the success and failure paths, so scanned() reports true
        // even when detectionError is set.
        installed = Collections.unmodifiableList(list);
        scanned = true;
    }

    public static List<InstalledMod> installed() {
        return installed;
    }

    public static boolean scanned() {
        return scanned;
    }

    /** Null when detection succeeded; otherwise the failure that forced fail-closed behavior. */
    public static String detectionError() {
        return detectionError;
    }

    /** True when the given mod id was found by the last runtimeScan. */
    public static boolean isLoaded(String modId) {
        // This is a linear search over the published list. It returns false before the first scan
        // or after a scan that failed early.
        for (InstalledMod m : installed) {
            if (m.modId().equals(modId)) {
                return true;
            }
        }
        return false;
    }
}
