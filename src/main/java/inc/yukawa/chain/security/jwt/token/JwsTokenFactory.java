package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.service.TokenFactory;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import reactor.core.publisher.Mono;

/**
 * {@link TokenFactory} that creates JSON web signature tokens. The tokens created
 * by this factory with either have an expiration period defined by the {@link #createAccessToken(Object)} method or indicated when
 * revoked by the {@link inc.yukawa.chain.security.jwt.token.JwsTokenRevoker}. The token's content is validated and parsed by this
 * class as well.
 */
public interface JwsTokenFactory<AUTH, TOK> extends TokenFactory<AUTH, TOK, Jws<Claims>>, JwsTokenReader {

  /**
   * Validate the incoming JSON web token that represents a refresh type. If the token represents
   * an active refresh token, return the verification claims. If the token has been revoked or is not
   * a refresh type or has expired, throw exception.
   *
   * @param token incoming JSON web token.
   * @return Signed JWT with claims (active).
   * @throws AccountExpiredException token has been revoked or is expired.
   * @throws InsufficientAuthenticationException token is not a refresh type.
   */
  Mono<Jws<Claims>> validateRefreshAsync(String token);
}
