package app.preview

/**
 * A video that the sampler cannot decode: no video track, an unsupported layout or a rejected frame.
 */
class VideoDecodeException(
	message:String,
	cause:Throwable?,
):RuntimeException(message, cause)
