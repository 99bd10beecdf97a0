package org.telegram.messenger

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Every layout of the app inflates, and every view binding finds the views it binds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutsTest {

    @Test
    fun layoutsInflateAndBind() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material_Light)
        val inflater = LayoutInflater.from(context)
        val parent = FrameLayout(context)
        val layouts = R.layout::class.java.fields.filter { it.name.startsWith("fork_") }
        assertTrue(layouts.size >= 32)
        for (layout in layouts) {
            val root = inflater.inflate(layout.getInt(null), parent, false)
            val bindingName = layout.name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) } + "Binding"
            // the adapters' item layouts are read through R.layout; the others have a view binding
            if (layout.name.startsWith("fork_recycle_item_") || layout.name == "fork_section_view") continue
            val binding = Class.forName("org.telegram.messenger.databinding.$bindingName")
            // bind() throws when a view it binds is missing
            val bound = binding.getMethod("bind", View::class.java).invoke(null, root) as ViewBinding
            assertTrue(layout.name, bound.root === root)
        }
    }
}
