package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.service.TokenRevocationService;

import io.jsonwebtoken.Claims;

import java.time.Instant;

import reactor.core.publisher.Mono;

/**
 * Interface defining a class responsible for storing and checking a list of invalid tokens (generally user
 * account tokens that have been revoked).
 */
public interface JwsTokenRevoker extends TokenRevocationService<Claims> {

  /**
   * Revoke a specific token.
   */
  @Override
  void revoke(Claims token);

  /**
   * Test if a token has been revoked.
   */
  @Override
  boolean isRevoked(Claims token);

  /**
   * Test if a token is revoked asynchronously.
   *
   * @param claims claims of token to test.
   * @return returns true if the given token is revoked.
   */
  Mono<Boolean> isRevokedAsync(Claims claims);
  /**
   * Revoke all tokens with an issued date before the given date. This should
   * correspond to when all users must login again.
   */
  void revokeAllBefore(Instant cutOff);
}
