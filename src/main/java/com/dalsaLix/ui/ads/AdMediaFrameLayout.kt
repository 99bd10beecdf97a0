package com.dalsaLix.ui.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import kotlin.math.roundToInt

/**
 * Контейнер для медиа в рекламе.
 * Высота слота выбирается по [mediaAspectRatio] медиа и ограничена [maxHeightPx].
 * Пока соотношение сторон неизвестно (0), используется обычное измерение.
 */
@SuppressLint("ViewConstructor")
internal class AdMediaFrameLayout(context: Context) : RoundedMediaFrame(context) {

  /** 0 — соотношение сторон медиа неизвестно */
  var mediaAspectRatio: Float = 0f
    set(value) {
      // Only a changed ratio triggers a new layout pass.
      if (value != field) {
        field = value
        requestLayout()
      }
    }

  private var maxHeightPx: Int = 0

  /**
   * No layout is requested here; the new limit applies at the next measure.
   */
  fun setMaxHeightPx(value: Int) {
    maxHeightPx = value
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val slotHeight = slotHeightFor(width, mediaAspectRatio)
    // If the ratio, width or limit is unknown, normal measurement is used.
    if (slotHeight <= 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
      return
    }
    (getChildAt(0) as? ViewGroup)?.let {
      applyMediaBalancedLayout(
        it,
        slotWidth = width,
        slotHeight = slotHeight,
        mediaAspectRatio = mediaAspectRatio,
        preferWidth = false,
      )
    }
    // The child is balanced first, then the height is forced to exactly the slot height.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(slotHeight, MeasureSpec.EXACTLY))
  }

  /** true, если медиа с заданным соотношением сторон покрывает слот целиком */
  fun creativeCoversSlot(aspectRatio: Float): Boolean {
    // Uses the current measured width, so this is false before the first layout.
    val slotHeight = slotHeightFor(width, aspectRatio)
    return slotHeight > 0 &&
      mediaLayoutSize(
        maxWidth = width,
        maxHeight = slotHeight,
        mediaAspectRatio = aspectRatio,
        preferWidth = false,
      ).covers
  }

  /** Высота слота под конкретное медиа; 0 — если ширина, соотношение сторон или максимальная высота неизвестны */
  private fun slotHeightFor(availableWidth: Int, aspectRatio: Float): Int {
    if (aspectRatio <= 0f || availableWidth <= 0 || maxHeightPx <= 0) return 0
    // Example: width 1080 and ratio 1.5 give 720. With a limit of 600, ratio 0.5 gives 2160,
    // capped to 600. The floor of 1 keeps very wide media from yielding 0.
    val naturalHeight = availableWidth / aspectRatio
    return naturalHeight.roundToInt().coerceIn(1, maxHeightPx)
  }
}
