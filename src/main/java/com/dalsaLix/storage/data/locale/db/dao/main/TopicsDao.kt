/*
 * Points `BaseAccountSettingsDao` at the `TopicDb` table, with `topicId` as the sub primary key
 * for topic rows.
 */
package com.dalsaLix.storage.data.locale.db.dao.main

import com.dalsaLix.storage.data.locale.db.dao.base.BaseAccountSettingsDao
import com.dalsaLix.storage.data.locale.db.model.topics.TopicDbEntity

abstract class TopicsDao : BaseAccountSettingsDao<TopicDbEntity> {
    override fun getTableName(): String = "TopicDb"
    override fun getSubPrimaryKey(): String = "topicId"
}
