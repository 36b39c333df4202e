package IxtaTia;

import java.util.Properties;

/**
 * The settings that shape a script's output, read from the engine's configuration.
 */
public class ScriptSettings {
    /**
     * Ends each element written: "linebreak" in the configuration, a newline by default.
     */
    final String lineBreak;

    private ScriptSettings(String lineBreak) {
        this.lineBreak = lineBreak;
    }

    static ScriptSettings from(Properties config) {
        // Only a missing linebreak gives "\n"; an empty one is kept, and elements then end with
        // nothing.
        return new ScriptSettings(config.getProperty("linebreak", "\n"));
    }
}
