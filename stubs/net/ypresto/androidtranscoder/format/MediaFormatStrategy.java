// Stand-in for net.ypresto.androidtranscoder.format.MediaFormatStrategy (android-transcoder, not served
// here): the interface Android16By9FormatStrategy implements, with the two methods it overrides.
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {

    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
