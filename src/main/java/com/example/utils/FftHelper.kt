package com.example.utils

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object FftHelper {

    /**
     * The fields are mutable, but every operator returns a new instance and leaves its operands
     * unchanged.
     */
    class Complex(var re: Double, var im: Double) {
        operator fun plus(b: Complex): Complex = Complex(re + b.re, im + b.im)
        operator fun minus(b: Complex): Complex = Complex(re - b.re, im - b.im)
        operator fun times(b: Complex): Complex {
            val real = re * b.re - im * b.im
            val imag = re * b.im + im * b.re
            return Complex(real, imag)
        }
        fun magnitude(): Double = sqrt(re * re + im * im)
    }

    /**
     * Calcula a próxima potência de 2 para FFT Cooley-Tukey (Zero-padding)
     */
    fun nextPowerOfTwo(n: Int): Int {
        // Returns n itself when n is already a power of two. Zero or one gives 1, and 1000 gives
        // 1024.
        var pow = 1
        while (pow < n) {
            pow = pow shl 1
        }
        return pow
    }

    /**
     * Calcula o espectro de amplitudes (frequências e amplitudes normalizadas pela janela Hann)
     */
    fun computeFft(signal: FloatArray, samplingRate: Double): Pair<FloatArray, FloatArray> {
        val n = signal.size
        // An empty signal still gives fftSize 1, which yields a single bin at 0 Hz with amplitude
        // zero.
        val fftSize = nextPowerOfTwo(n)

        // 1. Calcula a média DC para remover o offset contínuo do sinal de análise
        val dcOffset = if (n > 0) signal.average() else 0.0

        // Pre-calcula a soma das janelas Hann para normalização das amplitudes
        var windowSum = 0.0
        val windows = DoubleArray(n)
        // This is a symmetric Hann window with zero endpoints. For n=5 the weights are 0, 0.5, 1,
        // 0.5, 0 and they sum to 2.
        if (n > 1) {
            for (i in 0 until n) {
                val w = 0.5 * (1.0 - cos(2.0 * PI * i / (n - 1)))
                windows[i] = w
                windowSum += w
            }
        } else if (n == 1) {
            windows[0] = 1.0
            windowSum = 1.0
        }
        // n=0 and n=2 both leave the sum at zero. This guard prevents division by zero later.
        if (windowSum == 0.0) windowSum = 1.0

        // 2. Aplica a janela Hann e completa com zeros (zero-padding)
        val x = Array(fftSize) { Complex(0.0, 0.0) }
        for (i in 0 until n) {
            // Subtrai o offset DC antes de aplicar a janela Hann
            x[i] = Complex((signal[i] - dcOffset) * windows[i], 0.0)
        }

        // 3. Algoritmo de FFT bit-reversal (Cooley-Tukey)
        var j = 0
        // Moves each element to its bit-reversed index. For fftSize 8, index 1 (001) swaps with 4
        // (100). The j > i check swaps each pair only once.
        for (i in 0 until fftSize) {
            if (j > i) {
                val temp = x[i]
                x[i] = x[j]
                x[j] = temp
            }
            var bit = fftSize shr 1
            while (bit >= 1 && j >= bit) {
                j -= bit
                bit = bit shr 1
            }
            j += bit
        }

        // 4. FFT Butterflies
        var length = 2
        while (length <= fftSize) {
            val halfLength = length shr 1
            for (i in 0 until fftSize step length) {
                for (k in 0 until halfLength) {
                    // This is the twiddle factor e^(-2πik/length).
                    val angle = -2.0 * PI * k / length
                    val w = Complex(cos(angle), sin(angle))
                    val u = x[i + k]
                    val v = x[i + k + halfLength] * w
                    x[i + k] = u + v
                    x[i + k + halfLength] = u - v
                }
            }
            length = length shl 1
        }

        // 5. Extrai as frequências e normaliza as amplitudes
        val half = fftSize / 2 + 1
        val frequencies = FloatArray(half)
        val magnitudes = FloatArray(half)

        for (i in 0 until half) {
            // Bin spacing is samplingRate/fftSize. At 1000 Hz with 1024 points that is about 0.98
            // Hz, so bin 1 is also zeroed below.
            frequencies[i] = (i * samplingRate / fftSize).toFloat()
            // Normalização exata de amplitude baseada na janela Hann
            val rawMag = x[i].magnitude()
            // The DC and Nyquist bins appear only once. Every other bin is doubled to fold in its
            // negative-frequency twin, and dividing by windowSum recovers a sine's amplitude.
            val amp = if (i == 0 || i == fftSize / 2) {
                rawMag / windowSum
            } else {
                2.0 * rawMag / windowSum
            }
            
            // Se a frequência está abaixo de 1.0 Hz (componente DC residual), 
            // zeramos a amplitude para não colapsar a escala visual de FFT.
            if (frequencies[i] < 1.0f) {
                magnitudes[i] = 0.0f
            } else {
                magnitudes[i] = amp.toFloat()
            }
        }

        return Pair(frequencies, magnitudes)
    }
}
