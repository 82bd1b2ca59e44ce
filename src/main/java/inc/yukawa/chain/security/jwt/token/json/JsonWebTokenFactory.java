/*
 * Issues and checks signed JWTs using the signing key, algorithm, lifetimes, issuer and refresh
 * role from JwtSettings, and inherits parsing from JsonWebTokenReader. Refresh tokens carry a
 * random id and only the refresh role; access tokens carry the caller's authorities and always
 * expire; system tokens carry the given roles and never expire. Validating and revoking refresh
 * tokens consult the optional JwsTokenRevoker, and each such call is skipped when no revoker
 * exists.
 */
package inc.yukawa.chain.security.jwt.token.json;

import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.JwsAccessToken;
import inc.yukawa.chain.security.jwt.token.JwsTokenFactory;
import inc.yukawa.chain.security.jwt.token.JwsTokenRevoker;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * {@link TokenFactory} that creates JSON web signature tokens. The tokens created
 * by this factory with either have an expiration period defined by the {@link #createAccessToken(Object)} method or indicated when
 * revoked by the {@link JwsTokenRevoker}. The token's content is validated and parsed by this
 * class as well.
 */
@SuppressWarnings("SameParameterValue")
@Component("security.JwtTokenFactory")
public class JsonWebTokenFactory extends JsonWebTokenReader
  implements
  JwsTokenFactory<Authentication, JwsAccessToken> {


  private final JwtSettings settings;
  private final JwsTokenRevoker revocationHandler;

  /**
   * The revoker is optional (required = false), so revocationHandler may be null; the parent
   * receives the same signing key used below for signing.
   */
  public JsonWebTokenFactory(final JwtSettings settings, @Autowired(required = false) final JwsTokenRevoker revocationHandler) {
    super(settings.getSigningKey());
    this.settings = settings;
    this.revocationHandler = revocationHandler;
  }

  @Override
  public JsonWebAccessToken createRefreshToken(final Authentication auth) {
    // One timestamp feeds both iat and exp, so their difference is exactly the configured minutes.
    final LocalDateTime currentTime = LocalDateTime.now();

    final var claims = Jwts.claims()
      .setSubject(auth.getName())
      .setIssuedAt(Date.from(currentTime.atZone(ZoneId.systemDefault()).toInstant()))
      .setId(UUID.randomUUID().toString());

    // A negative setting omits exp, making the refresh token non-expiring; e.g. 1440 sets exp one
    // day after iat, and 0 sets exp equal to iat.
    if (settings.getRefreshTokenExpMinutes() >= 0) {
      claims.setExpiration(
        Date.from(currentTime.plusMinutes(settings.getRefreshTokenExpMinutes())
          .atZone(ZoneId.systemDefault()).toInstant()));
    }

    if (settings.getTokenIssuer() != null) {
      claims.setIssuer(settings.getTokenIssuer());
    }
    // This single refresh role is what validateRefresh and validateRefreshAsync look for to
    // recognise a refresh token.
    claims.put("roles", Collections.singletonList(settings.getRefreshTokenRole()));

    final var builder = Jwts.builder()
      .setClaims(claims)
      .signWith(settings.getSignatureAlg(), settings.getSigningKey());

    final var token = builder.compact();

    return new JsonWebAccessToken(token, claims);
  }

  /* (non-Javadoc)
   * @see inc.yukawa.chain.security.jwt.token.JwsTokenFactory#validateRefreshAsync(java.lang.String)
   */
  @Override
  public Mono<Jws<Claims>> validateRefreshAsync(String token) {
    // Parsing and the role check run synchronously when the method is called, so a parse failure
    // or missing role throws directly to the caller instead of arriving as a Mono error.
    Jws<Claims> claims = super.parseClaims(token);

    //noinspection unchecked,rawtypes
    List<String> scopes = (List<String>)claims.getBody().get("roles", List.class);

    // The token must list the refresh role; an access token issued with ordinary authorities fails
    // here, with the role name as the message.
    if (scopes == null || !scopes.contains(settings.getRefreshTokenRole())) {
      throw new InsufficientAuthenticationException(
        settings.getRefreshTokenRole());
    }

    if (revocationHandler != null)
      return revocationHandler.isRevokedAsync(claims.getBody())
        .map((revoked)->{
          // Revocation, by contrast, surfaces as an error signal: an exception thrown inside map
          // becomes onError carrying AccountExpiredException.
          if (revoked) {
            throw new AccountExpiredException("Refresh token revoked");
          }
          return claims;
        });

    return Mono.just(claims);
  }

  /**
   * Blocking counterpart of validateRefreshAsync with the same checks in the same order: parse,
   * refresh role, then revocation.
   */
  @Override
  public Jws<Claims> validateRefresh(String token) {
    Jws<Claims> claims = super.parseClaims(token);

    //noinspection unchecked,rawtypes
    List<String> scopes = (List<String>)claims.getBody().get("roles", List.class);

    if (scopes == null || !scopes.contains(settings.getRefreshTokenRole())) {
      throw new InsufficientAuthenticationException(
        settings.getRefreshTokenRole());
    }

    if (revocationHandler != null)
      if (revocationHandler.isRevoked(claims.getBody())) {
        throw new AccountExpiredException("Refresh token revoked");
      }

    return claims;
  }

  @Override
  public Jws<Claims> revokeRefresh(String token) {
    // The token is parsed before revoking, so an unparseable token throws and nothing is revoked;
    // without a revoker only the parsing happens.
    Jws<Claims> claims = super.parseClaims(token);

    if (revocationHandler != null)
      revocationHandler.revoke(claims.getBody());

    return claims;
  }

  /**
   * Does nothing when no revoker is configured.
   */
  public void revokeAllBefore(Instant cutOff) {
    if (revocationHandler != null)
      revocationHandler.revokeAllBefore(cutOff);
  }

  @Override
  public JsonWebAccessToken createAccessToken(Authentication auth) {
    final LocalDateTime currentTime = LocalDateTime.now();

    // Unlike refresh tokens, access tokens always get exp at now plus tokenExpirationMinutes, e.g.
    // 15 gives a quarter-hour lifetime, and carry no id.
    final var claims = Jwts.claims()
      .setSubject(auth.getName())
      .setIssuedAt(Date.from(currentTime.atZone(ZoneId.systemDefault()).toInstant()))
      .setExpiration(
        Date.from(currentTime.plusMinutes(settings.getTokenExpirationMinutes())
          .atZone(ZoneId.systemDefault()).toInstant()));

    if (settings.getTokenIssuer() != null) {
      claims.setIssuer(settings.getTokenIssuer());
    }
    claims.put("roles", convertAuthorities(auth));

    final var builder = Jwts.builder()
      .setClaims(claims)
      .signWith(settings.getSignatureAlg(), settings.getSigningKey());

    final var token = builder.compact();

    return new JsonWebAccessToken(token, claims);
  }

  /**
   * @return access token without expiration, carrying the given roles.
   */
  @Override
  public JsonWebAccessToken createSystemToken(String username, String... roles) {
    final LocalDateTime currentTime = LocalDateTime.now();

    // No exp and no id are set; roles come straight from the varargs, so a call with no roles
    // gives an empty roles list.
    final var claims = Jwts.claims()
      .setSubject(username)
      .setIssuedAt(Date.from(currentTime.atZone(ZoneId.systemDefault()).toInstant()));

    if (settings.getTokenIssuer() != null) {
      claims.setIssuer(settings.getTokenIssuer());
    }
    claims.put("roles", Arrays.asList(roles));

    final var builder = Jwts.builder()
      .setClaims(claims)
      .signWith(settings.getSignatureAlg(), settings.getSigningKey());

    final var token = builder.compact();

    return new JsonWebAccessToken(token, claims);
  }

  /**
   * Maps each granted authority to its string, e.g. ROLE_USER and ROLE_ADMIN become ["ROLE_USER",
   * "ROLE_ADMIN"] in the roles claim.
   */
  protected List<String> convertAuthorities(Authentication authentication) {
    return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList());
  }


}
