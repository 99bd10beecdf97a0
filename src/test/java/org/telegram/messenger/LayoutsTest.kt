package org.telegram.messenger

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.xmlpull.v1.XmlPullParser

/** Every layout of the app inflates with the ids it declares, and every view binding finds the views it binds. */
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
            // the adapters look their views up by id: each id in the layout is found in the inflated tree
            val xml = context.resources.getLayout(layout.getInt(null))
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                val id = if (xml.eventType == XmlPullParser.START_TAG) xml.getAttributeResourceValue(ANDROID, "id", 0) else 0
                if (id != 0) assertNotNull("${layout.name}: ${context.resources.getResourceEntryName(id)}", root.findViewById(id))
            }
            // the adapters' item layouts are read through R.layout; the others have a view binding
            if (layout.name.startsWith("fork_recycle_item_") || layout.name == "fork_section_view") continue
            val bindingName = layout.name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) } + "Binding"
            val binding = Class.forName("org.telegram.messenger.databinding.$bindingName")
            // bind() throws when a view it binds is missing
            val bound = binding.getMethod("bind", View::class.java).invoke(null, root) as ViewBinding
            assertTrue(layout.name, bound.root === root)
        }
    }

    private companion object {
        const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
