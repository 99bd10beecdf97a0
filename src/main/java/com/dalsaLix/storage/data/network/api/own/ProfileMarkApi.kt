package com.dalsaLix.storage.data.network.api.own

/** The profile marks backend; the network module provides it, and its repository is not written yet. */
interface ProfileMarkApi
