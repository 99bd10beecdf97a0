package com.dalsaLix.storage.data.locale.db.dao.main

import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao

abstract class TopicsDao : BaseAccountSettingsDao {
    /**
     * Must match the actual table name, since it is returned as a plain string.
     */
    override fun getTableName(): String = "TopicDb"
    /**
     * Must name an existing column of TopicDb.
     */
    override fun getSubPrimaryKey(): String = "topicId"
}
