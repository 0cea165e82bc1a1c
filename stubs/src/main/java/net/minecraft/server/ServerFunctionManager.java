// Stand-in for Minecraft's ServerFunctionManager (the host is not served by a registry here).
package net.minecraft.server;

import net.minecraft.commands.CommandFunction;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** Runs datapack functions: {@code <world>/datapacks/<pack>/data/<ns>/functions/<path>.mcfunction}. */
public class ServerFunctionManager {

    private final MinecraftServer server;

    public ServerFunctionManager(MinecraftServer server) {
        this.server = server;
    }

    public Optional<CommandFunction> get(ResourceLocation id) {
        // This stub reads the file from disk on every call, whereas vanilla looks the function up
        // among those loaded with the datapacks at reload.
        Path packs = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("datapacks");
        if (!Files.isDirectory(packs)) {
            return Optional.empty();
        }
        try (Stream<Path> all = Files.list(packs)) {
            for (Path pack : all.sorted().toList()) {
                Path f = pack.resolve("data").resolve(id.m_135827_()).resolve("functions").resolve(id.getPath() + ".mcfunction");
                if (Files.isRegularFile(f)) {
                    List<String> lines = Files.readAllLines(f).stream()
                            .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
                    return Optional.of(new CommandFunction(id, lines));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Optional.empty();
    }

    /** Runs each line of the function as a command; returns the number of lines run. */
    public int execute(CommandFunction function, CommandSourceStack source, TraceCallbacks tracer) {
        int n = 0;
        for (String line : function.lines()) {
            server.getCommands().performPrefixedCommand(source, line);
            n++;
        }
        return n;
    }

    public interface TraceCallbacks {
    }
}
