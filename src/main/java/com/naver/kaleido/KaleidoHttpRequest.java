/*
 * Static helpers for HTTP requests: validate checks a request and authentication and tries
 * building its URL, makeUrl fills the configured URL template, makeHeaders adds the SDK agent
 * header to the authentication headers, headL formats a client number for logs, and
 * translateResponse decodes a reply body.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KaleidoHttpRequest {
  /**
   * The anonymous class's enclosing class is this one, so the logger takes this class's name.
   */
  static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

  static final String agent = Config.getPlatformId() + "/" + Config.getSdkVersion();

  static String makeUrl(PrivProtocol.Request req, PrivAuthentication authentication) {
    return MessageFormat.format(
        Config.Kaleido.getRequestURL(),
        Config.Kaleido.getApiGwConsumerId(),
        authentication.getApiGwServiceId(),
        req.getProtocolVersion(),
        authentication.getWorkspaceKey(),
        req.getPath()
    );
  }

  static Map<String, String> makeHeaders(PrivAuthentication authentication) {
    Map<String, String> headers = authentication.getHeaders();
    headers.put("X-KALEIDO-agent", agent);
    return headers;
  }

  /**
   * True only when both arguments and the authentication inside exist and makeUrl runs without
   * throwing.
   */
  static boolean validate(PrivProtocol.Request req, PrivAuthentication authentication) {
    boolean formed = false;
    if(req == null) {
      logger.error("request body is null.");
    } else if(authentication == null || authentication.getAuthentication() == null) {
      logger.error("authentication is null.");
    } else {
      try {
        makeUrl(req, authentication);
        formed = true;
      } catch(Exception e) {
        logger.error("url formatting failed.", e);
      }
    }
    return formed;
  }

  static String headL(int clientNum) {
    // Worked in long so the shift can't overflow: Integer.MIN_VALUE gives 0, -1 gives 2147483647,
    // 0 gives 2147483648.
    long unsignedClientNum = clientNum - (long) Integer.MIN_VALUE;
    return "|C#" + unsignedClientNum + "|[]| ";
  }

  static RequestSendResult translateResponse(OkHttpWrapper.Response response) throws IOException {
    byte[] body = response.getBody();
    PrivProtocol.Request reply = null;
    // An empty body yields a null reply, still reported as OK.
    if(body.length > 0) {
      reply = PrivProtocol.Request.decode(body);
    }
    return new RequestSendResult(reply, OnSync.OK);
  }
}
