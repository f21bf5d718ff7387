/*
 * Keeps the VPN account state in the private "account" preferences and talks to the service
 * through one shared OkHttp client. When a session cookie is stored, refresh posts device details
 * to the JSON api and saves the returned profiles and subscription link. Without a session, it
 * downloads profiles again from the stored link. saveProfiles checks every profile before it
 * writes anything. The session comes from the Set-Cookie header captured in api, and logout clears
 * every key except the device id.
 */
package app.fenvalio.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttp;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Account {
	static final String SITE =
		"https://vpn-portal.example";
	private static OkHttpClient client;
	final SharedPreferences prefs;
	final OkHttpClient http;

	/**
	 * Built lazily once and synchronized, so every Account shares one client. Redirects and
	 * retries are off, so a 3xx comes back as it is and each request reaches only the URL it was
	 * given.
	 */
	private static synchronized OkHttpClient
		client(Context context) {
		if (client != null)
			return client;
		// Uses the application context so the static client never holds on to an Activity.
		OkHttp.INSTANCE
			.initialize(
				context.getApplicationContext()
			);
		client =
			new OkHttpClient.Builder()
				.dns(new KosaDns(Dns.SYSTEM))
				.followRedirects(false)
				.followSslRedirects(false)
				.retryOnConnectionFailure(false)
				.connectTimeout(
					9, TimeUnit.SECONDS
				)
				.readTimeout(
					35, TimeUnit.SECONDS
				)
				.callTimeout(
					42, TimeUnit.SECONDS
				)
				.build();
		return client;
	}

	Account(Context context) {
		prefs = context.getSharedPreferences(
			"account", Context.MODE_PRIVATE
		);
		http = client(context);
	}

	// Reads the whole stream as UTF-8, failing once the limit is exceeded.
	static String read(
		InputStream input,
		int limit
	) throws IOException {
		// Listing the input as a resource closes the stream as well as the buffer.
		try (input;
			ByteArrayOutputStream out =
				new ByteArrayOutputStream()
		) {
			byte[] buffer =
				new byte[8192];
			for (;;) {
				int read = input.read(buffer);
				if (read == -1)
					return out.toString(
						"UTF-8"
					);
				// Checked before writing, so the output never exceeds the limit. With a limit of
				// 64000, after 60000 bytes a read of 8192 gives 68192 and throws. A total of
				// exactly 64000 is accepted.
				if (out.size()
					+ read > limit
				)
					throw new IOException(
						"Слишком большой ответ"
					);
				out.write(buffer, 0, read);
			}
		}
	}

	/**
	 * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * key that is not a String throws ClassCastException.
	 */
	static JSONObject obj(Object... pairs)
		throws JSONException {
		JSONObject out =
			new JSONObject();
		for (int i = 0;
			i < pairs.length;
			i += 2
		)
			out.put(
				(String) pairs[i],
				pairs[i + 1]
			);
		return out;
	}

	/**
	 * Posts the JSON body to SITE/api/path and attaches the stored session cookie when there is
	 * one. A 401 throws the sign-in message. Any other non-2xx status throws the error field of
	 * the body, or the default text if the body is not JSON.
	 */
	JSONObject api(
		String path,
		JSONObject body
	) throws Exception {
		Request.Builder request =
			new Request.Builder()
				.url(SITE
					+ "/api/" + path)
				.post(RequestBody.create(
					body.toString(),
					MediaType.get(
						"application/json; charset=utf-8"
					)
				));
		String session =
			prefs.getString(
				"session", ""
			);
		if (!session.isEmpty())
			request.header(
				"Cookie",
				session
			);
		try (Response response =
			http.newCall(
				request.build()
			).execute()
		) {
			int status =
				response.code();
			if (status == 401)
				throw new IOException(
					"Войдите в аккаунт KOSA"
				);
			if (status < 200
				|| status >= 300
			) {
				String message =
					"Сервис временно недоступен";
				try {
					message = new JSONObject(
						read(
							response
								.body()
								.byteStream(),
							64000
						)
					).optString(
						"error",
						"Сервис временно недоступен"
					);
				} catch (
					JSONException ignored
				) {
				}
				throw new IOException(
					message
				);
			}
			// The body is parsed before the cookie is stored, so a malformed success response
			// leaves the old session in place.
			JSONObject out =
				new JSONObject(
					read(
						response
							.body()
							.byteStream(),
						3_000_000
					)
				);
			String cookie =
				response.header(
					"Set-Cookie"
				);
			// Keeps only the part before the first ';', so "kosa_s=abc; Path=/; HttpOnly" is
			// stored as "kosa_s=abc".
			if (cookie != null
				&& cookie.startsWith(
					"kosa_s="
				)
			)
				prefs.edit()
					.putString(
						"session",
						cookie.split(
							";",
							2
						)[0]
					)
					.apply();
			return out;
		}
	}

	/**
	 * Synchronized so two callers cannot create different ids. commit writes synchronously, so the
	 * id is saved before it is returned.
	 */
	synchronized String device() {
		String id =
			prefs.getString(
				"device",
				null
			);
		if (id == null) {
			id = UUID.randomUUID()
				.toString();
			prefs.edit()
				.putString(
					"device",
					id
				)
				.commit();
		}
		return id;
	}

	// Accepts only personal subscription links on the service host.
	static URL subscription(
		String value
	) throws Exception {
		URL url = new URL(value);
		// Requires https, the exact host in any case, no explicit port and no user info. The whole
		// path must match, so "/s/12/ab_c/" followed by 64 hex digits passes, and a trailing slash
		// fails.
		if (
			!"https"
				.equals(
					url.getProtocol()
				)
			|| !"vpn-portal.example"
				.equalsIgnoreCase(
					url.getHost()
				)
			|| url.getPort() != -1
			|| url.getUserInfo() != null
			|| !url.getPath().matches(
				"/s/[0-9]+/"
				+ "[a-zA-Z0-9_-]+/"
				+ "[a-fA-F0-9]{64}"
				)
		)
			throw new IOException(
				"Нужна персональная ссылка подписки KOSA"
			);
		return url;
	}

	void importUrl(String value)
		throws Exception {
		saveProfiles(
			downloadProfiles(value),
			value
		);
	}

	void updateExisting(String value)
		throws Exception {
		String profiles =
			downloadProfiles(value);
		// The download is saved only if the value is still the stored url, so a link replaced
		// during the download does not overwrite newer data.
		if (
			value.equals(
				prefs.getString(
					"url",
					""
				)
			)
		)
			saveProfiles(
				profiles,
				value
			);
	}

	String downloadProfiles(
		String value
	) throws Exception {
		Request request =
			new Request.Builder()
				.url(subscription(
					value
				))
				.get()
				.build();
		try (Response response =
			http.newCall(
				request
			).execute()
		) {
			// Only 200 is accepted. Because redirects are off, a redirect also gives this error.
			if (response.code() != 200)
				throw new IOException(
					"Проверьте срок подписки и ссылку"
				);
			return read(
				response
					.body()
					.byteStream(),
				3_000_000
			);
		}
	}

	void refresh() throws Exception {
		// With no session, the stored link is imported again. An empty url fails in subscription.
		if (
			prefs.getString(
				"session",
				""
			).isEmpty()
		) {
			importUrl(
				prefs.getString(
					"url",
					""
				)
			);
			return;
		}
		JSONObject out =
			api(
				"vpn/config",
				obj(
					"device",
					device(),
					"platform",
					"Android TV",
					"name",
					Build.MODEL,
					"region",
					"mobile",
					"client",
					"happ"
				)
			);
		// getString throws if either field is missing, and nothing is saved in that case.
		saveProfiles(
			out.getString(
				"native"
			),
			out.getString(
				"subscriptionUrl"
			)
		);
	}

	void saveProfiles(
		String profiles,
		String url
	) throws Exception {
		// Everything is checked first: the url, a count between 1 and 64, and each item through
		// Engine.validate. Any failure throws before the editor is touched, so the earlier data
		// stays.
		subscription(url);
		JSONArray items =
			new JSONArray(
				profiles
			);
		if (items.length() == 0
			|| items.length() > 64
		)
			throw new IOException(
				"Нет доступных серверов"
			);
		for (int i = 0;
			i < items.length();
			i++
		)
			Engine.validate(
				items.getJSONObject(
					i
				)
			);
		SharedPreferences.Editor edit =
			prefs.edit()
				.putString(
					"profiles",
					profiles
				)
				.putString(
					"url",
					url
				)
				.putLong(
					"routesUpdatedAt",
					System
						.currentTimeMillis()
				);
		String selected =
			prefs.getString(
				"route",
				""
			);
		// Drop the selected route if it is no longer in the list.
		if (!selected.isEmpty()) {
			boolean found = false;
			for (int i = 0;
				i < items.length();
				i++
			) {
				// The selected route is matched against each item's remarks field.
				if (
					selected.equals(
						items.getJSONObject(
							i
						).optString(
							"remarks"
						)
					)
				)
					found = true;
			}
			if (!found)
				edit.remove("route");
		}
		edit.apply();
	}

	void logout() {
		// The id is read, or created, before clear, so the same device id survives logout.
		String device =
			device();
		prefs.edit()
			.clear()
			.putString(
				"device",
				device
			)
			.commit();
	}
}
