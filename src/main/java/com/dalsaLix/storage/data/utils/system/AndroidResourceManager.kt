/*
 * Serves Android strings, colors, drawables and raw streams to domain code through
 * ResourceManager, reading each from the given Context.
 */
package com.dalsaLix.storage.data.utils.system

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import java.io.InputStream

class AndroidResourceManager(
    private val context: Context,
    private val telegramGateway: TelegramGateway,
) : ResourceManager {

    /**
     * Without args the plain getString is used, so the string is returned without format
     * substitution.
     */
    override fun getString(id: Int, vararg args: Any): String =
        if (args.isEmpty()) context.getString(id) else context.getString(id, *args)

    override fun getColor(id: Int): Int = ContextCompat.getColor(context, id)

    /**
     * Throws IllegalArgumentException when the drawable can't be loaded.
     */
    override fun getDrawable(id: Int): Drawable = requireNotNull(ContextCompat.getDrawable(context, id))

    override fun getRaw(id: Int): InputStream = context.resources.openRawResource(id)
}
