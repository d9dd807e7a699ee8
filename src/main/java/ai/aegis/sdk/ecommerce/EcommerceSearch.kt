/*
 * Search record where the query is required; the result count and the filter map default to null.
 */
package ai.aegis.sdk.ecommerce

data class EcommerceSearch(
    val query: String,
    val resultsCount: Int? = null,
    val filters: Map<String, Any>? = null
)
