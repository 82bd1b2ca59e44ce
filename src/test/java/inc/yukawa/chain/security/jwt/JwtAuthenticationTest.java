/*
 * Checks that an access token issued for ALICE authenticates as "alice" with USER and ADMIN
 * through three paths: the servlet-style provider, the reactive authentication manager, and the
 * reactive security context repository. It also checks that a token signed with a different key is
 * refused. Each call to settings() generates a new signing key, so the two factories built here
 * never share one. The manager is built once around the factory that signed the token, and every
 * repository in the tests delegates to it.
 */
package inc.yukawa.chain.security.jwt;

import static inc.yukawa.chain.security.jwt.token.json.JsonWebTokenFactoryTest.ALICE;
import static inc.yukawa.chain.security.jwt.token.json.JsonWebTokenFactoryTest.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.security.jwt.flux.JwtFluxAuthenticationManager;
import inc.yukawa.chain.security.jwt.flux.JwtFluxSecurityContextRepository;
import inc.yukawa.chain.security.jwt.token.json.JsonWebAuthenticationToken;
import inc.yukawa.chain.security.jwt.token.json.JsonWebTokenFactory;
import inc.yukawa.chain.security.jwt.token.json.JwtAuthenticationProvider;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.SignatureException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;

/**
 * Tests authenticating tokens issued by {@link JsonWebTokenFactory}, for servlet and WebFlux applications.
 */
class JwtAuthenticationTest {

  private final JsonWebTokenFactory factory = new JsonWebTokenFactory(settings(), null);
  private final String token = factory.createAccessToken(ALICE).getToken();
  /**
   * Well-formed token from a second factory with its own generated key, so its signature cannot be
   * verified with the key of factory.
   */
  private final String otherKey = new JsonWebTokenFactory(settings(), null).createAccessToken(ALICE).getToken();
  /**
   * Shares factory, so it verifies with the same key that signed token.
   */
  private final JwtFluxAuthenticationManager manager = new JwtFluxAuthenticationManager(factory);

  @Test
  void authenticationProvider() {
    final var provider = new JwtAuthenticationProvider(factory);

    // The test expects the result's details to hold the parsed Jws, and its body's subject to be
    // the token's subject.
    final var auth = provider.authenticate(new JsonWebAuthenticationToken(token));
    assertTrue(auth instanceof JsonWebAuthenticationToken);
    assertAlice(auth);
    assertEquals("alice", ((Claims) ((Jws<?>) auth.getDetails()).getBody()).getSubject());

    assertTrue(provider.supports(JsonWebAuthenticationToken.class));
    assertFalse(provider.supports(UsernamePasswordAuthenticationToken.class));
    // The provider lets the SignatureException propagate instead of returning null.
    assertThrows(SignatureException.class, () -> provider.authenticate(new JsonWebAuthenticationToken(otherKey)));
  }

  @Test
  void fluxAuthenticationManager() {
    assertAlice(manager.authenticate(new JsonWebAuthenticationToken(token)).block());
    // Unlike the provider, the manager yields an empty result for the foreign-key token, so
    // block() returns null rather than throwing.
    assertNull(manager.authenticate(new JsonWebAuthenticationToken(otherKey)).block());
  }

  @Test
  void fluxSecurityContextRepository() {
    // The token is accepted either as a Bearer Authorization header or as a cookie named
    // "AccessToken".
    assertAlice(load(MockServerHttpRequest.get("/").header(HttpHeaders.AUTHORIZATION, "Bearer " + token)).getAuthentication());
    assertAlice(load(MockServerHttpRequest.get("/").cookie(new HttpCookie("AccessToken", token))).getAuthentication());
    // Without credentials, or with a scheme other than Bearer, the context Mono is empty and
    // block() gives null.
    assertNull(load(MockServerHttpRequest.get("/")));
    assertNull(load(MockServerHttpRequest.get("/").header(HttpHeaders.AUTHORIZATION, "Basic " + token)));
  }

  /**
   * Builds a new repository on each call around the shared manager.
   */
  private SecurityContext load(final MockServerHttpRequest.BaseBuilder<?> request) {
    return new JwtFluxSecurityContextRepository(manager).load(MockServerWebExchange.from(request)).block();
  }

  private static void assertAlice(final Authentication auth) {
    assertTrue(auth.isAuthenticated());
    assertEquals("alice", auth.getName());
    // copyOf turns the authorities into a List, so the equality check also fixes the order USER
    // then ADMIN in which ALICE was built.
    assertEquals(AuthorityUtils.createAuthorityList("USER", "ADMIN"), List.copyOf(auth.getAuthorities()));
  }
}
