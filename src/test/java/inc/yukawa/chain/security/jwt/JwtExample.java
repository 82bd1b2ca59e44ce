/*
 * Runnable example in which args[0] is the user name and any further arguments are roles. It signs
 * an HS512 access token valid for 15 minutes and prints it. It then sends the token as a Bearer
 * header through a mock exchange and prints the principal and authorities the repository recovers
 * from it. A new key is generated on each run, so a token printed by one run does not verify in
 * another.
 */
package inc.yukawa.chain.security.jwt;

import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.flux.JwtFluxAuthenticationManager;
import inc.yukawa.chain.security.jwt.flux.JwtFluxSecurityContextRepository;
import inc.yukawa.chain.security.jwt.token.json.JsonWebTokenFactory;

import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.TextCodec;
import io.jsonwebtoken.impl.crypto.MacProvider;

import java.util.Arrays;

import org.springframework.http.HttpHeaders;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * The README's example: issues an access token for the user name and roles given as arguments, then loads the
 * security context of a request that carries it.
 */
public class JwtExample {

  public static void main(final String[] args) {
    final var settings = new JwtSettings();
    // Newly generated MAC key, base64 encoded because the settings hold the key as text.
    settings.setSigningKey(TextCodec.BASE64.encode(MacProvider.generateKey().getEncoded()));
    settings.setSignatureAlg(SignatureAlgorithm.HS512);
    settings.setTokenExpirationMinutes(15);
    // No revocation store is given, and no issuer or refresh settings are set, since only an
    // access token is issued.
    final var factory = new JsonWebTokenFactory(settings, null);

    // For example, arguments "bob USER ADMIN" give authorities USER and ADMIN. With only a user
    // name the range is empty and no roles are granted.
    final var authorities = AuthorityUtils.createAuthorityList(Arrays.copyOfRange(args, 1, args.length));
    final var token = factory.createAccessToken(new UsernamePasswordAuthenticationToken(args[0], null, authorities));
    System.out.println("token: " + token.getToken());

    final var repository = new JwtFluxSecurityContextRepository(new JwtFluxAuthenticationManager(factory));
    final var request = MockServerHttpRequest.get("/").header(HttpHeaders.AUTHORIZATION, "Bearer " + token.getToken());
    // The context is read from the Bearer header just built, so it carries the subject and roles
    // signed into the token.
    final var authentication = repository.load(MockServerWebExchange.from(request)).block().getAuthentication();
    System.out.println("principal: " + authentication.getName());
    System.out.println("authorities: " + authentication.getAuthorities());
  }
}
