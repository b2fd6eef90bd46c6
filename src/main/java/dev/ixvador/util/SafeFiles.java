package dev.ixvador.util;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Small file operations for writing files safely.
 */
public final class SafeFiles {
    private SafeFiles() {
    }

    /**
     * Moves {@code finished} over {@code target}: atomically where the filesystem allows it,
     * plainly where it does not.
     *
     * <p>{@code ATOMIC_MOVE} on a filesystem without it <i>raises</i>
     * {@link AtomicMoveNotSupportedException} rather than falling back itself.
     */
    public static void replace(final Path finished, final Path target) throws IOException {
        try {
            // An atomic move cannot cross filesystems. If finished is on another filesystem than
            // target, the plain move below runs.
            Files.move(finished, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException e) {
            // The filesystem cannot move atomically: fall back to a plain replace.
            Files.move(finished, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
