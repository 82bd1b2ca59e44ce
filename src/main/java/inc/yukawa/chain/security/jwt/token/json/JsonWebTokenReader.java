package inc.yukawa.chain.security.jwt.token.json;

import inc.yukawa.chain.security.jwt.token.JwsTokenReader;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

/**
 * {@link JwsTokenReader} that verifies a token's signature with the signing key and returns its claims.
 */
public class JsonWebTokenReader implements JwsTokenReader {

  private final String signingKey;

  /**
   * @param signingKey base64 encoded secret key the tokens are signed with.
   */
  public JsonWebTokenReader(final String signingKey) {
    this.signingKey = signingKey;
  }

  @Override
  public Jws<Claims> parseClaims(final String token) {
    // Throws instead of returning null: SignatureException for a wrong key, ExpiredJwtException
    // once expired, MalformedJwtException for a garbled token.
    return Jwts.parser().setSigningKey(signingKey).parseClaimsJws(token);
  }
}
