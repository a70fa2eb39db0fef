/*
 * Gathers files for a tree walk: directories whose names are excluded are pruned below the root,
 * and regular files of at most 512 KiB whose relative path passes ClueScanner.isScannablePath are
 * kept, until 2000 files stop the walk.
 */
package app.cloud

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Walks a checkout, pruning [ClueScanner.getExcludedDirs] and collecting candidate files. */
internal class FileCollectVisitor(
    private val root: Path,
    private val out: MutableList<Path>,
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // The root is exempt, so a checkout that is itself named "build" is still walked.
        if (dir != root && dir.fileName.toString() in ClueScanner.getExcludedDirs())
            return FileVisitResult.SKIP_SUBTREE
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        // Backslashes become '/' so the `.github/workflows/` prefix check also matches Windows
        // paths.
        val rel = root.relativize(file).toString().replace('\\', '/')
        if (attrs.isRegularFile && attrs.size() <= 512 * 1024L && ClueScanner.isScannablePath(rel))
            out.add(file)
        // Checked after every visited file, so the list stops at 2000 entries.
        return if (out.size >= 2000) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
    }

    /**
     * The default would rethrow; continuing lets one unreadable entry not abort the walk.
     */
    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
        FileVisitResult.CONTINUE
}
