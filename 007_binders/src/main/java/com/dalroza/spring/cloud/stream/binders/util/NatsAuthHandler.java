/*
 * Provides NKey authentication to the NATS client. The constructor reads a seed from a file once;
 * afterwards the client asks for the public key as the ID and for a signature over the server's
 * nonce.
 */
package com.dalroza.spring.cloud.stream.binders.util;

import io.nats.client.AuthHandler;
import io.nats.client.NKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

/** Signs the server's nonce with the NKey seed that a file holds (the line starting with "SU"). */
public class NatsAuthHandler implements AuthHandler {
    private final NKey nkey;

    public NatsAuthHandler(String nkeyFilePath) throws IOException {
        // Each line is trimmed before the prefix test and the first match wins; a file with no
        // such line makes construction fail with an IOException that names the path.
        String seed = Files.readAllLines(Path.of(nkeyFilePath), StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(line -> line.startsWith("SU")).findFirst()
                .orElseThrow(() -> new IOException("No user NKey seed in " + nkeyFilePath));
        this.nkey = NKey.fromSeed(seed.toCharArray());
    }

    @Override
    public byte[] sign(byte[] nonce) {
        try {
            return nkey.sign(nonce);
        } catch (GeneralSecurityException | IOException e) {
            // sign declares no checked exceptions, so the failure is rethrown unchecked.
            throw new IllegalStateException("Cannot sign the server nonce", e);
        }
    }

    @Override
    public char[] getID() {
        try {
            return nkey.getPublicKey();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot read the NKey public key", e);
        }
    }

    @Override
    public char[] getJWT() {
        // No JWT is offered, so authentication rests on the NKey signature alone.
        return null;
    }
}
