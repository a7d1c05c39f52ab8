// Stand-in for a media player's SEI reader (not shipped with this app): the outputs that caption
// data is read into.
package extractor

import subtitles.CaptionSample

class SeiHandler {
    val outputs = mutableListOf<CaptionSample>()
}
