package dev.dormevo.golem.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Host;

/** A fight typed into the host, with the trace file on: Alice sees Bob 2 blocks ahead and hits him. */
class TraceTest {
    @TempDir
    Path work;

    @Test
    void fightIsTraced() throws Exception {
        var folder = Files.createDirectories(work.resolve("plugins/Golem"));
        // The config is written before enable, so the plug-in starts with trace-file on.
        Files.writeString(folder.resolve("config.yml"), "advanced:\n  trace-file: true\n");
        var out = new CopyOnWriteArrayList<String>();
        // Host output is collected so the end of the test can look for packet errors.
        var host = new Host(work, getClass().getClassLoader(), out::add);
        host.enable();
        host.line("join Alice");
        host.line("join Bob");
        int bob = Bukkit.getPlayerExact("Bob").getEntityId();
        // Bob stands 2 blocks ahead (+z, yaw 0); the first tick finds him near and sends the ping
        // that traces him, the second answers it; the attack is traced from the last tick's eye.
        for (var line : List.of("item Alice 0 DIAMOND_SWORD",
                "out Alice SPAWN_ENTITY " + bob + " PLAYER 0.5 64 2.5",
                "in Alice PLAYER_POSITION_AND_ROTATION 0.5 64 0.5 0 0 true", "tick",
                "in Alice PLAYER_ROTATION 0.5 64 0.5 0 1 true", "tick",
                "in Alice INTERACT_ENTITY " + bob + " ATTACK", "in Alice ANIMATION MAIN_HAND", "tick 3"))
            host.line(line);
        // The trace is read only after the host stops, so whatever it writes on shutdown is in it.
        host.stop();

        try (var files = Files.list(work.resolve("plugins/Golem/trace"))) {
            // findFirst takes whichever file the listing gives first, so the folder should hold
            // only this run's trace.
            var trace = Files.readAllLines(files.findFirst().orElseThrow(), StandardCharsets.UTF_8);
            // Offline-mode UUID: the name-based UUID of "OfflinePlayer:" followed by the name.
            var alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
            assertEquals("# dormevo-fights 2", trace.get(0), String.join("\n", trace));
            // The session id is the second field of the S line; the P, T and H lines must carry
            // the same id.
            var sid = trace.get(1).split(" ")[1];
            assertTrue(trace.get(1).startsWith("S " + sid + " Alice " + alice + " - 768 - "), trace.get(1));
            assertTrue(trace.stream().anyMatch(l -> l.matches("P " + sid + " \\d+ \\d+")), "P");
            assertTrue(trace.stream().anyMatch(l -> l.startsWith("T " + sid + " ")
                    && l.contains(" i=diamond_sword o=air a=") && l.contains("| " + bob + ":")), "T");
            // Eye at 65.62 looking 1° down along +z: Bob's box (grown by 0.04) is entered at 1.66.
            assertTrue(trace.stream().anyMatch(l -> l.matches("H " + sid + " \\d+ " + bob + " 1\\.66\\d 3\\.00")), "H");
        }
        // No packet error was logged while the lines ran.
        assertTrue(out.stream().noneMatch(l -> l.contains("Golem: packet")), String.join("\n", out));
    }
}
