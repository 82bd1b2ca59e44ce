package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.service.TokenReader;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

/**
 * {@link TokenReader} that reads the claims of a JSON web signature token.
 */
public interface JwsTokenReader extends TokenReader<Jws<Claims>> {
}
