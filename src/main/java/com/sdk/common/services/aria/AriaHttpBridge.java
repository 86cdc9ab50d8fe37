/*
 * Sends OkHttp requests to the AsapServer instead of the network. execute turns a Request into
 * HostData, exchanges it with the server, and wraps the returned bytes in a built 200 response.
 * The class is a singleton: init stores the Context passed to every exchange and caches the
 * server, and execute polls for the server if it is still missing.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.server.AsapServer;
import com.sdk.common.services.MacInterceptor;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class AriaHttpBridge {

	protected final String className = this.getClass().getCanonicalName();
	public static final AriaHttpBridge INSTANCE = new AriaHttpBridge();

	private AsapServer asapServer;
	private Context context;
	private MacInterceptor macInterceptor = new MacInterceptor();

	/**
	 * Returns an empty string, not null, when there is no body or no content type; execute turns
	 * that empty string into a null MediaType.
	 */
	private String getContentType(Request request) {
		String mt = "";
		if (request.body() != null && request.body().contentType() != null) {
			mt = request.body().contentType().toString();
		}
		return mt;
	}

	private AriaHttpBridge() {

	}

	/**
	 * Waits for the ASAPServer instance, polling it once per second.
	 * @throws initialization.NotInitException If ASAPServer is still unavailable after the given seconds
	 */
	private void waitForServer(int seconds) throws initialization.NotInitException {
		// Once the server reference is cached, later calls return at once, so only the early calls
		// can block.
		if (asapServer != null) {
			return;
		}

		for (int i = 0; i < seconds; i++) {

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops polling, which falls through to the
				// NotInitException below.
				Thread.currentThread().interrupt();
				break;
			}

			asapServer = AsapServer.getInstance();

			if (asapServer != null) {
				return;
			}
		}

		throw new initialization.NotInitException();
	}

	/**
	 * Execute request with ASAPServer
	 * @return Response
	 */
	public Response execute(Request request) throws IOException {

		try {
			// Up to 60 one-second polls; if the server is still missing, the failure becomes an
			// IOException so that OkHttp callers see an ordinary I/O error.
			waitForServer(60);
		} catch (initialization.NotInitException e) {
			throw new IOException("ASAPServer not init");
		}

		String contentType = getContentType(request);
		HostData result;
		Buffer sink = null;
		// Only POST bodies are copied into a buffer, and this assumes a POST request always has a
		// body; other methods send null data.
		if ("POST".equalsIgnoreCase(request.method())) {
			sink = new Buffer();
			request.body().writeTo(sink);

		}

		HostData hostData = new HostData(request.url().toString(),
				request.method(),
				contentType,
				sink == null ? null : sink.readByteArray());

		try {
			result = asapServer.exchange(context, hostData);
		} catch (exceptions.Asn1Exception e) {
			throw new IOException("Error exchange - 1000");
		}

		// Any nonzero error code becomes an IOException carrying that code; the ASN.1 failure
		// above is reported with code 1000.
		if (result.getError() != 0) {
			throw new IOException("Error exchange - " + result.getError());
		}

		// A successful exchange always reports 200 OK, and the body gets the request's content
		// type, not a type from the server.
		return new Response.Builder()
				.code(200)
				.message("OK")
				.request(request)
				.protocol(Protocol.HTTP_1_1)
				.body(ResponseBody.create(contentType.isEmpty() ? null : MediaType.parse(contentType), result.getData()))
				.build();
	}

	/**
	 * Initialize AriaHttpBridge instance
	 * @param context Context
	 * @throws initialization.InitException Initialization error
	 */
	public void init(Context context) throws initialization.InitException {
		this.context = context;
		asapServer = AsapServer.getInstance();
	}
}
