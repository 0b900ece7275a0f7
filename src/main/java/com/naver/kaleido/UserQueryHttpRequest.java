/*
 * Sends a user query as an HTTP POST and turns every outcome into a UserQueryResult, so callers
 * get a code rather than an exception. Parameters are validated before any network call.
 * Connection failures map to a network or unknown error, and the HTTP status then selects the
 * result. A 200 is decoded into a KaleidoUser. 401 and 499 also notify the authentication's
 * callback. 404 means the user was not found, and any other status is an unknown status code.
 */
package com.naver.kaleido;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

class UserQueryHttpRequest extends KaleidoHttpRequest {
	public static UserQueryResult post(PrivProtocol.Request req, final PrivAuthentication authentication, long timeoutMillis){
		RequestSendResult result;

		// Runs before the URL is built, so a rejected request never reaches the network.
		if(!validate(req, authentication)){
			return new UserQueryResult(UserQueryResult.Code.ERR_INVALID_PARAMETER);
		}

		OkHttpWrapper.Response response = null;

		try {

			response = OkHttpWrapper.post(
					makeUrl(req, authentication),
					authentication.getHeaders(),
					"application/kaleido",
					req.toBytes(),
					timeoutMillis);

			// A null response from the wrapper is reported as invalid parameters, not as a network
			// error.
			if(response == null){
				return new UserQueryResult(UserQueryResult.Code.ERR_INVALID_PARAMETER);
			}

		} catch (SocketTimeoutException|ConnectException|UnknownHostException netException) {
			// These three types are caught before the general Exception, so they give
			// ERR_NETWORK_UNREACHABLE instead of ERR_UNKNOWN.
			logger.error(headL(req.getClientNum()) + "[ERROR] HTTP request fails due to {}", netException.getMessage(), netException);
			return new UserQueryResult(UserQueryResult.Code.ERR_NETWORK_UNREACHABLE);
		} catch (Exception e) {
			logger.error(headL(req.getClientNum()) + "[ERROR] HTTP request fails due to {}", e.getMessage(), e);
			return new UserQueryResult(UserQueryResult.Code.ERR_UNKNOWN);
		}

		UserQueryResult queryResult;
		switch (response.getCode()){
			case 200:
				// A failure to decode, or a reply that is not a ClientUserQueryReply and so fails
				// the cast, becomes ERR_INVALID_RESPONSE, even though the status was 200.
				try {
					result = translateResponse(response);
					PrivProtocol.ClientUserQueryReply reply = (PrivProtocol.ClientUserQueryReply)result.reply;
					KaleidoUser user = new KaleidoUser(reply.uid, reply.userId);
					queryResult = new UserQueryResult(UserQueryResult.Code.OK, user);
				} catch (Exception e) {
					logger.error(headL(req.getClientNum()) + "[ERROR] response is invalid.");
					queryResult = new UserQueryResult(UserQueryResult.Code.ERR_INVALID_RESPONSE);
				}
				break;

			case 404:
				logger.info(headL(req.getClientNum()) + "user not found.");
				return new UserQueryResult(UserQueryResult.Code.ERR_USER_NOT_FOUND);

			case 401:
				logger.info(headL(req.getClientNum()) + "authentication failed. {} {}",response.getCode(),response.getBody());
				// 401 and 499 both return ERR_UNAUTHORIZED; only the callback code tells them
				// apart.
				authentication.callback(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN);
				queryResult = new UserQueryResult(UserQueryResult.Code.ERR_UNAUTHORIZED);
				break;

			case 499: // invalid service id or key
				logger.info(headL(req.getClientNum()) + "authentication failed. {} {}",response.getCode(),response.getBody());
				authentication.callback(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY);
				queryResult = new UserQueryResult(UserQueryResult.Code.ERR_UNAUTHORIZED);
				break;

			default:
				logger.error(headL(req.getClientNum()) + "[ERROR] HTTP response's status code is {} {}",response.getCode(),response.getBody());
				queryResult = new UserQueryResult(UserQueryResult.Code.ERR_UNKNOWN_STATUS_CODE);
				break;
		}

		return queryResult;
	}
}
