/*
 * Stand-in for net.gotev:uploadservice 4.x (the registry serves only 3.3, another API): the
 * server's reply to an upload.
 */
package net.gotev.uploadservice.network;

import java.nio.charset.StandardCharsets;

public class ServerResponse {
    private final byte[] body;

    public ServerResponse(byte[] body) {
        this.body = body;
    }

    public String getBodyString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
