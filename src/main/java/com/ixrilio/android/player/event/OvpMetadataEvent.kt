package com.ixrilio.android.player.event

import com.ixrilio.android.player.event.model.Metadata

/**
 * Indicates that ovp metadata is available for the loaded media.
 *
 * @param metadata Metadata data
 */
class OvpMetadataEvent(val metadata: Metadata) : IxrilioEvent(System.currentTimeMillis())
