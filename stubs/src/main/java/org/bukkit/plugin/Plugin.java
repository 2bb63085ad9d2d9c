// Stand-in of the Paper API for the test host: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    PluginDescriptionFile getDescription();

    default String getName() {
        return getDescription().getName();
    }

    Logger getLogger();
    File getDataFolder();
}
