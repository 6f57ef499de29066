/*
 * Walks the open folder's readable text files and returns short excerpts around case-insensitive
 * matches of a phrase, doing the blocking file work on the IO dispatcher.
 */
package app.datasource

import com.altatix.client.response.SearchResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.streams.asSequence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Searches the text files of the open folder ([root], none when no folder is open) for a phrase,
 * ignoring case: each hit is a file, the line its excerpt starts at (1-based) and a few lines
 * around the match, at most [MAX_HITS] of them. Hidden folders, large files and binary files are
 * skipped.
 */
class CodeSearch(private val root: () -> Path?) {
    suspend fun search(query: String): SearchResponse = withContext(Dispatchers.IO) {
        // No open folder, or a path that is not a directory, gives an empty response rather than
        // an error.
        val folder = root()?.takeIf { Files.isDirectory(it) } ?: return@withContext SearchResponse(emptyList())
        val hits = mutableListOf<SearchResponse.Hit>()
        Files.walk(folder).use { paths ->
            for (file in paths.asSequence().filter { Files.isRegularFile(it) && Files.size(it) <= MAX_BYTES }.sorted()) {
                val relative = folder.relativize(file)
                // Any segment starting with "." skips the file, so both hidden folders and hidden
                // files are left out.
                if (relative.any { it.name.startsWith(".") }) continue
                val bytes = Files.readAllBytes(file)
                // A zero byte marks the file as binary.
                if (bytes.contains(0)) continue
                val lines = String(bytes, Charsets.UTF_8).lines()
                var shownUntil = -1
                for ((index, line) in lines.withIndex()) {
                    // Lines already inside the last excerpt are skipped, so close matches share
                    // one excerpt instead of repeating text.
                    if (index <= shownUntil || !line.contains(query, ignoreCase = true)) continue
                    val start = maxOf(0, index - 2)
                    shownUntil = minOf(lines.size - 1, index + 3)
                    hits += SearchResponse.Hit(relative.joinToString("/"), start + 1, lines.subList(start, shownUntil + 1).joinToString("\n"))
                    // Stops the whole walk at the twentieth hit.
                    if (hits.size == MAX_HITS) return@withContext SearchResponse(hits)
                }
            }
        }
        SearchResponse(hits)
    }

    private companion object {
        const val MAX_HITS = 20
        const val MAX_BYTES = 1L shl 20
    }
}
