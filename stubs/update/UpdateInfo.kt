// Stand-in for an update library's information (not shipped with this app): its availability
// (2 is available) and the version code offered.
package update

class UpdateInfo(@JvmField val availability: Int, @JvmField val versionCode: Int)
