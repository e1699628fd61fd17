/*
 * Immutable holder of a key, a token and a millisecond count. toString joins the key and token
 * with "$$%".
 */
package com.syveria.ads.entity.video;

public class DuVideoController {

    private final String key;
    private final String token;
    private final int keyMillis;


    public DuVideoController(String key, String token, int keyMillis) {
        this.key = key;
        this.token = token;
        this.keyMillis = keyMillis;
    }

    @Override
    public String toString() {
        // For example, key "a" and token "b" give "a$$%b".
        return key + "$$%" + token;
    }

    public int getKeyMillis() {
        return keyMillis;
    }
}
