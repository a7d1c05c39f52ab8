// Stand-in for a billing library's value (not shipped with this app): a product the user chose to
// buy elsewhere.
package platform

class ChoiceProduct(val id: String, val offerToken: String?, val type: String)
