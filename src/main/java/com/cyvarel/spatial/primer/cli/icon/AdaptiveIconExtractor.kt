/*
 * Reads an adaptive icon XML file and returns the android:drawable attribute of its first
 * background element and its first foreground element, each as a nullable string in
 * ExtractedDrawables.
 */
package com.cyvarel.spatial.primer.cli.icon

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

object AdaptiveIconExtractor {
    /**
     * A field is null when its element is absent or has no android:drawable attribute.
     */
    data class ExtractedDrawables(val backgroundPath: String?, val foregroundPath: String?)

    /** Parse the adaptive icon xml file to get the background/foreground drawable references */
    fun extractFromXml(xmlFile: File): ExtractedDrawables {
        /**
         * Only a missing file or a name without the .xml suffix is rejected here; malformed XML
         * fails later, inside parse.
         */
        if (!xmlFile.exists() || !xmlFile.name.endsWith(".xml")) {
            throw Exception("Invalid adaptive icon XML file: ${xmlFile.absolutePath}")
        }
        val factory = DocumentBuilderFactory.newInstance()
        // Do not resolve external entities or load external DTDs
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        val doc = builder.parse(xmlFile)

        var bgPath: String? = null
        var fgPath: String? = null

        val bgElements = doc.getElementsByTagName("background")
        if (bgElements.length > 0) {
            val bgNode = bgElements.item(0)
            // Only the first background tag in the document is read. The attribute is matched by
            // its literal prefixed name, so a different prefix for the Android namespace yields
            // null.
            bgPath = bgNode.attributes.getNamedItem("android:drawable")?.nodeValue
        }

        val fgElements = doc.getElementsByTagName("foreground")
        if (fgElements.length > 0) {
            val fgNode = fgElements.item(0)
            fgPath = fgNode.attributes.getNamedItem("android:drawable")?.nodeValue
        }

        return ExtractedDrawables(bgPath, fgPath)
    }
}
