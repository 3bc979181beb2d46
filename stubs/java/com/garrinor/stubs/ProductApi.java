/*
 * Stand-in server's part: /api/product/v1 (to be served). Not app code.
 */
package com.garrinor.stubs;

final class ProductApi extends Api {
    ProductApi() {
        super("/api/product/v1");
    }

    @Override
    void route(Call call) {
        throw notFound();
    }
}
