package me.raltatia.dojo2core.kernel.state

/** True when the level allows ambient loops (only [MotionLevel.FULL]). */
public inline val MotionLevel.allowsAmbientLoops: Boolean
    get() = this === MotionLevel.FULL
