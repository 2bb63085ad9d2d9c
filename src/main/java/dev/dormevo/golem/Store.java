package dev.dormevo.golem;

import dev.dormevo.golem.verdict.Dossier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.logging.Logger;

// One file per person, players/<uuid>.dat.
final class Store {
    private final Path folder;
    private final Logger log;

    Store(Path dataFolder, Logger log) {
        this.folder = dataFolder.resolve("players");
        this.log = log;
    }

    // The saved dossier, or null if there is no usable one. A dossier that fails to read or
    // parse is logged and treated as absent.
    Dossier load(UUID player) {
        Path file = folder.resolve(player + ".dat");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Dossier.fromBytes(Files.readAllBytes(file));
        } catch (IOException | RuntimeException bad) {
            log.warning("players/" + player + ".dat unreadable, starting over: " + bad);
            return null;
        }
    }

    // An empty dossier with no bans is deleted rather than written.
    void save(UUID player, Dossier dossier) {
        Path file = folder.resolve(player + ".dat");
        try {
            // An empty dossier is deleted only when it also has no bans, so a ban record alone
            // keeps the file.
            if (dossier.empty() && dossier.bans() == 0) {
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(folder);
            // Temp file + atomic move: a crash mid-save must never truncate the saved dossier.
            Path tmp = folder.resolve(player + ".dat.tmp");
            Files.write(tmp, dossier.toBytes());
            // A filesystem that cannot move atomically throws an IOException here. The failure is
            // logged and the old file stays.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException problem) {
            log.warning("players/" + player + ".dat not saved: " + problem);
        }
    }
}
