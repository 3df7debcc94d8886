package ru.solredex.lenta

/**
 * Formats of the values the APIs send: durations, view counts and dates.
 */
object ApiUtils {
    /** 75 → "1:15", 3725 → "1:02:05". */
    fun formatDuration(seconds: Int): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** 999 → "999", 1500 → "1,5 тыс.", 2300000 → "2,3 млн". */
    fun formatHits(hits: Long): String = when {
        hits < 1_000 -> hits.toString()
        hits < 999_950 -> short(hits / 1_000.0) + " тыс."  // 999 950 rounds to "1 млн"
        else -> short(hits / 1_000_000.0) + " млн"
    }

    private fun short(value: Double): String =
        "%.1f".format(java.util.Locale.US, value).removeSuffix(".0").replace('.', ',')

    private val isoDate = Regex("""^(\d{4})-(\d{2})-(\d{2})(?:[T ].*)?$""")

    /** "2024-05-17T12:30:00" (also with a zone or fraction) → "17.05.2024"; unreadable text as is. */
    fun formatDateFromAPI(date: String): String {
        val (y, m, d) = isoDate.find(date)?.destructured ?: return date
        return "$d.$m.$y"
    }
}
