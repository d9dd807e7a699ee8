/*
 * Wraps a list of products, with id, name and category defaulting to null.
 */
package ai.aegis.sdk.ecommerce

data class EcommerceProductList(
    val products: List<EcommerceProduct>,
    val listId: String? = null,
    val listName: String? = null,
    val category: String? = null
)
