/*
 * Lists the four ways content can link, with None as the case for no link.
 */
package tr.gov.evnovia.util

enum class ContentLinkType {
    Download,
    URL,
    Detail,
    None
}
