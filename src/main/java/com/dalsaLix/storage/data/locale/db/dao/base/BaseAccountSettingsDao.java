package com.dalsaLix.storage.data.locale.db.dao.base;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/**
 * Each implementation supplies its own table and key names, so raw queries can be built against
 * that table. Declared in Java so that the managers read the names as properties.
 */
public interface BaseAccountSettingsDao<T> {

    String getTableName();

    String getSubPrimaryKey();

    List<T> getUserData(SupportSQLiteQuery sql);

    void insertOrReplace(List<T> list);

    int deleteUserDataByPrimaryKeys(SupportSQLiteQuery sql);

    int clearUserData(SupportSQLiteQuery sql);
}
