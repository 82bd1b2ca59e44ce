package inc.yukawa.chain.security.service;

/**
 * Stores and checks revoked tokens.
 *
 * @param <T> type of the token.
 */
public interface TokenRevocationService<T> {

  /**
   * Revoke a specific token.
   */
  void revoke(T token);

  /**
   * Test if a token has been revoked.
   */
  boolean isRevoked(T token);
}
