/*
 * Boots the plugin and checks that the help command mentions /manhunt create.
 */
package dev.ixvador;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SmokeTest extends PluginTest {
    @Test
    void help() {
        String out = text(console("manhunt help"));
        assertTrue(out.contains("/manhunt create"), out);
    }
}
