/*
 * Derives a stable pseudonym per player. load reads a 32-byte secret from learn.key in the plugin
 * folder; when the file is missing or has any other length, it writes a fresh random secret in its
 * place. of() returns the hex HMAC-SHA256 of the UUID's string form under that secret. The same
 * secret and UUID always give the same result, and a new secret changes every pseudonym.
 */
package dev.dormevo.golem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Псевдоним игрока для обучающих данных: HMAC-SHA256 его UUID со случайным секретом сервера. */
final class LearnKey {
    static final String FILE = "learn.key";
    private final SecretKeySpec secret;

    private LearnKey(byte[] secret) {
        this.secret = new SecretKeySpec(secret, "HmacSHA256");
    }

    /** Секрет из папки плагина; при первом запуске создаётся и сохраняется. */
    static LearnKey load(Path dataFolder) {
        Path file = dataFolder.resolve(FILE);
        try {
            if (Files.isRegularFile(file)) {
                byte[] stored = Files.readAllBytes(file);
                // A file of any other length falls through and is overwritten with a new secret.
                if (stored.length == 32) return new LearnKey(stored);
            }
            byte[] fresh = new byte[32];
            new SecureRandom().nextBytes(fresh);
            Files.createDirectories(dataFolder);
            Files.write(file, fresh);
            return new LearnKey(fresh);
        } catch (IOException failed) {
            throw new UncheckedIOException("learn key " + file, failed);
        }
    }

    String of(UUID id) {
        try {
            var mac = Mac.getInstance("HmacSHA256"); // Mac не потокобезопасен: свой на каждый вызов
            mac.init(secret);
            // The 32-byte MAC becomes 64 lowercase hex characters.
            return HexFormat.of().formatHex(mac.doFinal(id.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException impossible) {
            // HmacSHA256 is a required algorithm of every Java platform, so this is not expected
            // to be thrown.
            throw new IllegalStateException(impossible);
        }
    }
}
