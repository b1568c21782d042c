/*
 * Cross-checks packaged metadata against code. The mods.toml must carry JellyY3Mod's id and
 * version and name a mixin config. That config's client list must hold four names, each a class
 * file in the mixin package carrying the Mixin annotation's type descriptor. Resources come from
 * the test classpath and are searched with regular expressions rather than parsed.
 */
package torvador.xbob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixin;

class ModMetadataTest {

    static String resource(String name) throws IOException {
        try (InputStream in = ModMetadataTest.class.getResourceAsStream("/" + name)) {
            assertNotNull(in, name);
            // ISO-8859-1 maps every byte to one char, so a binary class file reads as a string
            // without decoding errors and its ASCII descriptors stay searchable.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    static String first(String pattern, String text) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        // When nothing matches, this fails with the pattern as its message. Otherwise group 1 of
        // the first match is returned, so the first modId or version line in the file wins.
        assertFalse(!matcher.find(), pattern);
        return matcher.group(1);
    }

    @Test
    void modsTomlNamesTheModAndEveryListedMixinExists() throws Exception {
        String toml = resource("META-INF/neoforge.mods.toml");
        assertEquals(JellyY3Mod.MODID, first("modId\\s*=\\s*\"([^\"]+)\"", toml));
        assertEquals(JellyY3Mod.VERSION, first("version\\s*=\\s*\"([^\"]+)\"", toml));
        String mixinConfig = first("config\\s*=\\s*\"([^\"]+)\"", toml);

        String json = resource(mixinConfig);
        String mixinPackage = first("\"package\"\\s*:\\s*\"([^\"]+)\"", json);
        // The array body is captured up to the first closing bracket, and each quoted word inside
        // it becomes one mixin name.
        List<String> client = Pattern.compile("\"(\\w+)\"").matcher(first("\"client\"\\s*:\\s*\\[([^\\]]*)]", json))
                .results().map(result -> result.group(1)).toList();
        assertEquals(4, client.size());
        // @Mixin is kept in the class file only, not at run time.
        for (String name : client) {
            String classFile = resource(mixinPackage.replace('.', '/') + "/" + name + ".class");
            // The search string is the annotation's type descriptor, built from its class name
            // with slashes and an L prefix.
            assertTrue(classFile.contains("L" + Mixin.class.getName().replace('.', '/') + ";"), name);
        }
    }
}
