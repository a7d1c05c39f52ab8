// Stand-in for a preferences library's key (not shipped with this app).
package prefs

data class PrefKey(val name: String)
