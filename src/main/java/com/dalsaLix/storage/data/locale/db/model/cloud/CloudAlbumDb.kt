package com.dalsaLix.storage.data.locale.db.model.cloud

import com.dalsaLix.storage.data.locale.db.model.albums.CloudAlbumDbEntity

/**
 * The cloud album row that CloudAlbumsDao reads from CloudAlbumDb.
 */
typealias CloudAlbumDb = CloudAlbumDbEntity
