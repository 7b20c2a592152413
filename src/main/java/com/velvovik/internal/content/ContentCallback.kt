package com.velvovik.internal.content

import com.cleversolutions.ads.AdCallback

/** The events of ad content on screen: the same four that the app's [AdCallback] hears. */
interface ContentCallback : AdCallback
