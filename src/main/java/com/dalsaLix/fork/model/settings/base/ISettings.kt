package com.dalsaLix.fork.model.settings.base

/**
 * The settings of one feature manager: an immutable model, changed by copying.
 */
interface ISettings
