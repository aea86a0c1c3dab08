/*
 * Deletes a directory tree in a single walk: each file is removed when it is visited, and each
 * directory is removed right after its contents, so every directory is already empty when its own
 * delete runs.
 */
package com.drasalix.other;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class FilesUtils {

    /**
     * Deletes the directory with everything it holds.
     */
    public static void deleteDirectoryRecursively(Path directory) throws IOException {
        // walkFileTree does not follow symbolic links by default, so a link is deleted itself and
        // its target is left alone.
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // A non-null exc means listing this directory failed; rethrowing it ends the walk
                // and leaves the directory in place.
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
