/*
 * Stand-in server's part: the base of each API, which routes a Call and answers its errors.
 * Not app code.
 */
package com.garrinor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import org.json.JSONObject;

abstract class Api implements HttpHandler {
    private final String base;

    Api(String base) {
        this.base = base;
    }

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange, base);
        try {
            synchronized (this) {
                route(call);
            }
        } catch (Call.HttpError error) {
            call.send(error.status, error(call, error));
        } catch (Exception error) {
            error.printStackTrace();
            call.send(500, error(call, new Call.HttpError(500, "INTERNAL_ERROR", String.valueOf(error))));
        }
    }

    /** Answers the call, or throws Call.HttpError. */
    abstract void route(Call call) throws Exception;

    JSONObject error(Call call, Call.HttpError error) {
        JSONObject body = Call.copy(error.extra);
        Call.put(body, "code", error.code);
        Call.put(body, "message", error.getMessage());
        return body;
    }

    static Call.HttpError notFound() {
        return new Call.HttpError(404, "NOT_FOUND", "No such resource.");
    }
}
