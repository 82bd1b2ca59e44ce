package inc.yukawa.chain.security.service;

/**
 * Creates access, refresh and system tokens, and validates and revokes refresh tokens.
 *
 * @param <AUTH> type of the authentication a token is created for.
 * @param <TOK> type of the created token.
 * @param <CLAIMS> type of the claims of a validated or revoked token.
 */
public interface TokenFactory<AUTH, TOK, CLAIMS> {

  /**
   * Create an access token for the given authentication.
   */
  TOK createAccessToken(AUTH auth);

  /**
   * Create a refresh token for the given authentication.
   */
  TOK createRefreshToken(AUTH auth);

  /**
   * Create a token without expiration for the given user name and roles.
   */
  TOK createSystemToken(String username, String... roles);

  /**
   * Validate a refresh token and return its claims.
   */
  CLAIMS validateRefresh(String token);

  /**
   * Revoke a refresh token and return its claims.
   */
  CLAIMS revokeRefresh(String token);
}
