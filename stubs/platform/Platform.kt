// Stand-ins for a billing library's values (not shipped with this app): the outcome of a billing
// call, and a product the user chose to buy elsewhere.
package platform

class BillingOutcome(val responseCode: Int, val debugMessage: String)

class ChoiceProduct(val id: String, val offerToken: String?, val type: String)
