package dev.dormevo.golem;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Тексты из messages_ru.yml / messages_en.yml в формате MiniMessage. Каждое {name} получает
 * значение из пар имя/значение и вставляется как простой текст, без разбора форматирования.
 */
final class Messages {
    private final YamlConfiguration texts;

    Messages(YamlConfiguration texts) {
        this.texts = texts;
    }

    /** Тексты языка ("ru" или "en") из jar. */
    static Messages load(JavaPlugin plugin, String language) {
        // Any language other than "en", including null, falls back to the Russian file.
        String file = "messages_" + ("en".equals(language) ? "en" : "ru") + ".yml";
        var input = plugin.getResource(file);
        if (input == null) throw new IllegalStateException(file + " is not in the jar");
        try (var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            return new Messages(YamlConfiguration.loadConfiguration(reader));
        } catch (java.io.IOException failed) {
            throw new java.io.UncheckedIOException(failed);
        }
    }

    /** Текст без форматирования: для лога и подстановок. */
    String plain(String key, Object... nameValuePairs) {
        return PlainTextComponentSerializer.plainText().serialize(component(key, nameValuePairs));
    }

    /** Строка с префиксом файла. */
    Component prefixed(String key, Object... nameValuePairs) {
        return Component.text().append(component("prefix"), component(key, nameValuePairs)).build();
    }

    Component component(String key, Object... nameValuePairs) {
        String text = texts.getString(key);
        // A missing key is shown as the key itself instead of failing.
        if (text == null) return Component.text(key);
        var resolvers = new ArrayList<TagResolver>();
        // Names and values alternate. A trailing name with no value is ignored.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            String name = String.valueOf(nameValuePairs[i]);
            Object value = nameValuePairs[i + 1];
            // Своё имя тега не пересекается со стандартными (<click>, <score>).
            text = text.replace("{" + name + "}", "<v-" + name + ">");
            // Values are inserted literally, so MiniMessage tags inside a player name are shown as
            // typed. A null value shows as a dash.
            resolvers.add(Placeholder.unparsed("v-" + name, value == null ? "—" : String.valueOf(value)));
        }
        // A {name} in the text with no matching pair stays as literal braces.
        return MiniMessage.miniMessage().deserialize(text, TagResolver.resolver(resolvers));
    }
}
