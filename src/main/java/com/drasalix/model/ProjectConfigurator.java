/*
 * Walks a cloned project tree and edits it in place. Files whose names contain "settings" have a
 * placeholder replaced by a Gradle include of ':module', pointing at parentDirectory. Files whose
 * names contain "build" have a placeholder replaced by a compile dependency on that module. Every
 * directory named "res" gets a raw subfolder holding xml_data.xml copied from currentPath. A file
 * without its placeholder is not rewritten, so it keeps its bytes and timestamp.
 */
package com.drasalix.model;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

public class ProjectConfigurator {
    private static final String GRADLE_SETTINGS_NAME = "settings";
    private static final String GRADLE_SETTINGS_PLACEHOLDER = "//_LINK_PLACEHOLDER__";
    /**
     * FILE_PATH is the token later swapped for the module directory; the \n\t splits the result
     * over two lines of the settings file.
     */
    private static final String GRADLE_SETTINGS_VALUE = "include ':module' \n\t  project(':module').projectDir = new File('FILE_PATH')";
    private static final String GRADLE_BUILD_NAME = "build";
    private static final String GRADLE_BUILD_PLACEHOLDER = "//_DEPENDENCY_PLACEHOLDER__";
    private static final String GRADLE_BUILD_VALUE = "compile project (':module')";

    public void configure(Path hostPath, final Path parentDirectory, final Path currentPath) throws IOException {
        Files.walkFileTree(hostPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Names are matched by substring, so any file whose name contains "settings" or
                // "build" is edited; one without the placeholder, such as an icon, is left as it is.
                // A name holding both gets both edits.
                if (file.getFileName().toString().contains(GRADLE_SETTINGS_NAME)) {
                    prepareSettingGradle(file, parentDirectory);
                }
                if (file.getFileName().toString().contains(GRADLE_BUILD_NAME)) {
                    prepareBuildGradle(file);
                }
                return FileVisitResult.CONTINUE;
            }


            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // The name must match exactly, and this runs at every depth, so each "res"
                // directory in the tree receives the copy.
                if (dir.getFileName().toString().equals("res")){
                    Path rawPath = Paths.get(dir.toString(), "raw");
                    if (!Files.exists(rawPath)){
                        Files.createDirectory(rawPath);
                    }
                    // REPLACE_EXISTING lets a rerun overwrite the earlier copy; if xml_data.xml is
                    // absent from currentPath, Files.copy throws NoSuchFileException and the whole
                    // walk ends with it.
                    Files.copy(Paths.get(currentPath.toString(),"xml_data.xml"),
                            Paths.get(rawPath.toString(), "xml_data.xml"), StandardCopyOption.REPLACE_EXISTING);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void prepareBuildGradle(Path file) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String content = new String(Files.readAllBytes(file), charset);
        if (!content.contains(GRADLE_BUILD_PLACEHOLDER)) {
            return;
        }
        // replaceAll reads the placeholder as a regex, but it holds only slashes, underscores and
        // letters, so it matches literally; every occurrence is replaced.
        content = content.replaceAll(GRADLE_BUILD_PLACEHOLDER, GRADLE_BUILD_VALUE);
        Files.write(file, content.getBytes(charset));
    }

    private void prepareSettingGradle(Path file, Path parentDirectory) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String content = new String(Files.readAllBytes(file), charset);
        if (!content.contains(GRADLE_SETTINGS_PLACEHOLDER)) {
            return;
        }
        String resultValue = GRADLE_SETTINGS_VALUE.replace("FILE_PATH", parentDirectory.toString());
        // This must come before replaceAll, which reads a backslash in the replacement as an
        // escape: C:\work\proj would otherwise be written as C:workproj, whereas here it becomes
        // C:/work/proj.
        resultValue = resultValue.replace("\\", "/");
        content = content.replaceAll(GRADLE_SETTINGS_PLACEHOLDER, resultValue);
        Files.write(file, content.getBytes(charset));
    }
}
