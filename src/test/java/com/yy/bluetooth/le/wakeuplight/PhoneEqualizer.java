package com.yy.bluetooth.le.wakeuplight;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The phone's part: a phone's equaliser answers each band's level (flat, 0 mB, until one is set);
 * Robolectric's has no level for a band and fails the question.
 */
@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		// The parameter code is the buffer's first int, in native order. Setting the order on a
		// duplicate leaves the caller's buffer as it was.
		if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_BAND_LEVEL) {
			// Two zero bytes make a short level of 0 mB.
			return Optional.of(ByteBuffer.wrap(new byte[2]));
		}
		return super.getDefaultParameter(parameter);
	}
}
