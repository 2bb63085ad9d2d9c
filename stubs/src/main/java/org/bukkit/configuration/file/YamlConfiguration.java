// Stand-in of the Paper API for the test host: a FileConfiguration read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        super(null);
    }

    private YamlConfiguration(Map<?, ?> root) {
        super(root);
    }

    /** The document of `reader`; an unreadable one gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        try {
            return new YamlConfiguration(new Yaml().load(reader) instanceof Map<?, ?> map ? map : null);
        } catch (YAMLException failed) {
            System.err.println("Cannot load configuration: " + failed.getMessage());
            return new YamlConfiguration();
        }
    }
}
