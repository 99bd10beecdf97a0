package com.dalsaLix.storage.data.locale.prefs.model

import kotlinx.serialization.Serializable

/** What the app stored about its last app update request; stored as JSON. */
@Serializable
class RequestAppUpdateMetadata
