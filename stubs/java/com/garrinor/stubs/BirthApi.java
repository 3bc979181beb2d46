/*
 * Stand-in server's part: /api/real/v1 (to be served). Not app code.
 */
package com.garrinor.stubs;

final class BirthApi extends Api {
    BirthApi(RealApi real) {
        super("/api/real/v1");
    }

    @Override
    void route(Call call) {
        throw notFound();
    }
}
