package inc.yukawa.chain.security.jwt.token.json;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * {@link AbstractAuthenticationToken} implementation that stores JSON web signature as
 * the token in its {@link #getCredentials()}
 */
public class JsonWebAuthenticationToken extends AbstractAuthenticationToken {
  private static final long serialVersionUID = 20190724L;

  /**
   * JWT (credentials) cleared by the {@link #eraseCredentials()}
   */
  private Object rawToken;

  private String principal;

  /**
   * Creates an unauthenticated token without authorities that holds the raw JWT. Use for token purposes to
   * pass to {@link AuthenticationManager}.
   *
   * @param rawToken JSON web token with potential claims that can be parsed.
   */
  public JsonWebAuthenticationToken(String rawToken) {
    // No authorities, and the credentials are cleared before rawToken is assigned. Reversing these
    // two steps would wipe the token just set.
    super(null);
    eraseCredentials();
    this.rawToken = rawToken;
    // It stays unauthenticated until a provider replaces it with the three-argument form.
    setAuthenticated(false);
  }

  /**
   * This form has no credentials, so getCredentials returns null.
   */
  public JsonWebAuthenticationToken(String principal, Collection<? extends GrantedAuthority> authorities) {
    this(principal, null, authorities);
  }

  /**
   * Create a token by a username and JWT. Marked as authenticated.
   *
   * @param principal effectively the username of the user associated with the JWT represented by the credentials.
   * @param rawToken JSON web token with potential claims that can be parsed.
   * @param authorities where user's scopes are listed.
   */
  public JsonWebAuthenticationToken(String principal, Object rawToken, Collection<? extends GrantedAuthority> authorities) {
    super(authorities);

    this.principal = principal;
    this.rawToken = rawToken;
    setAuthenticated(true);
  }

  @Override
  public Object getCredentials() {
    return rawToken;
  }

  @Override
  public Object getPrincipal() {
    return principal;
  }

  @Override
  public void eraseCredentials() {
    super.eraseCredentials();
    rawToken = null;
  }

}
