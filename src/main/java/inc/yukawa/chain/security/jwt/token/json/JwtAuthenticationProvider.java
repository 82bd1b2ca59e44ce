/*
 * Parses the JWT held as credentials and returns an authenticated JsonWebAuthenticationToken whose
 * principal is the subject and whose authorities come one per entry of the roles claim. Unlike
 * JwtFluxAuthenticationManager, it catches nothing, so parse failures propagate to the caller.
 */
package inc.yukawa.chain.security.jwt.token.json;

import inc.yukawa.chain.security.service.TokenReader;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * An {@link AuthenticationProvider} implementation that validates JWT tokens
 */
public class JwtAuthenticationProvider implements AuthenticationProvider {

  private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationProvider.class);

  private final TokenReader<Jws<Claims>> tokenReader;

  @Autowired
  public JwtAuthenticationProvider(final TokenReader<Jws<Claims>> tokenReader) {
    this.tokenReader = tokenReader;
  }

  public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
    log.trace("authenticate: authenticating {}",authentication);

    final var credentials = authentication.getCredentials();

    // String.valueOf turns null credentials into the text "null", which then goes to the parser
    // like any other token.
    final var jwsClaims = tokenReader.parseClaims(String.valueOf(credentials));
    final var subject = jwsClaims.getBody().getSubject();
    @SuppressWarnings("unchecked")
    final var roles = (List<String>) jwsClaims.getBody().get("roles", List.class);
    log.debug("authenticate: {} {}",subject,roles);
    // Requires a roles claim; if it is absent, roles is null and this stream call throws.
    final var authorities = roles.stream()
      .map(SimpleGrantedAuthority::new)
      .collect(Collectors.toList());

    final var token = new JsonWebAuthenticationToken(subject, credentials, authorities);
    // The full parsed claims are kept as details, giving access to every claim, not only subject
    // and roles.
    token.setDetails(jwsClaims);

    return token;
  }

  /**
   * Only JsonWebAuthenticationToken and its subclasses are handled, so a ProviderManager passes
   * other token types on to other providers.
   */
  public boolean supports(Class<?> authentication) {
    return JsonWebAuthenticationToken.class.isAssignableFrom(authentication);
  }
}
