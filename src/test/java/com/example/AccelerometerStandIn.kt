package com.example

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.sin
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Stand-in for the phone's accelerometer, a device: adds one (at most 500 Hz) to Robolectric's
 * ShadowSensorManager before the app starts and feeds its listeners a made signal on the main
 * looper, 500 events a second: a sine of [SIGNAL_HZ] Hz and 2 m/s² on X over gravity on Z.
 */
class AccelerometerStandIn : ExternalResource() {
    private lateinit var manager: SensorManager
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val handler = Handler(Looper.getMainLooper())
    private var events = 0L

    public override fun before() {
        manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!
        shadowOf(sensor).setMinDelay(2000)
        shadowOf(manager).addSensor(sensor)
        handler.post(object : Runnable {
            override fun run() {
                repeat(5) {
                    val seconds = events / 500.0
                    send((2 * sin(2 * PI * SIGNAL_HZ * seconds)).toFloat(), 0f, 9.81f)
                }
                handler.postDelayed(this, 10)
            }
        })
    }

    public override fun after() = handler.removeCallbacksAndMessages(null)

    /** One event with these values, 2 ms after the previous one. */
    fun send(x: Float, y: Float, z: Float) {
        events++
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, z))
            .setTimestamp(events * 2_000_000L).build()
        shadowOf(manager).sendSensorEventToListeners(event)
    }

    companion object {
        const val SIGNAL_HZ = 25.0
    }
}
