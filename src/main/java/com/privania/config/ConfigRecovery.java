package com.privania.config;

import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Recovery for a TOML file that cif3 parses itself (see {@link EarlyConfig}). On a parse failure the
 * broken file is kept as a {@code .broken-<timestamp>} backup and, if given, a replacement text is
 * written in its place.
 */
public final class ConfigRecovery {

    /**
     * Written in place of an unreadable {@code cif3-common.toml}: a minimal valid file that sets
     * {@code general.enabled} to false.
     */
    public static final String DISABLED_COMMON =
            "# The previous cif3-common.toml could not be parsed and was renamed to cif3-common.toml.broken-<time>.\n" +
            "# cif3 is disabled until you fix or delete this file. Set enabled = true (or delete the file) to restore the defaults.\n" +
            "[general]\n" +
            "\tenabled = false\n";

    private ConfigRecovery() {
    }

    /**
     * @return the backup path when the file was moved aside, or {@code null} when the file is missing,
     *         was parsed successfully or could not be moved.
     */
    public static Path recoverIfBroken(Path file, String replacement) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // The parse result is discarded; this only tests whether the file reads as TOML.
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            new TomlParser().parse(r);
            return null;
        } catch (Throwable parseError) {
            try {
                // Second-resolution stamp; two failures in the same second reuse one name, and
                // REPLACE_EXISTING lets the later backup overwrite the earlier.
                String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                Path backup = file.resolveSibling(file.getFileName() + ".broken-" + stamp);
                // Moved before writing so the broken text survives even if the replacement write
                // fails; in that case no file remains and null is returned.
                Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
                if (replacement != null) {
                    Files.writeString(file, replacement, StandardCharsets.UTF_8);
                }
                return backup;
            } catch (IOException io) {
                // Moving or rewriting the file failed; report no backup.
                return null;
            }
        }
    }
}
