package com.dalsaLix.storage.domain.utils.system

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import java.io.InputStream

interface ResourceManager {
    fun getString(@StringRes id: Int, vararg args: Any): String

    fun getColor(@ColorRes id: Int): Int

    fun getDrawable(@DrawableRes id: Int): Drawable

    fun getRaw(@RawRes id: Int): InputStream
}
