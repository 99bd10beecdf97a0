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
 * Petals that fall and turn, in soft pinks.
 */
class PetalsEffect(intensity: Float) : ParticlesEffect<PetalsEffect.Particle>(
    ChatEffectType.PETALS,
    16,
    40,
    2,
    0.9f,
    360,
    24,
    intensity
) {

    private val paint by unsafeLazy { createFillPaint() }
    private val baseSize = AndroidUtilities.dpf2(7f)

    class Particle : BaseParticle() {
        var colorIndex: Int = 0
    }

    override fun createParticle(): Particle = Particle()

    override fun initParticle(particle: Particle) {
        particle.alpha = 0f
        particle.currentTime = 0f
        particle.scale = 0.7f + fastRandomFloat() * 0.6f
        particle.rotation = fastRandomFloat() * 360f
        particle.rotationSpeed = (fastRandomFloat() - 0.5f) * 3f
        particle.colorIndex = Utilities.fastRandom.nextInt(COLORS.size)
        particle.swayPhase = fastRandomFloat() * 6.2831855f
        particle.swayFrequency = 0.001f + fastRandomFloat() * 0.002f
        particle.swayAmplitude = dpToPx(1f) + fastRandomFloat() * dpToPx(3f)
        particle.lifeTime = (4000 + Utilities.fastRandom.nextInt(3000)).toFloat()
        particle.velocity = 12f + fastRandomFloat() * 6f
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
        private val COLORS = intArrayOf(0xFFF8BBD0.toInt(), 0xFFF48FB1.toInt(), 0xFFFFCDD2.toInt())

        /** The shape in unit space around the origin. */
        private val SHAPE = Path().apply {
            moveTo(0f, -1f)
            quadTo(0.7f, 0f, 0f, 1f)
            quadTo(-0.7f, 0f, 0f, -1f)
            close()
        }
    }
}
