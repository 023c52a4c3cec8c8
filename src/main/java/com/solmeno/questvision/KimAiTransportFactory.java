/*
 * Always builds the authenticated KIM AI transport for the given context.
 */
package com.solmeno.questvision;

import android.content.Context;

final class KimAiTransportFactory {
    private KimAiTransportFactory() {}

    static KimAiTransport create(Context context) {
        return new AuthenticatedKimAiTransport(context);
    }
}
