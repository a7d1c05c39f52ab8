// Stand-in for a media player's load data (not shipped with this app): the data type is what
// DispatchHandler records.
package mediasource

class LoadData(val dataType: Int)
