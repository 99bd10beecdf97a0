package org.telegram

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.LaunchActivity
import java.io.File

/**
 * Starts the app in its host, Robolectric, and writes what it shows to target/:
 * screen.png (a screenshot) and screen.txt (the view tree).
 * Run: mvn test -Dtest=StartApp
 * On another screen: mvn test -Dtest=StartApp -Dscreen=org.telegram.ui.Wallet.WalletActivity
 * (a BaseFragment with a constructor that takes nothing, presented over the first screen).
 * Reached by taps: mvn test -Dtest=StartApp -Dclicks="Settings,To-do" (each the text of what is tapped, in turn).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // The manifest's androidx.startup provider, as Android creates it when the process starts.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        System.getProperty("screen")?.takeIf { it.isNotBlank() }?.let { name ->
            activity.presentFragment(Class.forName(name).getDeclaredConstructor().newInstance() as BaseFragment)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Then the clicks a user makes, by the text of what is tapped: -Dclicks="Settings,To-do"
        System.getProperty("clicks")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { text ->
            val target = views(activity.window.decorView).firstOrNull { it is android.widget.TextView && it.isShown && it.text.toString() == text }
                ?: throw AssertionError("nothing shows \"$text\"")
            var view: View = target
            while (!view.isClickable && view.parent is View) view = view.parent as View
            view.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/screen.txt").writeText(buildString { dump(root, 0) })
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun StringBuilder.dump(view: View, depth: Int) {
        append("  ".repeat(depth)).append(view.javaClass.name)
        if (view is android.widget.TextView) append(" \"").append(view.text).append('"')
        append(" [").append(view.width).append('x').append(view.height).append("]\n")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }
}
