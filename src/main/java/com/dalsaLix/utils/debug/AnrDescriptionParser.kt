package com.dalsaLix.utils.debug

/**
 * Turns an [android.app.ApplicationExitInfo] description of an ANR into a coarse
 * category plus an optional subject (the component that timed out).
 *
 * The description is not a rigid format — it is a human-readable sentence the OS
 * assembles per ANR type, with the component name embedded as `cmp=<pkg>/<cls>`,
 * `<pkg>/<cls>`, or an intent description like `act=com.foo.BAR`. Parsing is
 * best-effort; an unrecognized string maps to `kind="other"` with `subject=null`.
 */
object AnrDescriptionParser {
    data class AnrDescription(
        val kind: String,
        val subject: String?,
    )

    fun parse(description: String?): AnrDescription {
        val text = description.orEmpty()
        /**
         * Kinds match on the lowercased copy, while subjects come from the original text so class
         * names keep their case.
         */
        val lower = text.lowercase()

        val kind =
            when {
                lower.contains("input dispatching timed out") ||
                    lower.contains("keydispatchingtimedout") -> "input"
                lower.contains("failed to complete startup") -> "startup"
                lower.contains("broadcast of intent") -> "broadcast"
                lower.contains("startforegroundservice") ||
                    lower.contains("foreground service") -> "fgs"
                lower.contains("executing service") -> "service"
                lower.contains("contentprovider") ||
                    lower.contains("content provider") -> "provider"
                lower.contains("onstartjob") ||
                    lower.contains("onstopjob") -> "job"
                else -> "other"
            }

        val subject =
            when (kind) {
                "input", "startup", "other" -> null
                // A broadcast may note an intent action; fall back to a component
                // name if present in the string.
                "broadcast" ->
                    ACTION
                        .find(text)
                        ?.groupValues
                        ?.get(1)
                        ?: INTENT_COMPONENT
                            .find(text)
                            ?.groupValues
                            ?.get(1)
                // The other kinds carry a ComponentName as a `<pkg>/<cls>` token.
                else -> componentOf(text)
            }

        return AnrDescription(kind = kind, subject = subject)
    }

    /** Pulls the class name out of a `<pkg>/<cls>` token, if present. */
    private fun componentOf(text: String): String? = COMPONENT.find(text)?.groupValues?.get(1)

    // `act=com.foo.BAR` preceded by whitespace or `{`; captures the action string.
    private val ACTION = Regex("""(?<=[\s{])act=([\w.$]+)""")

    // `cmp=<pkg>/<cls>`; captures the class (subject) component.
    private val INTENT_COMPONENT = Regex("""(?<=\s)cmp=[\w.]+/([\w.$]+)""")

    // Bare `<pkg>/<cls>`; captures the class component.
    private val COMPONENT = Regex("""[\w.]+/([\w.$]+)""")
}
