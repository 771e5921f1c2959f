package TalviVia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of a configuration file in properties form. No file, or "", means no settings;
 * a file that cannot be read gives no settings either.
 */
public class ConnectorProperties extends Properties {
    public ConnectorProperties(String configFile) {
        if (configFile != null && configFile.length() > 0) {
            try (InputStream in = new FileInputStream(configFile)) {
                load(in);
            } catch (IOException ignored) {
            }
        }
    }
}
