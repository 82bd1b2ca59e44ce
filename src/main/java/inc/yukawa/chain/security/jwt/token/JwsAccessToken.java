package inc.yukawa.chain.security.jwt.token;

import io.jsonwebtoken.Claims;

import java.util.Date;
import java.util.List;

/**
 * A JSON web signature token with its claims.
 */
public interface JwsAccessToken {

  /**
   * @return the ASCII string literal JWT.
   */
  String getToken();

  /**
   * Claims are left out of the JSON form, which carries the token and the roles.
   */
  Claims getClaims();

  Date getExpiration();

  List<String> getRoles();
}
