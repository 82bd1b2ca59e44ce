package inc.yukawa.chain.security.service;

/**
 * Reads the claims of a token.
 *
 * @param <T> type of the claims read.
 */
public interface TokenReader<T> {

  /**
   * Parse and verify the given token.
   *
   * @param token incoming token.
   * @return the token's claims.
   */
  T parseClaims(String token);
}
