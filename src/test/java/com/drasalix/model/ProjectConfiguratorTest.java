/*
 * Checks ProjectConfigurator.configure against a small host project built in a temporary folder.
 * configure should link a module folder into settings.gradle and build.gradle through placeholder
 * comments. It should also copy the tool's xml_data.xml into a raw folder under every res
 * directory of the host.
 */
package com.drasalix.model;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectConfiguratorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void backslashesBecomeSlashesAndOlderXmlDataIsOverwrittenInEveryRes() throws Exception {
        // The module path resolves C:\\work under root; where backslash is an ordinary name
        // character, the expected projectDir shows it turned into a slash.
        Path root = temp.getRoot().toPath();
        Path host = root.resolve("host");
        Path tool = root.resolve("tool");
        write(tool.resolve("xml_data.xml"), "new");
        write(host.resolve("settings.gradle"), "//_LINK_PLACEHOLDER__");
        // Only the placeholder line is replaced; the line before it and its trailing newline are
        // kept.
        write(host.resolve("lib/build.gradle"), "a\n//_DEPENDENCY_PLACEHOLDER__\n");
        write(host.resolve("lib/src/main/res/raw/xml_data.xml"), "old");
        // app/res has no raw folder, so configure must create one to write xml_data.xml there.
        Files.createDirectories(host.resolve("app/res"));

        new ProjectConfigurator().configure(host, root.resolve("C:\\work"), tool);

        assertEquals("include ':module' \n\t  project(':module').projectDir = new File('" + root + "/C:/work')",
                read(host.resolve("settings.gradle")));
        assertEquals("a\ncompile project (':module')\n", read(host.resolve("lib/build.gradle")));
        assertEquals("new", read(host.resolve("lib/src/main/res/raw/xml_data.xml")));
        assertEquals("new", read(host.resolve("app/res/raw/xml_data.xml")));
    }
}
