// Stand-in for the streamer library's recorder interface (native encoder + RTMP push): only the
// listener types the app implements.
package com.dalvavel.streamer;

public interface IMediaRecorder {

	/** what 1: the stream is up (published); other values are progress notes. */
	interface OnInfoListener {
		boolean onInfo(IMediaRecorder mr, int what, int extra);
	}

	/**
	 * what 3: streaming failed; what_err 4 means the start failed (jni_error_code 1: network),
	 * 5 means the connection was lost.
	 */
	interface OnErrorListener {
		boolean onError(IMediaRecorder mr, int what, int what_err, int jni_error_code);
	}
}
