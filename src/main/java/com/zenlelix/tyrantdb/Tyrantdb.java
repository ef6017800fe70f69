/*
 * Records user identities, aliases and named events, and posts each one as URL-encoded JSON to an
 * HTTP endpoint. setAccount must succeed first, because every other public method treats a null
 * index as not set up, logs and returns. The current identify lives in memory and is also
 * persisted under key in both SharedPreferences and SDStorage, so autoIdentify can reuse it later.
 * identify, alias and event each build a JSONObject and hand it to sendTyrantdb, which queues a
 * POST on a single-worker executor that makes up to three attempts.
 */
package com.zenlelix.tyrantdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenlelix.util.SDStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Tyrantdb {
	/**
	 * Scratch buffer that the worker reads response bodies into; the bytes are discarded.
	 */
	private byte[] tmpBytes;
	private SDStorage sdStorage;
	private SharedPreferences sharedPreferences;
	private String key;
	/**
	 * Account name, with "-debug" appended in debug mode. It stays null until setAccount succeeds.
	 */
	private String index;
	private String module;
	/**
	 * Current user id in memory. identify and alias set it, and clearIdentify resets it to null.
	 */
	private String identify;
	private boolean debug;
	private String fileName = "__tyrantdb_sdstorage__";
	private ThreadPoolExecutor threadPool;
	private static String tyrantdbHost = System.getProperty("tyrantdb.host", "https://events.example/");

	public Tyrantdb() {
		tmpBytes = new byte[255];
	}

	public void setAccount(Context context, String account, String module,
			String catogery, boolean debug) {
		// Each failing check only logs, so an earlier successful configuration stays in effect.
		if (account != null && account.length() != 0) {
			if (catogery != null && catogery.length() != 0) {
				if (context == null) {
					log("Context is null, Tyrantdb will not work.");
					return;
				}
				this.debug = debug;
				if (this.debug) {
					index = account + "-debug";
				} else {
					index = account;
				}
				if (module != null && module.length() != 0) {
					this.module = module;
				} else {
					this.module = null;
				}
				context = context.getApplicationContext();
				sdStorage = new SDStorage(fileName, context);
				// For example, account "acme", category "app" and debug true give
				// "__tyrantdb__acme__app__1__", so debug and release ids are stored apart.
				key = generateKey(account, catogery, debug);
				sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				// One worker with an unbounded queue, so requests go out one at a time in
				// submission order. A pool from an earlier call finishes its queue, then ends.
				if (threadPool != null) {
					threadPool.shutdown();
				}
				threadPool = new ThreadPoolExecutor(1, 1, 0L,
						TimeUnit.SECONDS, new LinkedBlockingQueue());
				// Without preferences, identifies are persisted to SDStorage alone.
				if (sharedPreferences == null) {
					log("sharedPreferences is not avaliable, some infomation will be lost.");
				}
			} else {
				log("Catogery is empty, need a nonempty string.");
			}
		} else {
			log("Account is empty, need a nonempty string.");
		}
	}

	public String getAccount() {
		if (index == null) {
			return null;
		}
		if (debug) {
			// Removes the six characters of "-debug": "acme-debug" (10 chars) becomes substring(0,
			// 4), "acme".
			return index.substring(0, index.length() - 6);
		} else {
			return index;
		}
	}

	public boolean hasSavedIdentify() {
		String savedIdentify = null;
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
		} else {
			if (sharedPreferences != null) {
				try {
					savedIdentify = sharedPreferences.getString(key, null);
				} catch (ClassCastException e) {
					log("sharedPreferences data error, reset it.");
					sharedPreferences.edit().putString(key, null).commit();
				}
			}
			if (savedIdentify == null) {
				if (sdStorage.readValue(key) != null) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	public String getSavedIdentify() {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
		} else {
			// Preferences take priority; SDStorage is the fallback when they hold nothing for key.
			if (sharedPreferences != null && sharedPreferences.getString(key, null) != null) {
				return sharedPreferences.getString(key, null);
			}
			return sdStorage.readValue(key);
		}
		return null;
	}

	public void autoIdentify() {
		autoIdentify(null, null, null);
	}
	
	public void autoIdentify(JSONObject properties) {
		autoIdentify(properties, null, null);
	}

	/**
	 * Does nothing if an identify is already set in memory. Otherwise it reuses the saved id
	 * (preferences first, then SDStorage) or generates a random UUID. An empty saved string counts
	 * as absent.
	 */
	public void autoIdentify(JSONObject properties, String ip, String timestamp) {
		String savedIdentify = null;
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
		} else {
			if (identify != null) {
				log("Already exists identify, will do nothing.");
			} else {
				if (sharedPreferences != null) {
					try {
						savedIdentify = sharedPreferences.getString(key, null);
					} catch (ClassCastException e) {
						log("sharedPreferences data error, reset it.");
						sharedPreferences.edit().putString(key, null).commit();
					}
				}
				if (savedIdentify == null) {
					savedIdentify = sdStorage.readValue(key);
				}
				if (savedIdentify == null || savedIdentify.length() == 0) {
					identify(generateUUID(), properties, ip, timestamp);
				} else {
					identify(savedIdentify, properties, ip, timestamp);
				}
			}
		}
	}

	public void identify(String identify) {
		identify(identify, null, null, null);
	}

	public void identify(String identify, JSONObject properties) {
		identify(identify, properties, null, null);
	}
	
	public void setProperties(JSONObject properties) {
		// A null id makes identify send these properties under the current identify.
		identify(null, properties, null, null);
	}
	
	/**
	 * An empty id with properties requires an existing identify and sends the properties under it.
	 * An unchanged id is sent only if properties are nonempty. A new id is stored in memory and
	 * both stores, then sent even without properties.
	 */
	public void identify(String identify, JSONObject properties, String ip, String timestamp) {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		if (identify == null || identify.length() == 0) {
			if (properties == null || properties.length() == 0) {
				log("Identify and properties are both empty, will do nothing.");
				return;
			} else {
				if (this.identify == null) {
					log("Haven't set identify yet, please specify an identify first.");
					return;
				}
			}
		} else {
			if (identify.equals(this.identify)) {
				if (properties == null || properties.length() == 0) {
					return;
				}
			} else {
				this.identify = identify;
				if (sharedPreferences != null) {
					sharedPreferences.edit().putString(key, this.identify)
					.commit();
				}
				sdStorage.writeProperties(key, this.identify);
			}
		}
		// If a put throws, the fields added before it are still sent.
		JSONObject jo = new JSONObject();
		try {
			jo.put("identify", this.identify);
			jo.put("index", index);
			if (properties != null && properties.length() != 0) {
				jo.put("properties", properties);
			}
			if (ip != null && ip.length() != 0) {
				jo.put("ip", ip);
			}
			if (timestamp != null && timestamp.length() != 0) {
				jo.put("timestamp", timestamp);
			}
			// module is only non-null when setAccount received a nonempty one.
			if (module != null) {
				jo.put("module", module);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendTyrantdb(jo, "identify");
	}

	public String getIdentify() {
		return identify;
	}

	/**
	 * Removing the id from both stores means the next autoIdentify creates a new UUID.
	 */
	public void clearIdentify() {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		identify = null;
		if (sharedPreferences != null) {
			sharedPreferences.edit().remove(key).commit();
		}
		sdStorage.cleanValue(key);
	}

	public void alias(String newId) {
		alias(newId, null, null);
	}
	
	/**
	 * Sends the old identify together with the new alias, then makes the alias the current
	 * identify.
	 */
	public void alias(String newId, String ip, String timestamp) {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		if (identify == null) {
			log("Haven't set identify yet, please call autoIdentify or identify first.");
			return;
		} else {
			if (newId == null || newId.length() == 0) {
				log("Alias is empty, will do nothing.");
				return;
			} else {
				if (identify.equals(newId)) {
					return;
				} else {
					JSONObject jo = new JSONObject();
					try {
						jo.put("identify", identify);
						jo.put("index", index);
						jo.put("alias", newId);
						if (ip != null && ip.length() != 0) {
							jo.put("ip", ip);
						}
						if (timestamp != null && timestamp.length() != 0) {
							jo.put("timestamp", timestamp);
						}
						if (module != null) {
							jo.put("module", module);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// This runs after the payload is built, so "identify" in the request still
					// carries the old id.
					identify = newId;
					if (sharedPreferences != null) {
						sharedPreferences.edit()
						.putString(key, identify).commit();
					}
					sdStorage.writeProperties(key, identify);
					sendTyrantdb(jo, "alias");
				}
			}
		}
	}

	public void event(String name) {
		event(name, null, null, null);
	}
	
	public void event(String name, JSONObject properties) {
		event(name, properties, null, null);
	}
	
	/**
	 * Events need a current identify; they are sent under it with the account index.
	 */
	public void event(String name, JSONObject properties, String ip, String timestamp) {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return;
		}
		if (identify == null) {
			log("Haven't set identify yet, please call autoIdentify or identify first.");
			return;
		} else {
			if (name == null || name.length() == 0) {
				log("Name is empty, will do nothing.");
				return;
			} else {
				JSONObject jo = new JSONObject();
				try {
					jo.put("identify", identify);
					jo.put("index", index);
					jo.put("name", name);
					if (properties != null && properties.length() != 0) {
						jo.put("properties", properties);
					}
					if (ip != null && ip.length() != 0) {
						jo.put("ip", ip);
					}
					if (timestamp != null && timestamp.length() != 0) {
						jo.put("timestamp", timestamp);
					}
					if (module != null) {
						jo.put("module", module);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendTyrantdb(jo, "event");
			}
		}
	}
	
	public int getOperationCount() {
		if (index == null) {
			log("Haven't set account yet, please call setAccount first.");
			return 0;
		}
		// Counts only tasks still waiting, not the one the worker is running.
		return threadPool.getQueue().size();
	}

	private void log(String log) {
		Log.d("Tyrantdb", log);
	}

	/**
	 * Returns null on empty parts; setAccount checks these before calling.
	 */
	private String generateKey(String account, String catogery, boolean debug) {
		String key = null;
		if (account != null && account.length() != 0 && catogery != null
				&& catogery.length() != 0) {
			key = "__tyrantdb__" + account + "__" + catogery + "__"
					+ (debug ? "1" : "0") +  "__";
		}
		return key;
	}

	private String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The whole body is the URL-encoded JSON text. URLEncoder turns spaces into "+", so those are
	 * rewritten as "%20": a space in {"name":"a b"} is sent as a%20b.
	 */
	private void sendTyrantdb(final JSONObject jsonObject, String api) {
		try {
			String json = jsonObject.toString();
			json = URLEncoder.encode(json, "UTF-8");
			json = json.replaceAll("\\+", "%20");
			final byte[] postBytes = json.getBytes("UTF-8");
			final String urlString = tyrantdbHost + api;
			// With 500 or more waiting tasks, shutdownNow drops them all and interrupts the
			// running one, and a new pool replaces the old. This payload is not sent; a
			// "queueFullError" event goes into the empty queue instead, and only if an identify is
			// set.
			if (threadPool.getQueue().size() >= 500) {
				threadPool.shutdownNow();
				threadPool = new ThreadPoolExecutor(1, 1, 0L,
						TimeUnit.SECONDS, new LinkedBlockingQueue());
				event("queueFullError");
			} else {
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						// up to three attempts until the server answers with HTTP 200
						for (int i = 0; i < 3; i++) {
							HttpURLConnection conn = null;
							try {
								URL url = new URL(urlString);
								conn = (HttpURLConnection) url.openConnection();
								conn.setReadTimeout(5000);
								conn.setDoOutput(true);
								conn.setUseCaches(false);
								conn.setRequestMethod("POST");
								// Sets the body length up front so the body is streamed rather
								// than buffered.
								conn.setFixedLengthStreamingMode(postBytes.length);
								OutputStream output = conn.getOutputStream();
								output.write(postBytes);
								output.flush();
								// getInputStream throws for error status codes, so those attempts
								// end in the IOException branch.
								InputStream input = conn.getInputStream();
								// Drains the response body into tmpBytes before reading the
								// status.
								while (input.read(tmpBytes) != -1) {
								}
								int responseCode = conn.getResponseCode();
								// Any other outcome moves straight to the next attempt with no
								// delay. After the third failure the payload is lost.
								if (HttpURLConnection.HTTP_OK == responseCode) {
									return;
								}
							} catch (IOException e) {
								log("Send tyrantdb http request error. Message: "
										+ e.getMessage());
							} catch (Exception e) {
								log("Unknown error. Message: "
										+ e.getMessage());
							} finally {
								if (conn != null) {
									// Each attempt releases its own connection, whether it
									// succeeded or failed.
									conn.disconnect();
								}
							}
						}
					}
				});
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the Java platform, so this branch is not reached in
			// practice; if it were, nothing would be sent.
			e.printStackTrace();
		}
	}
}
