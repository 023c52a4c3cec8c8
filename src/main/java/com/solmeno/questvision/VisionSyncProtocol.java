package com.solmeno.questvision;

import java.net.URI;
import java.net.URL;
import java.util.Locale;

/** Server address rules shared by enrollment and the KIM AI transport. */
final class VisionSyncProtocol {
    private VisionSyncProtocol() {}

    /**
     * Only HTTPS is accepted: a bare host gets https added, an http address is refused because
     * the device token would travel in clear text. Trailing slashes are dropped so paths join
     * cleanly.
     */
    static String normalizeServerUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Alamat server KIM kosong");
        if (!value.contains("://")) value = "https://" + value;
        URI uri;
        try {
            uri = new URI(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Alamat server KIM tidak valid");
        }
        if (!"https".equals(uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US))) {
            throw new IllegalArgumentException("Server KIM wajib memakai HTTPS");
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("Alamat server KIM tidak memiliki host");
        }
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    static URL endpoint(String server, String path) throws Exception {
        // The server is normalised again on every call. Either path form gives one slash: "api/x"
        // and "/api/x" both append "/api/x".
        return new URL(normalizeServerUrl(server) + (path.startsWith("/") ? path : "/" + path));
    }
}
