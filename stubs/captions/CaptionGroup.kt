// Stand-in for a media player's caption group (not shipped with this app), handed on unchanged.
package captions

class CaptionGroup
