package com.dalsaLix.fork.manager.base

import com.dalsaLix.fork.model.settings.base.ISettings

/**
 * A manager whose settings also keep rows in a table. The rows are read once after the settings
 * load, off the main thread.
 */
interface DatabaseReader<S : ISettings> {
    /** Returns the settings with the rows of the table added. */
    fun readDatabase(settings: S): S

    /** Removes the account's rows. */
    fun clearDatabase()
}
