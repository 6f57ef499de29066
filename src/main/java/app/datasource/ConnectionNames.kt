package app.datasource

import com.altatix.datasource.connection.ConnectionProfile

/**
 * Turns connection names into identifiers.
 */
object ConnectionNames {

  /**
   * Assigns each profile a unique identifier, keyed by the profile's id.
   *
   * Names starting with a digit get a `db_` prefix. A repeated name gets `_2`, `_3` and so on
   * for each one after the first.
   *
   * Ordered by [ConnectionProfile.createdAt], then by id, so the same profile gets the
   * same suffix every time.
   */
  fun assignNames(profiles: List<ConnectionProfile>): Map<String, String> {
    val assignedNames = mutableMapOf<String, Int>()
    val result = mutableMapOf<String, String>()

    // Sorting first keeps suffixes stable whatever order the list arrives in. The id breaks ties
    // on an equal createdAt.
    val orderedByCreation =
      profiles.sortedWith(compareBy<ConnectionProfile>({ it.createdAt }, { it.id }))
    for (profile in orderedByCreation) {
      val identifier = toIdentifier(profile.name)
      // A name with no ASCII letters or digits falls back to the engine id. The digit check comes
      // after, so it covers either source.
      val baseName =
        identifier.ifEmpty { profile.engine.id }.let {
          if (it.first().isDigit()) "db_${it}" else it
        }
      // merge returns the running count for this base name, so three profiles named "Prod DB" get
      // prod_db, prod_db_2 and prod_db_3.
      // A suffixed name can already be another profile's own, as "prod 2" beside two "prod"; the
      // count then moves on past it.
      var name: String
      do {
        val occurrence = assignedNames.merge(baseName, 1, Int::plus)!!
        name = if (occurrence == 1) baseName else "${baseName}_$occurrence"
      } while (name in result.values)
      result.put(profile.id, name)
    }
    return result
  }

  /**
   * Lowercases the name, keeps letters and digits, and turns each run of other characters into
   * one underscore, with none at the start or the end.
   */
  fun toIdentifier(name: String): String =
    buildString {
      for (ch in name.lowercase()) {
        // Only ASCII a–z and 0–9 are kept, so "  My--Cache 1!" becomes "my_cache_1". The
        // isNotEmpty check stops a leading underscore.
        if (ch in 'a'..'z' || ch in '0'..'9') {
          append(ch)
        } else if (isNotEmpty() && last() != '_') {
          append('_')
        }
      }
    }.trimEnd('_')
}
