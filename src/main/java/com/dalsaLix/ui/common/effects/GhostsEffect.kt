package com.dalsaLix.ui.common.effects

import android.graphics.Canvas
import android.graphics.Path
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.fastRandomFloat
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ParticlesEffect
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Utilities

/**
 * Little ghosts that float down and wobble.
 */
class GhostsEffect(intensity: Float) : ParticlesEffect<GhostsEffect.Particle>(
    ChatEffectType.GHOSTS,
    16,
    20,
    2,
    0.9f,
    360,
    24,
    intensity
) {

    private val paint by unsafeLazy { createFillPaint() }
    private val baseSize = AndroidUtilities.dpf2(11f)

    class Particle : BaseParticle() {
        var colorIndex: Int = 0
    }

    override fun createParticle(): Particle = Particle()

    override fun initParticle(particle: Particle) {
        particle.alpha = 0f
        particle.currentTime = 0f
        particle.scale = 0.7f + fastRandomFloat() * 0.6f
        particle.rotation = fastRandomFloat() * 360f
        particle.rotationSpeed = (fastRandomFloat() - 0.5f) * 0.6f
        particle.colorIndex = Utilities.fastRandom.nextInt(COLORS.size)
        particle.swayPhase = fastRandomFloat() * 6.2831855f
        particle.swayFrequency = 0.001f + fastRandomFloat() * 0.002f
        particle.swayAmplitude = dpToPx(1f) + fastRandomFloat() * dpToPx(3f)
        particle.lifeTime = (4000 + Utilities.fastRandom.nextInt(3000)).toFloat()
        particle.velocity = 8f + fastRandomFloat() * 6f
    }

    override fun updateParticle(particle: Particle, dt: Long) {
        particle.alpha = computeAlpha(particle, 300f, 1500f)
        advanceParticle(particle, dt, sampleSwayValue(particle), 1f, 0.1f)
    }

    override fun drawParticle(canvas: Canvas, particle: Particle) {
        paint.color = applyAlpha(COLORS[particle.colorIndex], particle.alpha)
        canvas.save()
        canvas.translate(particle.x, particle.y)
        canvas.rotate(particle.rotation)
        canvas.scale(baseSize * particle.scale, baseSize * particle.scale)
        canvas.drawPath(SHAPE, paint)
        canvas.restore()
    }

    private companion object {
        private val COLORS = intArrayOf(0xFFFFFFFF.toInt(), 0xFFECEFF1.toInt(), 0xFFCFD8DC.toInt())

        /** The shape in unit space around the origin. */
        private val SHAPE = Path().apply {
            moveTo(-0.7f, 0.8f)
            lineTo(-0.7f, -0.1f)
            cubicTo(-0.7f, -1.1f, 0.7f, -1.1f, 0.7f, -0.1f)
            lineTo(0.7f, 0.8f)
            lineTo(0.35f, 0.55f)
            lineTo(0f, 0.8f)
            lineTo(-0.35f, 0.55f)
            close()
        }
    }
}
