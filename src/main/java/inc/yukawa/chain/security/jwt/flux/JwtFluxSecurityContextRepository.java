/*
 * Builds a per-request SecurityContext from a bearer JWT taken from the Authorization header or,
 * failing that, from an access-token cookie. load extracts the token text and requires the "Bearer
 * " prefix. It wraps the remainder in an unauthenticated JsonWebAuthenticationToken and lets the
 * injected ReactiveAuthenticationManager decide. An empty result from the manager leaves the
 * context empty. Contexts are never stored: save always throws.
 */
package inc.yukawa.chain.security.jwt.flux;

import inc.yukawa.chain.security.jwt.token.json.JsonWebAuthenticationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * {@link ServerSecurityContextRepository} implementation that builds a {@link SecurityContext} from a
 * JSON web token found in the request header or cookie.
 */
@SuppressWarnings("unused")
public class JwtFluxSecurityContextRepository implements ServerSecurityContextRepository {
  private static final Logger log = LoggerFactory.getLogger(JwtFluxSecurityContextRepository.class);

  private final ReactiveAuthenticationManager authenticationManager;

  /**
   * Header and cookie names default to Authorization and AccessToken; a null name disables that
   * source in extractToken.
   */
  private String headerName = HttpHeaders.AUTHORIZATION;
  private String cookieName = "AccessToken";

  public JwtFluxSecurityContextRepository(final ReactiveAuthenticationManager authenticationManager) {
    this.authenticationManager = authenticationManager;
  }

  @Override
  public Mono<Void> save(final ServerWebExchange exchange, final SecurityContext context) {
    throw new UnsupportedOperationException("JwtFluxSecurityContextRepository.save not implemented");
  }

  @Override
  public Mono<SecurityContext> load(final ServerWebExchange swe) {

    final var request = swe.getRequest();

    final var authHeader = extractToken(request);
    // A header value without the prefix, such as a Basic credential, gives an empty context rather
    // than an error.
    if (authHeader != null && authHeader.startsWith("Bearer ")) {
      // Seven is the length of "Bearer ", so "Bearer abc.def.ghi" yields "abc.def.ghi".
      final var authToken = authHeader.substring(7);
      final var auth = new JsonWebAuthenticationToken(authToken);
      return this.authenticationManager.authenticate(auth).map(SecurityContextImpl::new);
    } else {
      return Mono.empty();
    }
  }

  protected String extractToken(final ServerHttpRequest request) {
    // The header wins whenever it is present: a request with both a non-Bearer header and a valid
    // cookie is not authenticated from the cookie.
    if (headerName != null && request.getHeaders().containsKey(headerName)) {
      if (log.isDebugEnabled())
        log.debug("Extract Token: header = {}", headerName);

      return request.getHeaders().getFirst(headerName);
    } else if (cookieName != null && request.getCookies().containsKey(cookieName)) {
      final var cookie = request.getCookies().getFirst(cookieName);

      if (log.isDebugEnabled())
        log.debug("Extract Token: cookie {}", cookieName);

      if (cookie != null) {
        // supplement bearer type since it will be stripped off automatically
        return "Bearer " + cookie.getValue();
      }
    }
    return null;
  }

}
