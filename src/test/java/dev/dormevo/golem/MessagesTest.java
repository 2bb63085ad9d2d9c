/*
 * Checks that both message files hold every key the main sources ask for, that placeholder values
 * come out as literal text, and that LearnKey pseudonyms stay stable per data folder. askedKeys
 * reads source text: CALL marks where a key argument starts, a bracket-depth walk finds where it
 * ends, and LITERAL collects every string literal in between, so both branches of a ternary count.
 */
package dev.dormevo.golem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {
    /**
     * The reply alternative also consumes the first argument and its comma, so in reply(sender,
     * "usage") the match ends just before "usage".
     */
    private static final Pattern CALL = Pattern.compile("\\b(?:plain|prefixed|component)\\(|\\breply\\([^,()]*,");
    /**
     * Captures only literals with no quote or backslash inside.
     */
    private static final Pattern LITERAL = Pattern.compile("\"([^\"\\\\]*)\"");

    private static YamlConfiguration texts(String language) {
        var input = MessagesTest.class.getResourceAsStream("/messages_" + language + ".yml");
        return YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
    }

    /** Keys in the key argument of each Messages call and GolemCommand.reply, ternaries included. */
    private static Set<String> askedKeys() throws IOException {
        // "prefix" is checked whether or not the scan finds it; the sorted set keeps failure
        // messages in key order.
        var keys = new TreeSet<String>(Set.of("prefix"));
        try (var files = Files.walk(Path.of("src/main/java"))) {
            for (var file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                Matcher call = CALL.matcher(source);
                while (call.find()) {
                    int end = call.end();
                    // depth-- == 0 tests before decrementing, so only the bracket that closes the
                    // call stops the walk, and a comma stops it only at depth zero. In plain(ok ?
                    // "word-yes" : "word-no", "n", f(a, b)) it stops at the first comma, keeping
                    // both words.
                    for (int depth = 0; end < source.length(); end++) {
                        char c = source.charAt(end);
                        if (c == '(') depth++;
                        else if (c == ')' && depth-- == 0 || c == ',' && depth == 0) break;
                    }
                    var literal = LITERAL.matcher(source.substring(call.end(), end));
                    while (literal.find()) keys.add(literal.group(1));
                }
            }
        }
        return keys;
    }

    @Test
    void bothFilesHoldEveryKeyTheCodeAsksFor() throws IOException {
        var keys = askedKeys();
        // The scan sees plain calls, ternaries and GolemCommand.reply.
        assertTrue(keys.containsAll(Set.of("log-no-key", "action-kick", "usage", "word-no")), keys::toString);
        for (var language : new String[] {"ru", "en"}) {
            var texts = texts(language);
            var missing = new TreeSet<String>();
            // getString gives null for an absent key, so a key missing from one file is reported
            // under that language only.
            for (var key : keys) if (texts.getString(key) == null) missing.add(key);
            assertEquals(Set.of(), missing, language);
        }
    }

    @Test
    void placeholdersStayPlainText() {
        var messages = new Messages(texts("en"));
        // Tags, a legacy colour code and a click action must all survive character for character,
        // so none may be read as formatting.
        String name = "<red>&cEvil</red><click:run_command:/op>";
        assertEquals("Player " + name + " not found.", messages.plain("unknown-player", "player", name));
        assertEquals("[Golem] " + name, PlainTextComponentSerializer.plainText()
            .serialize(messages.prefixed("info-head", "player", name)));
        // An unknown key comes back as the key itself.
        assertEquals("no-such-key", messages.plain("no-such-key"));
    }

    @Test
    void learnKeyIsStablePerFolder(@TempDir Path one, @TempDir Path two) {
        var id = UUID.randomUUID();
        String pseudonym = LearnKey.load(one).of(id);
        assertTrue(pseudonym.matches("[0-9a-f]{64}"), pseudonym);
        // Reloading the same folder gives the same pseudonym; another folder or another UUID gives
        // a different one.
        assertEquals(pseudonym, LearnKey.load(one).of(id));
        assertNotEquals(pseudonym, LearnKey.load(two).of(id));
        assertNotEquals(pseudonym, LearnKey.load(one).of(UUID.randomUUID()));
    }
}
