/*
 * Stand-in server's part: /api/real/v1/energy (to be served). Not app code.
 */
package com.garrinor.stubs;

final class EnergyApi extends Api {
    EnergyApi(RealApi real) {
        super("/api/real/v1/energy");
    }

    @Override
    void route(Call call) {
        throw notFound();
    }
}
