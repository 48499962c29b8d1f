package com.fennovan;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type of the app's Glide API, the one GlideRequests stores as its default
 * options. No extension adds options, so it is RequestOptions as it is.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
