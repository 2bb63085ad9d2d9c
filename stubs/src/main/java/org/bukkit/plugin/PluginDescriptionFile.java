// Stand-in of the Paper API for the test host: what plugin.yml says (name, version, main, commands).
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> commands;

    /** Host side: from plugin.yml as SnakeYAML reads it. */
    public PluginDescriptionFile(Map<?, ?> yaml) {
        // A missing name, version or main gives null here; Bukkit rejects such a plugin.yml.
        name = text(yaml.get("name"));
        version = text(yaml.get("version"));
        main = text(yaml.get("main"));
        commands = yaml.get("commands") instanceof Map<?, ?> map
            ? map.keySet().stream().map(String::valueOf).toList() : List.of();
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }

    /** Host side: the names of plugin.yml's commands. */
    public List<String> getCommands() { return commands; }
}
