// Stand-in for a media player's load information (not shipped with this app), which
// DispatchHandler drops.
package loading

class LoadInfo
