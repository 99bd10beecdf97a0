/*
 * Checks that binding one holder twice to the messages filter name provider leaves a single edit
 * listener, so each keystroke reports the new name once. The provider comes from the app's Koin
 * graph, and the holder is inflated from the provider's own layoutId.
 */
package com.dalsaLix.ui.adapter.provider

import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.messages_filter.MessagesFilterNameItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telegram.messenger.R

/** The messages filter's name row. */
@RunWith(RobolectricTestRunner::class)
class MessagesFilterNameProviderTest {

    @Test
    fun aRowBoundAgainReportsEachEditOnce() {
        val provider = KoinJavaComponent.get<MessagesFilterNameProvider>(MessagesFilterNameProvider::class.java)
        val context = RuntimeEnvironment.getApplication()
        val holder = BaseViewHolder(LayoutInflater.from(context).inflate(provider.layoutId, FrameLayout(context), false))
        val names = mutableListOf<String>()
        provider.onNameChangedAction = Callbacks.Callback1 { names += it }
        repeat(2) { provider.convert(holder, MessagesFilterNameItem("Work", maxLength = 30)) }
        // Drops anything the two binds reported, so only the edit below is counted.
        names.clear()

        // "Work" plus "s" gives "Works". A listener left over from the first bind would make the
        // list ["Works", "Works"].
        holder.getView<EditText>(R.id.edit_name).append("s")
        assertEquals(listOf("Works"), names)
    }
}
