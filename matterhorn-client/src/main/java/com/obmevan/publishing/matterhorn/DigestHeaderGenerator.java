/*
 * Builds the value of an HTTP Digest Authorization header with qop, using MD5 hashes.
 * parseFromHeader takes realm, nonce and qop from a server challenge; the caller sets username,
 * password, uri, method and nc, and may set a fixed client nonce. generateHeader then hashes and
 * formats all of these together, so every field should be set before it is called.
 */
package com.obmevan.publishing.matterhorn;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.StreamTokenizer;
import java.io.StringReader;

import lombok.Data;
import lombok.SneakyThrows;

@Data
public class DigestHeaderGenerator {
    /**
     * Placeholders follow the argument order in generateHeader; nc and qop are written without
     * quotes.
     */
    private static final String DIGEST_AUTH_FORMAT = "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", cnonce=\"%s\", nc=%s, qop=%s, response=\"%s\"";
    public String _realm;
    public String _username;
    public String _password;
    public String _uri;
    public String _nonce;
    public String _qop;
    public String _nc;
    public String _cnonce;
    public String _method;

    @SneakyThrows
    public void parseFromHeader(String header) {
        // Words and quoted strings come back with sval set; '=', ',' and number tokens leave sval
        // null and are skipped, so the word "Digest" and unknown keys pass through without effect.
        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(header));
        String key = null;
        while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
            if (tokenizer.sval != null) {
                // A key stays current until another of these three names appears. The null checks
                // keep only the first value seen, so a repeated key, or a second call on a new
                // challenge, leaves earlier values in place.
                if (tokenizer.sval.equals("realm") || tokenizer.sval.equals("nonce") || tokenizer.sval.equals("qop")) {
                    key = tokenizer.sval;
                } else if ("realm".equals(key) && _realm == null) {
                    _realm = tokenizer.sval;
                } else if ("nonce".equals(key) && _nonce == null) {
                    _nonce = tokenizer.sval;
                } else if ("qop".equals(key) && _qop == null) {
                    _qop = tokenizer.sval;
                }
            }
        }
    }

    public String generateHeader() {
        // One client nonce feeds both the header and the response hash, so the two agree.
        String cnonce = generateCNonce();
        return String.format(DIGEST_AUTH_FORMAT, _username, _realm, _nonce, _uri, cnonce, _nc, _qop, generateResponse(cnonce));
    }

    /**
     * This matches a header's response only when _cnonce is set. Otherwise each call draws a new
     * random client nonce.
     */
    public String generateResponse() {
        return generateResponse(generateCNonce());
    }

    /**
     * MD5(HA1:nonce:nc:cnonce:qop:HA2) in lowercase hex, where HA1 = MD5(username:realm:password)
     * and HA2 = MD5(method:uri).
     */
    private String generateResponse(String clientNonce) {
        HashFunction hashFn = Hashing.md5();
        String hash1 = hashFn.hashString(_username + ":" + _realm + ":" + _password, Charsets.UTF_8).toString();
        String hash2 = hashFn.hashString(_method + ":" + _uri, Charsets.UTF_8).toString();
        return hashFn.hashString(hash1 + ":" + _nonce + ":" + _nc + ":" + clientNonce + ":" + _qop + ":" + hash2, Charsets.UTF_8).toString();
    }

    private String generateCNonce() {
        // The random 64-character string is built even when _cnonce is set.
        return MoreObjects.firstNonNull(_cnonce, StringUtilities.createRandomString(64, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"));
    }
}
