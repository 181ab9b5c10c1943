package a.a.a.a;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Stand-in for the obfuscated real FFT (jfftpack's RealDoubleFFT) that DelightFragment's spectrum
 * uses: hands the work on to JTransforms' DoubleFFT_1D.
 */
public class a_2 {

    private final DoubleFFT_1D fft;

    public a_2(int n) {
        fft = new DoubleFFT_1D(n);
    }

    /** In-place forward real FFT of the n values in x. */
    public void a(double[] x) {
        fft.realForward(x);
    }
}
