package com.dalsaLix.storage.data.network.handlers.impl

/** The to-do backend's failed responses; their codes map to ToDoErrorStatus like every other area's. */
class ToDoFirebaseErrorHandler : FirebaseFunctionsErrorHandler()
