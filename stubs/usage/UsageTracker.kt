// Stand-in for a usage library's tracker (not shipped with this app): a day's key is its local date,
// and the total of kept date sets is stored under TOTAL_KEY.
package usage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import prefs.PrefKey

class UsageTracker {
    fun dateKey(timeMillis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timeMillis))

    companion object {
        @JvmField
        val TOTAL_KEY = PrefKey("usage_total")
    }
}
