/*
 * Serializes a list of AdBreak objects into a VMAP 1.0 XML string. All output goes through one
 * XmlSerializer writing into a StringWriter. writeAdBreak, writeAdSource and writeAdTagUri nest
 * inside one another, each closing the tag it opens, so the document stays balanced. The finished
 * XML is logged and then returned.
 */
package com.ixrilio.android.player.internal.mediaSource

import android.util.Xml
import com.ixrilio.android.player.internal.utils.Logger
import com.ixrilio.android.player.media.ad.AdBreak
import java.io.StringWriter
import org.xmlpull.v1.XmlSerializer

object VmapXmlBuilder {

    /**
     * Preconditions: pre-roll and post-roll breaks need at least one ad tag, because adTags[0]
     * throws on an empty list, and mid-roll breaks need a non-null offset. An empty list yields a
     * VMAP root with no breaks.
     */
    fun buildVmap(adBreaks : ArrayList<AdBreak>): String {

        val serializer = Xml.newSerializer()
        val writer = StringWriter()

        serializer.setOutput(writer)
        serializer.startDocument("UTF-8", false)

        // Root VMAP tag with proper namespace
        serializer.setPrefix(VMAP_PREFIX, VMAP_NAMESPACE)
        // setPrefix has to come before the root startTag so the "vmap" prefix is declared on the
        // root and reused by every nested tag.
        serializer.startTag(VMAP_NAMESPACE, VMAP_ROOT_TAG)
        serializer.attribute("", VERSION_ATTR, "1.0")

        // Only the first pre-roll and the first post-roll are written; every other break is a mid-roll
        var hasPreroll = false
        var hasPostroll = false
        var midrollCount = 0

        adBreaks.forEach { adBreak ->
            when (adBreak.roll) {
                AdBreak.Roll.PRE -> {
                    if (!hasPreroll) {
                        // Only the first ad tag of a pre-roll is written; any further tags in that
                        // break are dropped.
                        writeAdBreak(serializer, "preroll", "start", "preroll-ad", adBreak.adTags[0])
                        hasPreroll = true
                    }
                }

                AdBreak.Roll.POST -> {
                    if (!hasPostroll) {
                        writeAdBreak(serializer, "postroll", "end", "postroll-ad", adBreak.adTags[0])
                        hasPostroll = true
                    }
                }

                else -> {
                    // The counter increases once per break, not once per tag. Each tag becomes its
                    // own AdBreak with the same offset. For example, a second mid-roll break with
                    // two tags yields two AdBreaks, both with breakId "midroll-2", and ad ids
                    // "midroll-2-ad-1" and "midroll-2-ad-2".
                    midrollCount++
                    adBreak.adTags.forEachIndexed { adTagIndex, tagUrl ->
                        writeAdBreak(
                            serializer,
                            "midroll-$midrollCount",
                            formatTimeOffset(adBreak.offset!!),
                            "midroll-$midrollCount-ad-${adTagIndex + 1}",
                            tagUrl
                        )
                    }
                }
            }
        }

        serializer.endTag(VMAP_NAMESPACE, VMAP_ROOT_TAG)
        serializer.endDocument()

        val vmapXmlString = writer.toString()
        Logger.log("VmapXmlBuilder", vmapXmlString)
        return vmapXmlString
    }

    private fun writeAdBreak(
        serializer: XmlSerializer,
        breakId: String,
        timeOffset: String,
        adType : String,
        url : String
    ) {
        serializer.startTag(VMAP_NAMESPACE, AD_BREAK_TAG)
        serializer.attribute("", TIME_OFFSET_ATTR, timeOffset)
        serializer.attribute("", BREAK_TYPE_ATTR, "linear")
        serializer.attribute("", BREAK_ID_ATTR, breakId)

        writeAdSource(serializer, adType, url)

        serializer.endTag(VMAP_NAMESPACE, AD_BREAK_TAG)
    }

    private fun writeAdSource(serializer: XmlSerializer, id: String, adTag: String) {
        serializer.startTag(VMAP_NAMESPACE, AD_SOURCE_TAG)
        serializer.attribute("", ID_ATTR, id)
        // Every ad source is marked as allowing multiple ads and following redirects.
        serializer.attribute("", ALLOW_MULTIPLE_ADS_ATTR, "true")
        serializer.attribute("", FOLLOW_REDIRECTS_ATTR, "true")

        writeAdTagUri(serializer, adTag)

        serializer.endTag(VMAP_NAMESPACE, AD_SOURCE_TAG)
    }

    private fun writeAdTagUri(serializer: XmlSerializer, url: String) {
        serializer.startTag(VMAP_NAMESPACE, AD_TAG_URI_TAG)
        serializer.attribute("", TEMPLATE_TYPE_ATTR, "vast3")
        // CDATA keeps characters such as & in query strings unescaped inside the tag URL.
        serializer.cdsect(url)
        serializer.endTag(VMAP_NAMESPACE, AD_TAG_URI_TAG)
    }

    /**
     * Treats duration as whole seconds and returns HH:MM:SS, so 3725 gives "01:02:05". Hours are
     * not capped, so 360000 gives "100:00:00".
     */
    private fun formatTimeOffset(duration: Long): String {
        return "%02d:%02d:%02d".format(
            duration / 3600,
            (duration % 3600) / 60,
            duration % 60
        )
    }

    // XML constants
    private const val VMAP_PREFIX = "vmap"
    /**
     * The IAB VMAP namespace URI that every tag is written under.
     */
    private const val VMAP_NAMESPACE = "http://www.iab.net/videosuite/vmap"
    private const val VMAP_ROOT_TAG = "VMAP"
    private const val AD_BREAK_TAG = "AdBreak"
    private const val AD_SOURCE_TAG = "AdSource"
    private const val AD_TAG_URI_TAG = "AdTagURI"
    private const val VERSION_ATTR = "version"
    private const val TIME_OFFSET_ATTR = "timeOffset"
    private const val BREAK_TYPE_ATTR = "breakType"
    private const val BREAK_ID_ATTR = "breakId"
    private const val ID_ATTR = "id"
    private const val ALLOW_MULTIPLE_ADS_ATTR = "allowMultipleAds"
    private const val FOLLOW_REDIRECTS_ATTR = "followRedirects"
    private const val TEMPLATE_TYPE_ATTR = "templateType"


}
