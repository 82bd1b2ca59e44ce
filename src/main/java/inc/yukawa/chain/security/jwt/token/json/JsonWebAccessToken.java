/*
 * Holds a signed JWT string alongside its parsed claims and answers expiration, roles, id and
 * issue-time queries by reading those claims. The claims object itself is excluded from JSON and
 * XML mapping. The claim-based getters need an instance built with the two-argument constructor,
 * since the no-argument one leaves claims null.
 */
package inc.yukawa.chain.security.jwt.token.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import inc.yukawa.chain.security.jwt.token.JwsAccessToken;

import io.jsonwebtoken.Claims;
import io.swagger.annotations.ApiModel;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link JwsAccessToken} implementation whose ASCII string literal JWT is returned by
 * calling {@link #getToken}.
 */
@SuppressWarnings("unused")
@XmlType(name = "JsonWebAccessToken")
@JsonIgnoreProperties(ignoreUnknown = true)
@ApiModel
public class JsonWebAccessToken implements JwsAccessToken {

  private String rawToken;

  @JsonIgnore
  @XmlTransient
  private Claims claims;

  public JsonWebAccessToken() {
  }

  public JsonWebAccessToken(final String token, final Claims claims) {
    this.rawToken = token;
    this.claims = claims;
  }

  @Override
  public String getToken() {
    return rawToken;
  }
  @Override
  public Claims getClaims() {
    return claims;
  }

  @Override
  public String toString() {
    return "JsonWebAccessToken{" + rawToken + '}';
  }

  @Override
  public Date getExpiration() {
    return claims.getExpiration();
  }

  /**
   * Returns the roles claim as stored; a token without that claim gives null.
   */
  @Override
  public List<String> getRoles() {
    //noinspection unchecked,rawtypes
    return (List<String>) claims.get("roles", List.class);
  }

  @SuppressWarnings("unused")
  public String getId() {
    return claims.getId();
  }

  public Date getIssuedAt() {
    return claims.getIssuedAt();
  }
}
