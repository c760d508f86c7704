/*
 * Public string fields naming the video and audio decoders and their implementations.
 */
package nstv.player;

public class MediaInfo {
    public String mVideoDecoder;
    public String mVideoDecoderImpl;

    public String mAudioDecoder;
    public String mAudioDecoderImpl;
}
