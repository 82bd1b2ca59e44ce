package inc.yukawa.chain.security.jwt.config;

import io.jsonwebtoken.SignatureAlgorithm;

/**
 * Settings of the JSON web tokens: signing key and algorithm, issuer and expiration periods.
 */
public class JwtSettings {

  /**
   * Base64 encoded secret key that signs and verifies the tokens.
   */
  private String signingKey;
  /**
   * Algorithm the tokens are signed with; the tests expect "HS512" in the header of issued tokens.
   */
  private SignatureAlgorithm signatureAlg;
  /**
   * Issuer of the tokens, none when null.
   */
  private String tokenIssuer;
  /**
   * Minutes from issue to expiry of access tokens. For example, 15 gives 900000 ms between the
   * issued-at and expiration claims. A negative value issues tokens that are already expired.
   */
  private int tokenExpirationMinutes;
  /**
   * Below 0 refresh tokens never expire.
   */
  private int refreshTokenExpMinutes;
  /**
   * Only role written into refresh tokens, in place of the user's own roles.
   */
  private String refreshTokenRole;

  public String getSigningKey() {
    return signingKey;
  }

  public void setSigningKey(final String signingKey) {
    this.signingKey = signingKey;
  }

  public SignatureAlgorithm getSignatureAlg() {
    return signatureAlg;
  }

  public void setSignatureAlg(final SignatureAlgorithm signatureAlg) {
    this.signatureAlg = signatureAlg;
  }

  public String getTokenIssuer() {
    return tokenIssuer;
  }

  public void setTokenIssuer(final String tokenIssuer) {
    this.tokenIssuer = tokenIssuer;
  }

  public int getTokenExpirationMinutes() {
    return tokenExpirationMinutes;
  }

  public void setTokenExpirationMinutes(final int tokenExpirationMinutes) {
    this.tokenExpirationMinutes = tokenExpirationMinutes;
  }

  public int getRefreshTokenExpMinutes() {
    return refreshTokenExpMinutes;
  }

  public void setRefreshTokenExpMinutes(final int refreshTokenExpMinutes) {
    this.refreshTokenExpMinutes = refreshTokenExpMinutes;
  }

  public String getRefreshTokenRole() {
    return refreshTokenRole;
  }

  public void setRefreshTokenRole(final String refreshTokenRole) {
    this.refreshTokenRole = refreshTokenRole;
  }
}
