/*
 * Authenticates a reactive request by parsing the JWT held in the incoming Authentication's
 * credentials with the supplied TokenReader, then turning its subject and roles claim into an
 * authenticated Spring token. Any exception while parsing or mapping is logged at debug level and
 * yields an empty Mono. An unreadable or rejected token therefore leaves the request
 * unauthenticated instead of signalling an error.
 */
package inc.yukawa.chain.security.jwt.flux;

import inc.yukawa.chain.security.service.TokenReader;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import reactor.core.publisher.Mono;

/**
 * A {@link ReactiveAuthenticationManager} implementation that validates JWT tokens.
 */
public class JwtFluxAuthenticationManager implements ReactiveAuthenticationManager {

  private static final Logger log = LoggerFactory.getLogger(JwtFluxAuthenticationManager.class);

  private final TokenReader<Jws<Claims>> tokenReader;

  public JwtFluxAuthenticationManager(final TokenReader<Jws<Claims>> tokenReader) {
    this.tokenReader = tokenReader;
  }

  @Override
  public Mono<Authentication> authenticate(final Authentication authentication) {
    log.debug("authenticate: authentication = {}",authentication);

    // Credentials must be non-null, since toString runs before the try block;
    // JwtFluxSecurityContextRepository passes the token text with its Bearer prefix already
    // removed.
    final var authToken = authentication.getCredentials().toString();
    try {

      final var claims = tokenReader.parseClaims(authToken);

      final var username = claims.getBody().getSubject();
      log.debug("authenticate: username = {}",username);
      // The roles claim must hold a list of strings; if it is absent, roles is null and the stream
      // call below throws, which the catch turns into an empty result.
      @SuppressWarnings({"unchecked","rawtypes"}) final var roles = (List<String>) claims.getBody().get("roles",List.class);
      log.debug("authenticate: roles = {}",roles);
      // The three-argument constructor marks the token authenticated, keeps the raw JWT as
      // credentials and makes one authority per role, e.g. ["ADMIN"] gives a single ADMIN
      // authority.
      final var auth = new UsernamePasswordAuthenticationToken(
          username, authToken, roles.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList())
      );
      return Mono.just(auth);
    } catch (final Exception e) {
      log.debug(e.getClass().getSimpleName()+" authenticating "+authentication.getName()+" token : "+e.getMessage());
    }

    return Mono.empty();
  }
}
