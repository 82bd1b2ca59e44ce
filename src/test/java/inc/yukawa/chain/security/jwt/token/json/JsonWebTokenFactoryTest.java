/*
 * Exercises issuing, parsing, validating and revoking tokens. ALICE and settings() are public so
 * the authentication tests reuse them. The settings field is the same object the factory holds,
 * and some tests change it between calls, expecting the next token to reflect the change. JUnit
 * creates a new instance for each test method, so these changes do not carry over to other tests.
 * MemoryRevoker stands behind the factory only in revokeRefresh.
 */
package inc.yukawa.chain.security.jwt.token.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.JwsTokenRevoker;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.impl.TextCodec;
import io.jsonwebtoken.impl.crypto.MacProvider;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.TestingAuthenticationToken;

import reactor.core.publisher.Mono;

/**
 * Tests issuing, reading, validating and revoking tokens through {@link JsonWebTokenFactory}.
 */
public class JsonWebTokenFactoryTest {

  /**
   * Roles in this order, USER then ADMIN, which the role assertions here and in the authentication
   * tests depend on.
   */
  public static final TestingAuthenticationToken ALICE = new TestingAuthenticationToken("alice", null, "USER", "ADMIN");

  private final JwtSettings settings = settings();
  /**
   * With no revoker, as revokeRefreshWithoutRevoker shows, revoking has no effect on later
   * validation.
   */
  private final JsonWebTokenFactory factory = new JsonWebTokenFactory(settings, null);

  /**
   * @return settings with a newly generated signing key.
   */
  public static JwtSettings settings() {
    final var settings = new JwtSettings();
    // New key on each call, so two settings() results never share a key.
    settings.setSigningKey(TextCodec.BASE64.encode(MacProvider.generateKey().getEncoded()));
    settings.setSignatureAlg(SignatureAlgorithm.HS512);
    settings.setTokenIssuer("chain");
    settings.setTokenExpirationMinutes(15);
    settings.setRefreshTokenExpMinutes(60);
    settings.setRefreshTokenRole("REFRESH");
    return settings;
  }

  @Test
  void createAccessToken() throws Exception {
    final var token = factory.createAccessToken(ALICE);

    final var jws = factory.parseClaims(token.getToken());
    assertEquals("HS512", jws.getHeader().getAlgorithm());
    final var claims = jws.getBody();
    assertEquals("alice", claims.getSubject());
    assertEquals(List.of("USER", "ADMIN"), claims.get("roles"));
    assertEquals("chain", claims.getIssuer());
    // 15 minutes times 60000 ms gives 900000 ms between the issued-at and expiration claims.
    assertEquals(15 * 60_000L, claims.getExpiration().getTime() - claims.getIssuedAt().getTime());

    // Serialised to JSON, the token exposes the "token" and "roles" fields but not its claims.
    final var json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(token));
    assertEquals(token.getToken(), json.get("token").asText());
    assertEquals("USER", json.get("roles").get(0).asText());
    assertFalse(json.has("claims"));
  }

  @Test
  void createRefreshToken() {
    final var claims = factory.parseClaims(factory.createRefreshToken(ALICE).getToken()).getBody();
    assertEquals("alice", claims.getSubject());
    // A refresh token carries only the refresh role, not the user's roles, and has an id.
    assertEquals(List.of("REFRESH"), claims.get("roles"));
    assertNotNull(claims.getId());
    assertEquals(60 * 60_000L, claims.getExpiration().getTime() - claims.getIssuedAt().getTime());

    // Seen by the factory because it holds this same settings object; a negative value leaves out
    // the expiration claim.
    settings.setRefreshTokenExpMinutes(-1);
    assertNull(factory.parseClaims(factory.createRefreshToken(ALICE).getToken()).getBody().getExpiration());
  }

  @Test
  void createSystemToken() {
    final var claims = factory.parseClaims(factory.createSystemToken("system", "SYSTEM").getToken()).getBody();
    assertEquals("system", claims.getSubject());
    assertEquals(List.of("SYSTEM"), claims.get("roles"));
    // A system token has no expiration, whatever the settings hold.
    assertNull(claims.getExpiration());
  }

  @Test
  void parseClaimsRejectsBadTokens() {
    final var otherKey = new JsonWebTokenFactory(settings(), null).createAccessToken(ALICE).getToken();
    assertThrows(SignatureException.class, () -> factory.parseClaims(otherKey));

    // A negative lifetime puts the expiry before the creation time, so parsing the new token fails
    // as expired.
    settings.setTokenExpirationMinutes(-1);
    final var expired = factory.createAccessToken(ALICE).getToken();
    assertThrows(ExpiredJwtException.class, () -> factory.parseClaims(expired));

    // Three dot-separated parts that do not form a valid token are rejected as malformed.
    assertThrows(MalformedJwtException.class, () -> factory.parseClaims("not.a.token"));
  }

  @Test
  void validateRefresh() {
    final var refresh = factory.createRefreshToken(ALICE);
    assertEquals(refresh.getId(), factory.validateRefresh(refresh.getToken()).getBody().getId());
    assertEquals(refresh.getId(), factory.validateRefreshAsync(refresh.getToken()).block().getBody().getId());

    final var access = factory.createAccessToken(ALICE).getToken();
    // An access token lacks the refresh role, so both forms reject it. The async form throws at
    // call time, since no block() is needed.
    assertThrows(InsufficientAuthenticationException.class, () -> factory.validateRefresh(access));
    assertThrows(InsufficientAuthenticationException.class, () -> factory.validateRefreshAsync(access));
  }

  @Test
  void revokeRefresh() {
    final var revoker = new MemoryRevoker();
    final var revoking = new JsonWebTokenFactory(settings, revoker);
    final var refresh = revoking.createRefreshToken(ALICE);
    // A second refresh token for the same user has its own id, so revoking the first, keyed on id,
    // leaves it valid.
    final var other = revoking.createRefreshToken(ALICE).getToken();

    assertEquals(refresh.getId(), revoking.revokeRefresh(refresh.getToken()).getBody().getId());
    assertThrows(AccountExpiredException.class, () -> revoking.validateRefresh(refresh.getToken()));
    assertThrows(AccountExpiredException.class, () -> revoking.validateRefreshAsync(refresh.getToken()).block());
    assertNotNull(revoking.validateRefresh(other));

    final var cutOff = Instant.now();
    // assertSame shows the same Instant object reaches the revoker unchanged.
    revoking.revokeAllBefore(cutOff);
    assertSame(cutOff, revoker.cutOff);
  }

  @Test
  void revokeRefreshWithoutRevoker() {
    final var refresh = factory.createRefreshToken(ALICE);
    // Without a revoker, revokeRefresh still parses and returns the claims, and revokeAllBefore
    // does nothing.
    assertEquals(refresh.getId(), factory.revokeRefresh(refresh.getToken()).getBody().getId());
    factory.revokeAllBefore(Instant.now());
    assertNotNull(factory.validateRefresh(refresh.getToken()));
  }

  /**
   * {@link JwsTokenRevoker} that keeps the ids of revoked tokens in memory.
   */
  static class MemoryRevoker implements JwsTokenRevoker {
    /**
     * Ids of revoked tokens; revoking the same id twice has no further effect.
     */
    private final Set<String> revoked = new HashSet<>();
    /**
     * Holds only the last cut-off passed in, for the test to inspect; isRevoked does not consult
     * it.
     */
    private Instant cutOff;

    @Override
    public void revoke(final Claims token) {
      revoked.add(token.getId());
    }

    @Override
    public boolean isRevoked(final Claims token) {
      return revoked.contains(token.getId());
    }

    @Override
    public Mono<Boolean> isRevokedAsync(final Claims claims) {
      // The check runs when this method is called, not on subscription.
      return Mono.just(isRevoked(claims));
    }

    @Override
    public void revokeAllBefore(final Instant cutOff) {
      this.cutOff = cutOff;
    }
  }
}
