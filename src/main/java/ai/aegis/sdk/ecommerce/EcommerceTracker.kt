/*
 * Turns ecommerce domain objects into flat property maps and sends each one through Aegis.track
 * under a fixed snake_case event name. Each public method builds its map with buildMap. Required
 * fields are always written, and optional ones only when non-null, so an absent value becomes a
 * missing key rather than a null entry. A few private helpers build the product, coupon and
 * promotion maps, so key names match across events that share them.
 */
package ai.aegis.sdk.ecommerce

import ai.aegis.sdk.Aegis

/**
 * Holds only the Aegis instance it forwards to; each public method makes exactly one track call
 * and keeps nothing between calls.
 */
class EcommerceTracker(private val aegis: Aegis) {

    // --- Browsing ---

    fun productViewed(product: EcommerceProduct) {
        aegis.track("product_viewed", productProperties(product))
    }

    fun productListViewed(list: EcommerceProductList) {
        aegis.track("product_list_viewed", buildMap {
            list.listId?.let { put("list_id", it) }
            list.listName?.let { put("list_name", it) }
            list.category?.let { put("category", it) }
            // Each entry uses productMap, so list items carry no image_url or url; an empty list
            // still sends the products key with an empty list.
            put("products", list.products.map { productMap(it) })
        })
    }

    fun productClicked(
        product: EcommerceProduct,
        listId: String? = null,
        position: Int? = null,
        section: String? = null,
    ) {
        aegis.track("product_clicked", buildMap {
            // The product map goes in first so the lines below can replace keys: an explicit
            // position of 7 overrides a product.position of 3, and list_id comes only from the
            // argument or the product.
            putAll(productProperties(product))
            (listId ?: product.listId)?.let { put("list_id", it) }
            (position ?: product.position)?.let { put("position", it) }
            section?.let { put("section", it) }
        })
    }

    fun productImpressed(
        product: EcommerceProduct,
        listId: String? = null,
        position: Int? = null,
        section: String? = null,
    ) {
        aegis.track("product_impression", buildMap {
            // Same payload rules as productClicked, sent under a different event name.
            putAll(productProperties(product))
            (listId ?: product.listId)?.let { put("list_id", it) }
            (position ?: product.position)?.let { put("position", it) }
            section?.let { put("section", it) }
        })
    }

    fun categoryFiltered(
        category: String,
        previousCategory: String? = null,
        resultCount: Int? = null,
    ) {
        aegis.track("category_filtered", buildMap {
            put("category", category)
            previousCategory?.let { put("previous_category", it) }
            resultCount?.let { put("result_count", it) }
        })
    }

    fun searchPerformed(search: EcommerceSearch) {
        aegis.track("search_performed", buildMap {
            put("query", search.query)
            search.resultsCount?.let { put("results_count", it) }
            search.filters?.let { put("filters", it) }
        })
    }

    // --- Cart ---

    fun addToCart(product: EcommerceProduct) {
        aegis.track("cart_item_added", productProperties(product))
    }

    fun removeFromCart(product: EcommerceProduct) {
        // Unlike addToCart, which sends the full productProperties map, removal sends only
        // identity, price, quantity, currency and variant, leaving out category, brand, label,
        // links and position.
        aegis.track("cart_item_removed", buildMap {
            put("product_id", product.productId)
            put("sku", product.sku ?: product.productId)
            put("name", product.name)
            put("price", product.price)
            put("quantity", product.quantity)
            put("currency", product.currency)
            product.variantId?.let { put("variant_id", it) }
        })
    }

    fun cartViewed(cart: EcommerceCart) {
        aegis.track("cart_viewed", buildMap {
            cart.cartId?.let { put("cart_id", it) }
            put("value", cart.value)
            put("currency", cart.currency)
            // num_items sums quantities rather than counting entries: products with quantities 2
            // and 3 give 5, and an empty cart gives 0. value is passed through as given and is not
            // computed from the products.
            put("num_items", cart.products.sumOf { it.quantity })
            put("products", cart.products.map { productMap(it) })
        })
    }

    // --- Checkout ---

    fun checkoutStarted(checkout: EcommerceCheckout) {
        aegis.track("checkout_started", buildMap {
            checkout.checkoutId?.let { put("checkout_id", it) }
            put("value", checkout.value)
            put("currency", checkout.currency)
            put("num_items", checkout.products.sumOf { it.quantity })
            checkout.coupon?.let { put("coupon", it) }
            checkout.shipping?.let { put("shipping", it) }
            checkout.tax?.let { put("tax", it) }
            put("products", checkout.products.map { productMap(it) })
        })
    }

    fun checkoutStep(step: Int, properties: Map<String, Any?>? = null) {
        aegis.track("checkout_step", buildMap {
            put("step", step)
            // Entries with null values are dropped. A caller key named step replaces the step
            // number, since it is put afterwards.
            properties?.forEach { (k, v) -> if (v != null) put(k, v) }
        })
    }

    fun orderCompleted(order: EcommerceOrder) {
        aegis.track("order_completed", buildMap {
            put("order_id", order.orderId)
            put("value", order.value)
            // When revenue is null it falls back to value, so an order with value 50.0 and no
            // revenue reports revenue 50.0.
            put("revenue", order.revenue ?: order.value)
            put("currency", order.currency)
            put("num_items", order.products.sumOf { it.quantity })
            order.coupon?.let { put("coupon", it) }
            order.shipping?.let { put("shipping", it) }
            order.tax?.let { put("tax", it) }
            order.discount?.let { put("discount", it) }
            order.paymentMethod?.let { put("payment_method", it) }
            put("products", order.products.map { productMap(it) })
        })
    }

    fun orderRefunded(
        orderId: String,
        value: Double? = null,
        products: List<EcommerceProduct>? = null,
    ) {
        aegis.track("order_refunded", buildMap {
            put("order_id", orderId)
            value?.let { put("value", it) }
            // When products is null the key is left out; an empty list still sends an empty
            // products list.
            products?.let { put("products", it.map { p -> productMap(p) }) }
        })
    }

    // --- Discounts ---

    fun couponApplied(coupon: EcommerceCoupon) {
        // Applying and removing a coupon send the same property map; only the event name differs.
        aegis.track("coupon_applied", couponProperties(coupon))
    }

    fun couponRemoved(coupon: EcommerceCoupon) {
        aegis.track("coupon_removed", couponProperties(coupon))
    }

    // --- Wishlist ---

    fun wishlistItemAdded(wishlist: EcommerceWishlist) {
        // The wishlist payload has no quantity or currency, only the product's identity, name,
        // price and optional variant.
        aegis.track("wishlist_item_added", buildMap {
            wishlist.wishlistId?.let { put("wishlist_id", it) }
            wishlist.wishlistName?.let { put("wishlist_name", it) }
            put("product_id", wishlist.product.productId)
            put("sku", wishlist.product.sku ?: wishlist.product.productId)
            put("name", wishlist.product.name)
            put("price", wishlist.product.price)
            wishlist.product.variantId?.let { put("variant_id", it) }
        })
    }

    // --- Waitlist ---

    fun productWaitlisted(waitlist: EcommerceWaitlist) {
        aegis.track("product_waitlisted", buildMap {
            put("product_id", waitlist.product.productId)
            put("sku", waitlist.product.sku ?: waitlist.product.productId)
            waitlist.product.variantId?.let { put("variant_id", it) }
            put("name", waitlist.product.name)
            put("price", waitlist.product.price)
            // Channels are sent as their wire strings; null leaves the key out, and an empty list
            // sends an empty list.
            waitlist.channels?.let { put("channels", it.map { c -> c.wire }) }
        })
    }

    // --- Promotions ---

    fun promotionViewed(promo: EcommercePromotion) {
        // Viewed and clicked promotions share promotionProperties and differ only by event name.
        aegis.track("promotion_viewed", promotionProperties(promo))
    }

    fun promotionClicked(promo: EcommercePromotion) {
        aegis.track("promotion_clicked", promotionProperties(promo))
    }

    // --- Helpers ---

    private fun productProperties(p: EcommerceProduct): Map<String, Any> = buildMap {
        // Builds the full per-product map. It is the whole payload for product_viewed and
        // cart_item_added, and the base that productClicked and productImpressed extend.
        put("product_id", p.productId)
        // sku is always present: when it is null the product id is used, so sku null with
        // productId "p1" sends sku "p1". The same fallback is repeated wherever a product is
        // serialized.
        put("sku", p.sku ?: p.productId)
        put("name", p.name)
        put("price", p.price)
        put("quantity", p.quantity)
        put("currency", p.currency)
        p.category?.let { put("category", it) }
        p.brand?.let { put("brand", it) }
        p.variantId?.let { put("variant_id", it) }
        p.variantLabel?.let { put("variant_label", it) }
        p.imageUrl?.let { put("image_url", it) }
        p.url?.let { put("url", it) }
        p.position?.let { put("position", it) }
    }

    // Like productProperties, but without image and page URLs, for entries in product lists
    private fun productMap(p: EcommerceProduct): Map<String, Any> = buildMap {
        put("product_id", p.productId)
        put("sku", p.sku ?: p.productId)
        put("name", p.name)
        put("price", p.price)
        put("quantity", p.quantity)
        put("currency", p.currency)
        p.category?.let { put("category", it) }
        p.brand?.let { put("brand", it) }
        p.variantId?.let { put("variant_id", it) }
        p.variantLabel?.let { put("variant_label", it) }
        p.position?.let { put("position", it) }
    }

    private fun couponProperties(c: EcommerceCoupon): Map<String, Any> = buildMap {
        // coupon_code is the only key that is always sent; every other coupon field is optional.
        c.couponId?.let { put("coupon_id", it) }
        put("coupon_code", c.couponCode)
        c.discountValue?.let { put("discount_value", it) }
        // The discount type is sent as its wire string, not as the enum value itself.
        c.discountType?.let { put("discount_type", it.wire) }
        c.orderId?.let { put("order_id", it) }
        c.cartId?.let { put("cart_id", it) }
    }

    private fun promotionProperties(p: EcommercePromotion): Map<String, Any> = buildMap {
        // Only name is required; promotion_id, creative and position appear only when set.
        p.promotionId?.let { put("promotion_id", it) }
        put("name", p.name)
        p.creative?.let { put("creative", it) }
        p.position?.let { put("position", it) }
    }
}
