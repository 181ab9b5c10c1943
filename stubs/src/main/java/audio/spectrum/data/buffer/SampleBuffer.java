package audio.spectrum.data.buffer;

/**
 * Stand-in for the audio spectrum library's SampleBuffer, which is not served by any registry: a
 * buffer of capacity audio samples. PageTest (debug page) only creates one.
 */
public class SampleBuffer {

    private final short[] samples;

    public SampleBuffer(int capacity) {
        samples = new short[capacity];
    }
}
