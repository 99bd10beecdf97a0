/*
 * Animates daisy particles for the DAISIES chat effect. Each particle gets a random scale,
 * rotation, spin direction and lifetime when initialized, fades in and out while it spins, and is
 * drawn as a unit-size petal path scaled to its size. Spawning is refused when a candidate sits
 * too close to an existing particle. All particles share three paints that are recolored on every
 * draw, and one path per petal count kept in the companion cache.
 */
package com.dalsaLix.ui.common.effects

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import com.dalsaLix.fork.extensions.fastRandomFloat
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ParticlesEffect
import com.dalsaLix.utils.extentions.delegate.unsafeLazy

import java.util.LinkedHashMap

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Utilities

class DaisiesEffect(
    intensity: Float,
) : ParticlesEffect<DaisiesEffect.Particle>(
    ChatEffectType.DAISIES,
    20,
    35,
    2,
    0.95f,
    360,
    24,
    intensity,
) {

    private val petalPaint: Paint by unsafeLazy { createFillPaint() }
    private val petalStrokePaint: Paint by unsafeLazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.04f
        }
    }
    private val centerPaint: Paint by unsafeLazy { createFillPaint() }

    /**
     * Daisy radius at scale 1. Petal tips reach 0.9 of it, so scales from 0.7 to 1.2 give tips
     * from about 6.3dp to 10.8dp.
     */
    private val baseDaisySize = AndroidUtilities.dpf2(10f)
    private val minSpawnDistance = AndroidUtilities.dpf2(28f)

    override fun createParticle(): Particle = Particle()

    override fun initParticle(particle: Particle) {
        particle.alpha           = 0.0f
        particle.currentTime     = 0.0f
        particle.scale           = 0.7f + fastRandomFloat() * 0.5f
        particle.rotation        = fastRandomFloat() * 360f
        // Spin in degrees per 16 units of dt, from 0.05 to 0.15 in size. The random sign picks the
        // direction.
        particle.rotationSpeed   = (0.05f + fastRandomFloat() * 0.10f) * (if (Utilities.fastRandom.nextBoolean()) 1f else -1f)
        particle.petalCount      = 7
        particle.swayPhase       = fastRandomFloat() * (2f * PI.toFloat())
        particle.swayFrequency   = 0.0006f + fastRandomFloat() * 0.0006f
        particle.swayAmplitude   = 0f
        particle.velocity        = 0f
        // Lifetime runs from 40000 to 59999, since nextInt(20000) stops at 19999.
        particle.lifeTime        = (40_000 + Utilities.fastRandom.nextInt(20_000)).toFloat()
    }

    override fun updateParticle(particle: Particle, dt: Long) {
        // Fades in over the first 1500 units and out over the last 2000. For example, at lifeTime
        // 45000 and currentTime 44000 the decelerate interpolator gets 0.5.
        particle.alpha = when {
            particle.currentTime < 1500f           -> AndroidUtilities.accelerateInterpolator.getInterpolation(particle.currentTime / 1500f)
            (particle.lifeTime - particle.currentTime) < 2000f   -> AndroidUtilities.decelerateInterpolator.getInterpolation((particle.lifeTime - particle.currentTime) / 2000f)
            else                            -> 1f
        }
        // Dividing dt by 16 ties the spin to elapsed time rather than frame count, so a 32-unit
        // frame turns twice as far as a 16-unit one.
        particle.rotation += particle.rotationSpeed * dt / 16f
        particle.currentTime += dt
    }

    override fun drawParticle(canvas: Canvas, particle: Particle) {
        val size = baseDaisySize * particle.scale

        // These paints are shared by all particles, so each color is reassigned with this
        // particle's alpha before drawing. The outline gets 35 percent of that alpha.
        petalPaint.color       = applyAlpha(0xFFFFFFFF.toInt(), particle.alpha)
        petalStrokePaint.color = applyAlpha(0xFFBBBBBB.toInt(), particle.alpha * 0.35f)
        centerPaint.color      = applyAlpha(0xFFFFD54F.toInt(), particle.alpha)

        canvas.save()
        canvas.translate(particle.x, particle.y)
        canvas.rotate(particle.rotation)
        // After this scale the path's unit coordinates map to pixels of size, so the 0.04 stroke
        // width and the 0.22 center radius grow with each daisy.
        canvas.scale(size, size)

        val daisyPath = getPetalPath(particle.petalCount)
        canvas.drawPath(daisyPath, petalPaint)
        canvas.drawPath(daisyPath, petalStrokePaint)
        canvas.drawCircle(0f, 0f, 0.22f, centerPaint)

        canvas.restore()
    }

    override fun canSpawnAt(particle: Particle): Boolean {
        // Squared distances avoid a square root. The limit uses only the candidate's scale: at
        // scale 0.8 the candidate must be at least 22.4dp from every entry in particles.
        val minDistSq = (minSpawnDistance * particle.scale) * (minSpawnDistance * particle.scale)
        return particles.none { other ->
            val dx = other.x - particle.x
            val dy = other.y - particle.y
            dx * dx + dy * dy < minDistSq
        }
    }

    class Particle : ParticlesEffect.BaseParticle() {
        var petalCount: Int = 6
    }

    private companion object {
        /**
         * Shared by every instance, so each petal count's path is built once and reused by all
         * later draws.
         */
        private val petalPathCache: MutableMap<Int, Path> = LinkedHashMap()

        private fun getPetalPath(count: Int): Path = petalPathCache.getOrPut(count) { buildDaisyPath(count) }

        private fun buildDaisyPath(count: Int): Path {
            val path = Path()
            // Each petal is its own closed subpath from the origin. Two cubics go out to a tip at
            // radius 0.9 and back, with control points offset sideways by 0.26 midway and 0.182
            // near the tip to give the petal its width. With 7 petals the step is about 0.898
            // radians.
            val step = (2.0 * Math.PI / count).toFloat()
            for (i in 0 until count) {
                val v     = i * step
                val cosA  = cos(v.toDouble()).toFloat()
                val sinA  = sin(v.toDouble()).toFloat()
                val perpX = -sinA
                val perpY = cosA

                val tipX = cosA * 0.90f
                val tipY = sinA * 0.90f

                path.moveTo(0f, 0f)
                path.cubicTo(
                    cosA * 0.495f + perpX * 0.26f, sinA * 0.495f + perpY * 0.26f,
                    tipX  + perpX * 0.182f, tipY  + perpY * 0.182f,
                    tipX,   tipY,
                )
                path.cubicTo(
                    tipX  - perpX * 0.182f, tipY  - perpY * 0.182f,
                    cosA * 0.495f - perpX * 0.26f, sinA * 0.495f - perpY * 0.26f,
                    0f, 0f,
                )
                path.close()
            }
            return path
        }
    }
}
