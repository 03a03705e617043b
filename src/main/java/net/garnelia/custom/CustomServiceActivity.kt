/*
 * Builds a screen from JSON sent by a server. It fetches a JSON object from itemURL and renders a
 * table of read-only or editable fields, a RecyclerView of items (one-line rows or graphs),
 * optional text and menu actions. Actions, item actions and taps send more HTTP requests through
 * createRequest, which adds the cookie and credentials only when the request goes to the service
 * host. A 401 leads to a keychain login or an OAuth token refresh, a 403 leads to full
 * re-authentication, and either way the same call is then retried. Nested screens are new
 * instances of this activity that receive serverInfo, baseURL, keychainItem and cookie; a
 * REFRESH_PARENT result makes the parent reload.
 */
package net.garnelia.custom

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.androidplot.util.PixelUtils
import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.LineAndPointFormatter
import com.androidplot.xy.XYGraphWidget
import com.androidplot.xy.XYPlot
import com.androidplot.xy.XYSeries
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Hashtable
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.keychain.Keychain
import net.garnelia.remotedesktop.RemoteDesktopActivity
import net.garnelia.services.Service
import net.garnelia.services.ServiceStore
import net.garnelia.terminal.TerminalActivity
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getString

class CustomServiceActivity : BaseActivity() {
	private lateinit var serverInfo: Service
	/**
	 * Credentials that createRequest uses: accesskey and secretkey for amazon servers, login and
	 * password for other non-OAuth servers. For amazon, null makes refresh ask for keys before any
	 * request is sent.
	 */
	private var keychainItem: JsonObject? = null
	private var swipeContainer: SwipeRefreshLayout? = null
	private lateinit var customJson: JsonObject
	/**
	 * Sent as the x-garnelia-cookie header, only to the service host. refresh replaces it from a
	 * response header, and it is passed on to every activity started from here.
	 */
	private var cookie: String? = null
	/**
	 * Address of the current screen. It is also the base that relative action, icon and moreurl
	 * paths resolve against. While it is null, refresh does nothing.
	 */
	private var itemURL: URL? = null
	/**
	 * Rows read by CustomServiceAdapter on every call. loadMore appends pages to this same array,
	 * so the adapter picks them up after a notify.
	 */
	private var items: JsonArray? = null
	/**
	 * Widgets keyed by field name, filled by buildUI and read by getFormData and
	 * setFocusNextField. If two fields share a name, only the later widget is kept.
	 */
	private var inputFields = Hashtable<String, View>()
	/**
	 * Keyed by resolved icon URL. Values are a BitmapDrawable from loadImages, a Bitmap from
	 * loadIcon, or an empty string that loadIcon stores while its download runs so the same URL is
	 * not fetched twice.
	 */
	private var imageCache = Hashtable<URL, Any>()
	/**
	 * Next-page path taken from the response's moreurl and resolved against itemURL. null means
	 * there are no further pages.
	 */
	private var moreURL: String? = null
	/**
	 * Guard that lets only one loadMore request run at a time. It is cleared on success and before
	 * each retry after authentication.
	 */
	private var loadingMore = false

	/**
	 * Decoded file bytes, held from chooseFile until write stores them.
	 */
	internal var fileContents: ByteArray? = null

	companion object {
		const val CUSTOM_LOG_TAG: String = "CustomAPI"
		/**
		 * Result code a child screen sets when an action response has refresh true. The parent
		 * calls refresh when it sees this code.
		 */
		const val REFRESH_PARENT: Int = 99
	}

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_custom_service)

		this.setTitle("Loading")

		// Carried over from the parent screen, or absent on a top-level launch.
		cookie = intent.getStringExtra("cookie")

		serverInfo = intent.getSerializableExtra("serverInfo") as Service
		// A parent passes its keychain item as JSON text; without one, the stored credentials for
		// this server are looked up.
		if (intent.hasExtra("keychainItem"))
			keychainItem = JsonParser.parseString(intent.getStringExtra("keychainItem")).asJsonObject
		else
			keychainItem = Keychain.getItem(serverInfo)

		swipeContainer = findViewById(R.id.swipeContainer)
		// Pull-to-refresh reloads the whole screen from itemURL.
		swipeContainer?.setOnRefreshListener {
			showProgressBar()
			refresh()
		}

		if (Intent.ACTION_SEARCH == intent.action) {
			val query = intent.getStringExtra(android.app.SearchManager.QUERY)
			val baseURL = intent.getSerializableExtra("baseURL") as URL?

			try {
				itemURL = URL(baseURL, "?search=" + URLEncoder.encode(query, "UTF-8"))
			} catch (e: Exception) {
				Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
			}
		} else if (intent.hasExtra("item")) {
			customJson = JsonParser.parseString(intent.getStringExtra("item")).asJsonObject
			customJson.toString()

			try {
				// With no url, the JSON itself is the screen. It is built at once, baseURL only
				// sets the base for later relative requests, and the return skips refresh.
				if (!customJson.has("url")) {
					if (intent.hasExtra("baseURL")) {
						itemURL = URL(intent.getStringExtra("baseURL"))
					}

					buildUI()
					return
				}

				// The item's url resolves against the parent's URL if one was passed, else against
				// the server's url property.
				val baseURL = if (intent.hasExtra("baseURL")) intent.getStringExtra("baseURL") else serverInfo.getStringProperty("url")

				itemURL = URL(URL(baseURL), customJson["url"].asString)
				setTitle(customJson["title"].asString)
			} catch (e: MalformedURLException) {
				Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
				showMessageAndFinish(getString(R.string.error, e.message))
			}
		}

		// Top-level launch: the address comes from the server's url property or from its cloud
		// type.
		if (itemURL == null) {
			try {
				itemURL = serviceURL()

				if (itemURL == null) {
					showMessageAndFinish(getString(R.string.error, "No URL in server info."))
				} else if (!serverInfo.hasProperty("url") && isOAuthConnection()) {
					keychainItem = null
				}
			} catch (e: MalformedURLException) {
				Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
				showMessageAndFinish(getString(R.string.error, e.message))
			}

			this.setTitle("Loading...")
		}

		// Runs for searches, url items and top-level launches. It returns at once if no URL could
		// be set.
		refresh()
	}

	/**
	 * Root address of the service. An explicit url property wins. Otherwise the amazon, google and
	 * office365 types each map to a fixed address, picked by
	 * ITmanUtils.wasInstalledFromGooglePlayStore(). Any other type gives null. A malformed url
	 * property throws MalformedURLException.
	 */
	private fun serviceURL(): URL? {
		val type = serverInfo.getStringProperty("type")
		val fromStore = ITmanUtils.wasInstalledFromGooglePlayStore()

		return if (serverInfo.hasProperty("url")) {
			URL(serverInfo.getStringProperty("url"))
		} else if (type.equals("amazon", ignoreCase = true)) {
			URL(if (fromStore) "https://aws-admin.example/" else "https://aws-admin-staging.example/")
		} else if (type.equals("google", ignoreCase = true)) {
			URL(if (fromStore) "https://google-admin.example/" else "https://google-admin-staging.example/")
		} else if (type.equals("office365", ignoreCase = true)) {
			URL(if (fromStore) "https://azure.example/office/" else "https://azure-staging.example/office/")
		} else {
			null
		}
	}

	private fun isServiceURL(url: URL?): Boolean {
		val base = try { serviceURL() } catch (e: MalformedURLException) { null }

		if (url == null || base == null)
			return false

		val urlPort = if (url.port == -1) url.defaultPort else url.port
		val basePort = if (base.port == -1) base.defaultPort else base.port

		return url.protocol.equals(base.protocol, ignoreCase = true) &&
			url.host.equals(base.host, ignoreCase = true) &&
			urlPort == basePort
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.menu_search, menu)

		// Before the first response customJson is unset, so only the inflated search menu shows.
		if (::customJson.isInitialized) {
			if (customJson.has("actions")) {
				val actions = customJson["actions"].asJsonArray

				// Each action goes into group 10 with its index as id and order, so
				// onOptionsItemSelected can find the JSON action again. Submit actions always show
				// in the action bar.
				for (i in 0 until actions.size()) {
					val action = actions[i].asJsonObject
					val mi = menu.add(10, i, i, action["name"].asString)
					mi.setShowAsAction(
						if (action.has("type") && action["type"].asString == "submit")
							MenuItem.SHOW_AS_ACTION_ALWAYS
						else
							MenuItem.SHOW_AS_ACTION_IF_ROOM
					)
				}
			}

			// The search item stays only when the screen sets search true; the search intent it
			// starts is filled in by the startActivity override.
			if (customJson.has("search") && customJson["search"].asBoolean) {
				val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
				val searchMenuItem = menu.findItem(R.id.search)
				val searchView = searchMenuItem.actionView as SearchView
				searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
			} else {
				menu.removeItem(R.id.search)
			}
		}

		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// item.order is the action's index in the actions array, as set in onCreateOptionsMenu. An
		// action with confirm text asks first and then goes straight to doAction, so input and
		// password types that have confirm skip their input dialogs.
		if (item.groupId == 10) {
			val action = customJson["actions"].asJsonArray[item.order].asJsonObject

			if (action.has("confirm")) {
				AlertDialog.Builder(this)
					.setMessage(action["confirm"].asString)
					.setPositiveButton("Yes") { dialog, which -> doAction(action) }
					.setNegativeButton("No", null)
					.show()
					.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
			} else if (action.has("type")) {
				val type = action["type"].asString

				if (type == "input") {
					showActionInput(action)
				} else if (type == "password") {
					showActionInputPassword(action)
				} else {
					doAction(action)
				}
			} else {
				doAction(action)
			}
		}

		return super.onOptionsItemSelected(item)
	}

	/**
	 * Every activity started from here gets the cookie. Search intents also get serverInfo, the
	 * current itemURL as baseURL, and the keychain item, so the search screen can resolve and
	 * authenticate its request.
	 */
	override fun startActivity(intent: Intent) {
		if (Intent.ACTION_SEARCH == intent.action) {
			Log.d(CUSTOM_LOG_TAG, "start search")

			intent.putExtra("serverInfo", serverInfo)
			intent.putExtra("baseURL", itemURL)
			keychainItem?.let { intent.putExtra("keychainItem", it.toString()) }
		}

		intent.putExtra("cookie", cookie)

		super.startActivity(intent)
	}

	/**
	 * Asks for an access key and a secret key. The chosen keychain item becomes keychainItem and
	 * the screen reloads; cancelling closes the activity.
	 */
	fun showAWSAuth() {
		hideStatus()

		Keychain.showLogin(this, serverInfo, arrayOf("aws"), arrayOf("accesskey", "secretkey"), arrayOf("Access Key", "Secret Key"), object : Keychain.KeychainListener {
			override fun onSelected(item: JsonObject, export: Boolean) {
				setKeychainItem(item)

				showStatus("Loading...")

				refresh()
			}

			override fun onCancel() {
				finish()
			}
		})
	}

	/**
	 * Loads the screen: a GET on itemURL on a background thread, then the JSON is parsed and
	 * stored and the UI is rebuilt on the main thread. Amazon servers without credentials are sent
	 * to showAWSAuth, which calls refresh again after a selection.
	 */
	fun refresh() {
		if (itemURL == null)
			return

		if (serverInfo.getStringProperty("type").equals("amazon", ignoreCase = true) && keychainItem == null) {
			showAWSAuth()
			return
		}

		showProgressBar()

		ITmanUtils.runInBackground {
			try {
				val connection = createRequest(itemURL)
				connection.requestMethod = "GET"

				// 401 retries refresh after a login or token refresh. 403 shows the server's
				// reason and then starts full re-authentication. Any other non-200 code closes the
				// screen, showing the status, URL and headers.
				if (connection.responseCode == 401) {
					showAuth(::refresh)
				} else if (connection.responseCode == 403) {
					showMessage("You must re-authenticate your connection.\n" + ITmanUtils.readStreamFully(connection.errorStream)) {
						forceReAuth { refresh() }
					}
				} else if (connection.responseCode != 200) {
					showMessageAndFinish("Invalid HTTP Response Code: " + connection.responseCode + " " + connection.responseMessage + "\n\n" + connection.url + "\n\n" + connection.headerFields)
				} else {
					// Stops the pull-to-refresh spinner as soon as a good response arrives.
					runOnUiThread { swipeContainer!!.isRefreshing = false }

					Log.i(CUSTOM_LOG_TAG, connection.getHeaderFieldInt("Content-Length", 0).toString())

					val json = InputStreamReader(connection.inputStream).use { JsonParser.parseReader(it) }.asJsonObject
					setCustomJson(json)

					// A moreurl in the response turns on paging through loadMore.
					moreURL = if (getCustomJson().has("moreurl")) getCustomJson()["moreurl"].asString else null

					// A cookie from the response replaces the stored one and is sent on later
					// requests to the service host.
					if (connection.getHeaderField("x-garnelia-cookie") != null) {
						cookie = connection.getHeaderField("x-garnelia-cookie")
					} else if (connection.getHeaderField("X-garnelia-cookie") != null) {
						cookie = connection.getHeaderField("x-garnelia-cookie")
					}

					ITmanUtils.log(getCustomJson())

					// Views may only be changed on the main thread, and this block runs in the
					// background.
					runOnUiThread {
						setRefreshing(false)
						hideProgressBar()
						buildUI()
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
				Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
				showMessageAndFinish(getString(R.string.error, e.message))
			}
		}
	}

	/**
	 * Rebuilds the screen from customJson: title, field table, item list and text, then the menu.
	 * It can run many times, so the table is emptied before new rows are added. It does nothing
	 * until customJson is set.
	 */
	private fun buildUI() {
		if (!::customJson.isInitialized)
			return

		var title = ""

		if (getCustomJson().has("title")) {
			title = getCustomJson()["title"].asString
		}

		this.setTitle(title)

		try {
			val tableView = findViewById<TableLayout>(R.id.tableView)

			// Each row's views are removed, then the rows themselves.
			for (i in 0 until tableView.childCount) {
				val row = tableView.getChildAt(i) as TableRow
				row.removeAllViews()
			}

			tableView.removeAllViews()

			if (getCustomJson().has("fields") && getCustomJson()["fields"].asJsonArray.size() > 0) {
				tableView.visibility = View.VISIBLE

				val fields = getCustomJson()["fields"].asJsonArray

				for (i in 0 until fields.size()) {
					val field = fields[i].asJsonObject

					val name = field.getString("name", "")

					val row = TableRow(this)

					val label = TextView(this)
					label.setText(name)
					label.setTypeface(Typeface.DEFAULT_BOLD)

					// Labels are fixed at 40dp high, with a 20px right margin that separates them
					// from the value.
					val lp = TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						ITmanUtils.convertDpToPixel(40f, this).toInt()
					)
					lp.setMargins(0, 0, 20, 0)
					label.setLayoutParams(lp)

					row.addView(label)

					// Only fields with editable true get input widgets, and those need a datatype.
					// Other fields are shown as read-only text.
					if (field.has("editable") && field["editable"].asBoolean) {
						val datatype = field["datatype"].asString

						if (datatype == "list") {
							val spinner = Spinner(this)
							val items = arrayOfNulls<String>(field["items"].asJsonArray.size())

							for (j in items.indices) {
								items[j] = field["items"].asJsonArray[j].asString
							}

							var selection = 0

							// An absent or unmatched value keeps the first entry selected. A match
							// selects its index: items [a, b, c] with value c select index 2.
							val value = field.getString("value")

							if (value != "") {
								val idx = items.indexOf(value)

								if (idx > 0) {
									selection = idx
								}
							}

							// With icons, each entry shows the drawable cached under its icon URL,
							// one icon per item index, resolved against itemURL. Until loadImages
							// has fetched it, the entry has no icon.
							if (field.has("icons")) {
								val adapter: ArrayAdapter<String?> = object : ArrayAdapter<String?>(this, R.layout.spinner_textview, items) {
									override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
										val icon = URL(itemURL, field["icons"].asJsonArray[position].asString)
										val v = super.getView(position, convertView, parent) as TextView

										val drawable = imageCache[icon]

										if (imageCache.containsKey(icon) && drawable is BitmapDrawable) {
											v.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
											v.compoundDrawablePadding = 10
										} else {
											v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
										}

										return v
									}

									override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
										val v = super.getView(position, convertView, parent) as TextView
										val icon = URL(itemURL, field["icons"].asJsonArray[position].asString)
										val drawable = imageCache[icon]

										if (imageCache.containsKey(icon) && drawable is BitmapDrawable) {
											v.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
											v.compoundDrawablePadding = 10
										} else {
											v.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
										}

										return v
									}
								}

								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
								spinner.adapter = adapter

								spinner.setSelection(selection)

								// Icons download on the IO dispatcher. loadImages notifies the
								// adapter on the main thread after each icon arrives.
								CoroutineScope(Dispatchers.IO).launch {
									loadImages(field["icons"].asJsonArray, adapter)
								}
							} else {
								addSpinnerItems(spinner, items, selection)
							}

							row.addView(spinner)

							inputFields[name] = spinner

							// With refresh true, picking an entry other than the one selected at
							// build time reloads the screen. The spinner's first callback reports
							// the preset selection, which equals selection, so it causes no
							// reload.
							if (field.has("refresh") && field["refresh"].asBoolean) {
								spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
									override fun onItemSelected(adapter: AdapterView<*>, v: View?, idx: Int, id: Long) {
										if (idx != selection)
											refresh()
									}

									override fun onNothingSelected(adapter: AdapterView<*>) {}
								}
							}
						} else if (datatype == "checkbox") {
							val checkBox = CheckBox(this)
							// The checkbox starts from the field's value read as a boolean.
							checkBox.setChecked(field["value"].asBoolean)

							row.addView(checkBox)

							inputFields[name] = checkBox
						} else {
							val input = EditText(this)

							if (field.has("value")) {
								input.setText(field["value"].asString)
							}

							// int, url and email set the keyboard type; any other datatype keeps
							// plain text input.
							if (datatype == "int") {
								input.inputType = InputType.TYPE_CLASS_NUMBER
							} else if (datatype == "url") {
								input.inputType = InputType.TYPE_TEXT_VARIATION_URI
							} else if (datatype == "email") {
								input.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
							}

							if (field.has("hint")) {
								input.hint = field["hint"].asString
							}

							row.addView(input)

							input.maxLines = 1
							input.setSingleLine(true)
							input.setLines(1)

							inputFields[name] = input

							// Next or Done moves focus to the next editable text field, or runs
							// the submit action after the last one. Returning false lets the
							// default editor action run as well.
							input.setOnEditorActionListener { view, actionId, event ->
								if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
									setFocusNextField(input)
								}

								false
							}
						}
					} else {
						val value = TextView(this)
						value.setText(field.getString("value", ""))
						value.setSingleLine(false)

						row.addView(value)

						inputFields[name] = value

						// The screen-level fgcolor and bgcolor apply to every read-only value.
						if (getCustomJson().getString("fgcolor", "") != "") {
							value.setTextColor(Color.parseColor(colorString(getCustomJson()["fgcolor"].asString)))
						}

						if (getCustomJson().getString("bgcolor", "") != "") {
							value.setBackgroundColor(Color.parseColor(colorString(getCustomJson()["bgcolor"].asString)))
						}
					}

					tableView.addView(row)
				}

				// The separator shows only when both a field table and items are present.
				if (getCustomJson().has("items")) {
					findViewById<View>(R.id.viewSeparator).visibility = View.VISIBLE
				}
			} else {
				tableView.visibility = View.GONE
			}

			// Cleared so that only this response's items are kept.
			items = null

			if (getCustomJson().has("items")) {
				items = getCustomJson()["items"].asJsonArray

				val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
				recyclerView.visibility = View.VISIBLE
				recyclerView.layoutManager = LinearLayoutManager(this)
				// The divider is added only once, because buildUI runs again on every refresh.
				if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

				// A new adapter is made on each build; it reads the items field directly.
				recyclerView.adapter = CustomServiceAdapter()
			}

			if (getCustomJson().has("text")) {
				val text = findViewById<TextView>(R.id.textView)
				text.visibility = View.VISIBLE
				text.setText(getCustomJson().getString("text", ""))

				if (getCustomJson().getString("fgcolor", "") != "") {
					text.setTextColor(Color.parseColor(colorString(getCustomJson()["fgcolor"].asString)))
				}

				if (getCustomJson().getString("bgcolor", "") != "") {
					text.setBackgroundColor(Color.parseColor(colorString(getCustomJson()["bgcolor"].asString)))
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
			showMessageAndFinish("Invalid JSON: $e")
		}

		// The menu is rebuilt because actions and search depend on the new customJson.
		invalidateOptionsMenu()
	}

	/**
	 * Turns 0x-prefixed colors into the # form that Color.parseColor accepts; 0xFF0000 becomes
	 * #FF0000. Other strings pass through unchanged.
	 */
	private fun colorString(str: String): String {
		return if (str.startsWith("0x")) {
			"#" + str.substring(2)
		} else {
			str
		}
	}

	/**
	 * Walks the fields in order. After the given EditText is found, it focuses the next field
	 * whose widget is an EditText, skipping spinners, checkboxes and read-only TextViews. If no
	 * such field follows, it runs the first action whose type is submit, if there is one.
	 */
	private fun setFocusNextField(editText: EditText) {
		val fields = getCustomJson()["fields"].asJsonArray
		var current = -1

		for (i in 0 until fields.size()) {
			val name = fields[i].asJsonObject["name"].asString
			val view = inputFields[name]

			if (view === editText) {
				current = i
			} else if (current != -1 && view is EditText) {
				view.requestFocus()
				return
			}
		}

		// No further input field: run the submit action, if there is one
		if (::customJson.isInitialized && getCustomJson().has("actions")) {
			val actions = getCustomJson()["actions"].asJsonArray

			for (i in 0 until actions.size()) {
				val action = actions[i].asJsonObject

				if (action.getString("type") == "submit") {
					doAction(action)
					return
				}
			}
		}
	}

	/**
	 * Fetches each icon that is not yet in imageCache, scales it to 24dp square, caches it as a
	 * BitmapDrawable and redraws the adapter. A failed icon is only logged. It stays absent from
	 * the cache, so it is tried again on the next call.
	 */
	private suspend fun loadImages(items: JsonArray, adapter: ArrayAdapter<String?>?) {
		for (item in items) {
			val icon = URL(itemURL, item.asString)

			if (!imageCache.containsKey(icon)) {
				try {
					val connection = createRequest(icon)

					// Reading responseCode sends the request before the body stream is opened.
					connection.responseCode
					var bmp = connection.inputStream.use { BitmapFactory.decodeStream(it) }
					bmp = Bitmap.createScaledBitmap(bmp, ITmanUtils.convertDpToPixel(24f, this).toInt(), ITmanUtils.convertDpToPixel(24f, this).toInt(), false)

					imageCache[icon] = BitmapDrawable(getResources(), bmp)

					withContext(Dispatchers.Main) {
						adapter?.notifyDataSetChanged()
					}
				} catch (e: Exception) {
					Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
				}
			}
		}
	}

	/**
	 * The decoded bytes stay in fileContents until the user picks where to save. The write happens
	 * off the main thread only when the document picker answers RESULT_OK with a URI.
	 */
	private fun chooseFile(json: JsonObject) {
		// The response carries file as Base64 text; contentType and filename set the picker's MIME
		// type and suggested name.
		fileContents = Base64.decode(json["file"].asString, Base64.DEFAULT)

		val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
			.setType(json["contentType"].asString)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.putExtra(Intent.EXTRA_TITLE, json["filename"].asString)

		intent.putExtra("cookie", cookie)

		// A cancelled picker does nothing. An OK result without a URI reports the failure.
		launchActivity(intent) { resultCode, data ->
			if (resultCode == RESULT_OK) {
				val uri = data?.data

				if (uri != null) {
					CoroutineScope(Dispatchers.IO).launch {
						write(this@CustomServiceActivity, uri)
					}
				} else {
					showMessage("Failed to save file.")
				}
			}
		}
	}

	/**
	 * Writes fileContents to the picked URI, or writes no bytes when it is null. A null stream
	 * from the resolver skips the write.
	 */
	internal suspend fun write(context: Context, uri: Uri) {
		withContext(Dispatchers.IO) {
			context.contentResolver.openOutputStream(uri)?.apply {
				val data = fileContents ?: byteArrayOf()
				write(data)
				close()
			}
		}
	}

	/**
	 * A single itemaction runs at once. With more than one, a dialog titled with the item's title
	 * lists the action names, and CANCEL dismisses it.
	 */
	fun showItemActions(item: JsonObject) {
		val actions = getCustomJson()["itemactions"].asJsonArray

		if (actions.size() == 1) {
			val action = actions[0].asJsonObject

			doItemAction(item, action)
		} else {
			val list = arrayOfNulls<CharSequence>(actions.size())

			for (i in 0 until actions.size()) {
				val action = actions[i].asJsonObject
				list[i] = action["name"].asString
			}

			val dialog = AlertDialog.Builder(this)
				.setTitle(item["title"].asString)
				.setCancelable(false)
				.setItems(list) { dialog, which ->
					val action = actions[which].asJsonObject
					doItemAction(item, action)
				}
				.setNegativeButton("CANCEL") { dialog, _ -> dialog.cancel() }
				.create()

			dialog.show()
		}
	}

	/**
	 * Points the action at the item by replacing its url with the item's url, and sends its params
	 * string, if any, as form data. The change is made on the action object inside customJson, so
	 * it stays until the next refresh. In the confirm text, <title> becomes the item's title:
	 * "Delete <title>?" for an item titled vm1 reads "Delete vm1?".
	 */
	fun doItemAction(item: JsonObject, action: JsonObject) {
		if (action.has("confirm")) {
			val message = action["confirm"].asString.replace("<title>", item["title"].asString)

			AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("Yes") { dialog, which ->
					action.remove("url")
					action.addProperty("url", item["url"].asString)

					val formData = if (action.has("params")) action["params"].asString else null

					doAction(action, formData)
				}
				.setNegativeButton("No", null)
				.show()
				.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
		} else {
			action.remove("url")
			action.addProperty("url", item["url"].asString)

			if (action.has("params"))
				doAction(action, action["params"].asString)
			else
				doAction(action, null)
		}
	}

	/**
	 * itemactions take priority over an item's url. ssh, telnet, rdp and vnc URLs open a terminal
	 * or remote desktop for that host and port. Any other url, or one that fails in that block,
	 * opens a child screen for the item, and this screen reloads if the child returns
	 * REFRESH_PARENT. An item with neither itemactions nor url does nothing.
	 */
	fun itemClick(pos: Int) {
		val item = items!![pos].asJsonObject

		if (getCustomJson().has("itemactions")) {
			showItemActions(item)
			return
		}

		if (item.has("url")) {
			val url = item["url"].asString

			try {
				val link = Uri.parse(url)
				if (url.startsWith("ssh://")) {
					val host = link.host
					val service = Service()
					service.setProperty("type", "ssh")
					service.setProperty("hostname", host)
					// Uri.getPort returns -1 when no port is given; coerceAtLeast turns that into
					// 0.
					service.setProperty("port", link.port.coerceAtLeast(0))

					val intent = Intent(this, TerminalActivity::class.java)
					intent.putExtra("serverInfo", service)
					startActivity(intent)
					return
				}

				if (url.startsWith("telnet://")) {
					val host = link.host
					val service = Service()
					service.setProperty("type", "telnet")
					service.setProperty("hostname", host)
					service.setProperty("port", link.port.coerceAtLeast(0))

					val intent = Intent(this, TerminalActivity::class.java)
					intent.putExtra("serverInfo", service)
					startActivity(intent)
					return
				}

				if (url.startsWith("rdp://")) {
					val host = link.host
					val service = Service()
					service.setProperty("type", "windows")
					service.setProperty("hostname", host)
					service.setProperty("port", link.port.coerceAtLeast(0))

					val intent = Intent(this, RemoteDesktopActivity::class.java)
					intent.putExtra("serverInfo", service)
					startActivity(intent)
					return
				}

				if (url.startsWith("vnc://")) {
					val host = link.host
					val service = Service()
					service.setProperty("type", "vnc")
					service.setProperty("hostname", host)
					service.setProperty("port", link.port.coerceAtLeast(0))

					val intent = Intent(this, RemoteDesktopActivity::class.java)
					intent.putExtra("serverInfo", service)
					startActivity(intent)
					return
				}
			} catch (e: Exception) {
				Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
			}

			val intent = Intent(this, CustomServiceActivity::class.java)
			intent.putExtra("serverInfo", serverInfo)
			intent.putExtra("item", item.toString())
			itemURL?.let { intent.putExtra("baseURL", it.toString()) }
			keychainItem?.let { intent.putExtra("keychainItem", it.toString()) }
			intent.putExtra("cookie", cookie)

			launchActivity(intent) { resultCode, data ->
				if (resultCode == REFRESH_PARENT) {
					refresh()
				}
			}
		}
	}

	/**
	 * Used by the menu and by setFocusNextField. A submit action collects the form first and stops
	 * if getFormData returns null because a required field is empty. Other actions send no form
	 * data.
	 */
	fun doAction(action: JsonObject) {
		var formData: String? = null

		if (action.has("type") && action["type"].asString == "submit") {
			formData = getFormData(true) ?: return
		}

		doAction(action, formData)
	}

	/**
	 * Reads the activity's items array on every call, so pages appended by loadMore show after a
	 * notify. Each row's layout resource id doubles as its view type.
	 */
	inner class CustomServiceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		/**
		 * Read once per adapter. When true, one-line rows grow to fit their text.
		 */
		private val wrapContent: Boolean by lazy { wrapContentEnabled(this@CustomServiceActivity) }

		/**
		 * Returns null for an out-of-range position or a JSON null entry. Reaching any of the last
		 * 30 positions starts loadMore when a next page exists; with 100 items, positions 71 to 99
		 * do.
		 */
		private fun getItem(pos: Int): JsonElement? {
			val items = items

			if (items == null || items.size() == 0 || pos >= items.size())
				return null

			if (items[pos].isJsonNull)
				return null

			if (pos > items.size() - 30 && moreURL != null) {
				loadMore()
			}

			return items[pos].asJsonObject
		}

		/**
		 * Plots the item's data points with x as epoch milliseconds. The y axis starts at 0 with
		 * an upper bound of at least 1 that grows with the data. If every y is zero, the range is
		 * fixed at 0 to 5 so the flat line still has an axis.
		 */
		private fun displayGraph(holder: RecyclerView.ViewHolder, item: JsonObject) {
			val data = item["data"].asJsonArray

			val series = Series(item, data)

			val plot = holder.itemView.findViewById<XYPlot>(R.id.plot)
			plot.clear()

			PixelUtils.init(holder.itemView.context)
			val format = LineAndPointFormatter(
				Color.rgb(
					0, 11, 196
				),
				null,
				Color.argb(140, 182, 195, 238),
				null
			)

			format.linePaint.strokeWidth = ITmanUtils.convertDpToPixel(4f, holder.itemView.context)

			plot.addSeries(series, format)

			plot.getGraph().setLinesPerDomainLabel(2)

			plot.setRangeBoundaries(0, BoundaryMode.FIXED, 1, BoundaryMode.GROW)

			var allZeros: Boolean = true

			for (data_item in item.getAsJsonArray("data")) {
				if (data_item.asJsonObject["y"].asFloat != (0.0).toFloat())
					allZeros = false
			}

			// A series of all zeros gets a fixed range
			if (allZeros) {
				plot.setRangeBoundaries(0, BoundaryMode.FIXED, 5, BoundaryMode.FIXED)
			}

			val y_format = GraphNumberFormat()

			plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(y_format)

			// Bottom labels show dd/MM/yy. They switch to H:mm when the first point is less than
			// 86,400,000 ms (24 hours) older than now.
			val sdf = SimpleDateFormat("dd/MM/yy")

			if (item["data"].asJsonArray[0].asJsonObject["x"].asFloat > System.currentTimeMillis() - (24 * 60 * 60 * 1000)) {
				sdf.applyPattern("H:mm")
			}

			val bottomFormat: Format = sdf

			plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(bottomFormat)

			plot.redraw()
		}

		/**
		 * The empty string stored first marks the download as under way, so later binds do not
		 * start a second one; only a finished Bitmap is shown. On the first bind the image stays
		 * empty, and the 40dp bitmap appears when notifyDataSetChanged rebinds the row. A failed
		 * download leaves the placeholder, so that URL is not fetched again.
		 */
		private fun loadIcon(holder: RecyclerView.ViewHolder, item: JsonObject) {
			val icon = item["icon"].asString

			try {
				val icon_url = URL(itemURL, icon)

				if (!imageCache.containsKey(icon_url)) {
					imageCache[icon_url] = ""

					ITmanUtils.runInBackground {
						try {
							val connection = createRequest(icon_url)
							connection.responseCode

							val bitmap = Bitmap.createScaledBitmap(
								connection.inputStream.use { BitmapFactory.decodeStream(it) },
								ITmanUtils.convertDpToPixel(40f, this@CustomServiceActivity).toInt(),
								ITmanUtils.convertDpToPixel(40f, this@CustomServiceActivity).toInt(),
								false
							)

							imageCache[icon_url] = bitmap

							runOnUiThread {
								notifyDataSetChanged()
							}
						} catch (e: Exception) {
							Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
						}
					}
				} else if (imageCache[icon_url] is Bitmap) {
					val img = holder.itemView.findViewById<ImageView>(R.id.imageView)

					img.setImageBitmap(imageCache[icon_url] as Bitmap?)
				}
			} catch (e: Exception) {
				Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
			}
		}

		/**
		 * Returns the layout resource id, which onCreateViewHolder inflates directly. Type graph
		 * gets the graph row; every other type gets the one-line row.
		 */
		override fun getItemViewType(pos: Int): Int {
			val item = getItem(pos) as JsonObject?
			val type = item!!.getString("type")

			if (type == "graph") {
				return R.layout.row_graph
			} else {
				return R.layout.row_one_line
			}
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val view = layoutInflater.inflate(viewType, parent, false)
			return RecyclerViewHolder(view)
		}

		/**
		 * Graph rows show "title (unit)", such as "CPU (%)", above the plot. title rows are bold
		 * headers with no icon and no click. Other rows show the title and an optional icon. Graph
		 * and other rows open through itemClick with the position they were bound at.
		 */
		override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, pos: Int) {
			val item = getItem(pos) as JsonObject? ?: return

			val type = item.getString("type")

			if (type == "graph") {
				val title = item["title"].asString + " (" + item["unit"].asString + ")"

				val label = genericHolder.itemView.findViewById<TextView>(R.id.textTitle)

				label.text = title

				displayGraph(genericHolder, item)

				val holder = genericHolder.itemView

				holder.setOnClickListener { itemClick(pos) }
			} else if (type == "title") {
				val textview = genericHolder.itemView.findViewById<TextView>(R.id.textView)

				textview.text = item["title"].asString
				textview.setTypeface(Typeface.DEFAULT_BOLD)
				textview.setTextAppearance(R.style.itmanLabelStyle)
				genericHolder.itemView.findViewById<View>(R.id.imageView).visibility = View.INVISIBLE
				// The listener is cleared so that a recycled title row does not keep an older
				// row's click.
				genericHolder.itemView.setOnClickListener(null)
			} else {
				val textview = genericHolder.itemView.findViewById<TextView>(R.id.textView)

				textview.text = item["title"].asString
				textview.setTypeface(Typeface.DEFAULT_BOLD)

				if (wrapContent) {
					genericHolder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
					(textview.layoutParams as ViewGroup.LayoutParams).height = ViewGroup.LayoutParams.WRAP_CONTENT
				}

				if (item.has("icon")) {
					genericHolder.itemView.findViewById<View>(R.id.imageView).visibility = View.VISIBLE
					loadIcon(genericHolder, item)
				} else {
					// INVISIBLE keeps the icon's space, so titles line up whether or not a row has
					// an icon.
					genericHolder.itemView.findViewById<View>(R.id.imageView).visibility = View.INVISIBLE
				}

				val holder = genericHolder.itemView

				holder.setOnClickListener { itemClick(pos) }
			}
		}

		override fun getItemCount(): Int {
			return items?.size() ?: 0
		}

		/**
		 * Adapts the item's data array for the plot. x is read as a double (epoch milliseconds need
		 * its precision) and y as a float, from the JSON on every call.
		 */
		inner class Series(val item: JsonObject, val data: JsonArray) :
			XYSeries {
			override fun getTitle(): String {
				return item["title"].asString
			}

			override fun size(): Int {
				return data.size()
			}

			override fun getX(index: Int): Number? {
				return data[index].asJsonObject.get("x").asDouble
			}

			override fun getY(index: Int): Number? {
				return data[index].asJsonObject.get("y").asFloat
			}
		}
	}

	/**
	 * Asks for one value, prefilled from the action's value, and sends it as input=<encoded
	 * value>; for example a&b is sent as input=a%26b. An empty entry shows a message, and the
	 * dialog closes without sending anything.
	 */
	private fun showActionInput(action: JsonObject) {
		val container = LinearLayout(this)
		container.orientation = LinearLayout.VERTICAL

		val input = EditText(this)
		input.setSingleLine(true)
		input.inputType = InputType.TYPE_CLASS_TEXT
		input.hint = "Required"
		input.setText(action.getString("value", ""))

		container.addView(input)

		val dialog: AlertDialog = AlertDialog.Builder(this)
			.setTitle(action["name"].asString)
			.setView(container)
			.setCancelable(false)
			.setPositiveButton("OK") { dialog: DialogInterface?, whichButton: Int ->
				if (input.text.isEmpty()) {
					showMessage("You must enter a value!")
				} else {
					val params = "input=" + URLEncoder.encode(input.text.toString(), "utf-8")

					doAction(action, params)
				}
			}
			.setNegativeButton("CANCEL") { dialog: DialogInterface, whichButton: Int ->
				dialog.cancel()
			}
			.create()

		dialog.show()
	}

	/**
	 * Both entries must be non-empty and equal. The value is then sent as password=<encoded
	 * value>. Otherwise a message is shown and nothing is sent.
	 */
	fun showActionInputPassword(action: JsonObject) {

		val container = LinearLayout(this)
		container.orientation = LinearLayout.VERTICAL

		val passwordInput = EditText(this)
		passwordInput.setSingleLine(true)
		passwordInput.inputType =
			InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
		passwordInput.hint = "Password"

		container.addView(passwordInput)

		val passwordInput2 = EditText(this)
		passwordInput2.setSingleLine(true)
		passwordInput2.inputType =
			InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
		passwordInput2.hint = "Confirm Password"

		container.addView(passwordInput2)

		val dialog: AlertDialog = AlertDialog.Builder(this)
			.setTitle(action["name"].asString)
			.setView(container)
			.setCancelable(false)
			.setPositiveButton("OK") { dialog: DialogInterface?, _: Int ->
				val password = passwordInput.text.toString()

				if (password.isEmpty()) {
					showMessage("You must enter a password!")
				} else if (password != passwordInput2.text.toString()) {
					showMessage("The confirm password does not match!")
				} else {
					val params = "password=" + URLEncoder.encode(password, "utf-8")

					doAction(action, params)
				}
			}
			.setNegativeButton("CANCEL") { dialog: DialogInterface, _: Int -> dialog.cancel() }
			.create()

		dialog.show()
	}

	/**
	 * Fetches the next page from moreURL resolved against itemURL. It appends the page's items to
	 * the shared array on the main thread and notifies the adapter. moreURL becomes the new page's
	 * moreurl, or null to stop. A page without items, or any failure, closes the screen.
	 */
	fun loadMore() {
		if (moreURL == null || loadingMore) {
			return
		}

		loadingMore = true

		runOnUiThread {
			showProgressBar()
		}

		ITmanUtils.runInBackground {
			try {
				val connection = createRequest(URL(itemURL, moreURL))
				connection.requestMethod = "GET"

				ITmanUtils.log(connection)

				if (connection.responseCode == 401) {
					// The guard is cleared before retrying; otherwise loadMore would return at
					// once while loadingMore is still true.
					showAuth {
						loadingMore = false
						loadMore()
					}
				} else if (connection.responseCode == 403) {
					showMessage("You must re-authenticate your connection.\n" + ITmanUtils.readStreamFully(connection.errorStream)) {
						forceReAuth {
							loadingMore = false
							loadMore()
						}
					}
				} else if (connection.responseCode != 200) {
					showMessageAndFinish("Invalid HTTP Response Code: " + connection.responseCode)
				} else {
					Log.i(CUSTOM_LOG_TAG, connection.getHeaderFieldInt("Content-Length", 0).toString())

					val json = InputStreamReader(connection.inputStream).use { JsonParser.parseReader(it) }.asJsonObject
					ITmanUtils.log(json)

					moreURL = if (json.has("moreurl")) json["moreurl"].asString else null

					val moreItems = json["items"].asJsonArray

					runOnUiThread {
						hideProgressBar()
						loadingMore = false

						// Appending on the main thread keeps the array from changing while the
						// adapter reads it.
						items!!.addAll(moreItems)
						findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
					}
				}
			} catch (e: Exception) {
				Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
				showMessageAndFinish(getString(R.string.error, e.message))
			}
		}
	}

	/**
	 * true only for the google and office365 types, ignoring case; these authenticate with OAuth
	 * tokens.
	 */
	fun isOAuthConnection(): Boolean {
		if (serverInfo.getStringProperty("type").lowercase() == "google")
			return true
		else if (serverInfo.getStringProperty("type").lowercase() == "office365")
			return true

		return false
	}

	/**
	 * OAuth types refresh their token. Other types ask for a login and password from the keychain.
	 * In both cases onSuccess repeats the failed call, and cancelling the login closes the
	 * activity.
	 */
	private fun showAuth(onSuccess: () -> Unit) {
		if (isOAuthConnection()) {
			refreshOAuthToken(onSuccess)
			return
		}

		Keychain.showLogin(this, "Login", arrayOf("password"), arrayOf("login", "password"), object : Keychain.KeychainListener {
			override fun onSelected(item: JsonObject, export: Boolean) {
				setKeychainItem(item)

				showStatus("Logging in...")

				onSuccess()
			}

			override fun onCancel() {
				finish()
			}
		})
	}

	private fun refreshOAuthToken(onSuccess: () -> Unit) {
		val message: String

		try {
			val redirectURL = if (serverInfo.getStringProperty("type").lowercase() == "google")
				"https://portal.example/oauth/ga/"
			else
				"https://portal.example/oauth/microsoft/"

			val connection = ITmanUtils.createHTTPConnection(
				URL(
					URL(serviceURL().toString().let { if (it.endsWith("/")) it else "$it/" }),
					"token/?refresh_token=" + URLEncoder.encode(serverInfo.getStringProperty("refresh_token"), "UTF-8") +
						"&redirect_uri=" + URLEncoder.encode(redirectURL, "UTF-8")
				).toString(), false
			)

			ITmanUtils.log(connection)

			// 403 sends the user to full re-authentication, which then runs onSuccess. Other
			// non-200 codes show the server's error and close the screen.
			if (connection.responseCode == 403) {
				showMessage("You must re-authenticate your connection.\n" + ITmanUtils.readStreamFully(connection.errorStream)) {
					forceReAuth(onSuccess)
				}
				return
			}

			if (connection.responseCode != 200) {
				showHttpError(connection, connection.responseCode)
				return
			}

			val json = InputStreamReader(connection.inputStream).use { JsonParser.parseReader(it) }.asJsonObject

			serverInfo.setProperty("access_token", json["access_token"].asString)
			serverInfo.setProperty("refresh_token", json["refresh_token"].asString)
			ServiceStore.save(serverInfo)

			onSuccess()
			return
		} catch (e: FileNotFoundException) {
			Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
			message = getString(R.string.error, "404 Not Found")
		} catch (e: Exception) {
			Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
			message = getString(R.string.error, e.message)
		}

		showMessageAndFinish(message)
	}

	/**
	 * Opens AddOAuthActivity for this server and its folder. A result code of 1 with data counts
	 * as success: the returned Service, if present, replaces serverInfo and onSuccess runs. Any
	 * other result closes this screen.
	 */
	internal fun forceReAuth(onSuccess: () -> Unit) {
		val intent = Intent(this, AddOAuthActivity::class.java)
			.putExtra(getString(R.string.server_info), serverInfo)
			.putExtra("folder", ServiceStore.getFolder(serverInfo))

		launchActivity(intent) { resultCode, data ->
			if (resultCode == 1 && data != null) {
				val service = data.getSerializableExtra(getString(R.string.server_info)) as Service?

				if (service != null) {
					setServerInfo(service)
				}

				onSuccess()
			} else {
				finish()
			}
		}
	}

	/**
	 * Every path closes the screen. A JSON body is reported as error plus error_description, else
	 * error, else message, else the whole JSON. A body that is not a JSON object is shown raw
	 * after the code. If the error stream cannot be read, the body stays empty.
	 */
	private fun showHttpError(connection: HttpURLConnection, responseCode: Int) {
		var body = ""

		try {
			val response = ITmanUtils.readStreamFully(connection.errorStream)

			try {
				val json = JsonParser.parseString(response).asJsonObject

				showMessageAndFinish(
					if (json.has("error") && json.has("error_description"))
						("Error: " + json["error"].asString + "\n" + json["error_description"].asString).trimIndent()
					else if (json.has("error"))
						"Error: " + json["error"].asString
					else if (json.has("message"))
						"Error: " + json["message"].asString
					else
						"Error: $json"
				)
				return
			} catch (e: Exception) {
				body = response
			}
		} catch (e: Exception) {
		}

		showMessageAndFinish("HTTP Error code: $responseCode\n\n$body")
	}

	/**
	 * Opens a connection to url. serviceHost is worked out from the original url, before any
	 * tunnel rewrite, so tunnelling never changes whether credentials are added. Only requests to
	 * the service host get the cookie and an Authorization header. Amazon requires keychainItem,
	 * which refresh makes sure of by asking for keys first.
	 */
	@Throws(MalformedURLException::class)
	open fun createRequest(url: URL?): HttpURLConnection {
		var url = url
		val serviceHost = isServiceURL(url)
		val requestHost = url?.host

		if (serverInfo.hasProperty("Agent")) {
			if (url!!.host != "localhost") {
				val port = if (url.port > 0) url.port else if (url.protocol == "https") 443 else 80
				val localPort = TunnelManager.createTunnel(serverInfo.getStringProperty("Agent"), url.host, port, "tcp")

				url = URL(url.protocol, "localhost", localPort, url.file)
			}
		}

		val connection = ITmanUtils.createHTTPConnection(url.toString(), true)
		connection.setRequestProperty("User-Agent", ITmanUtils.getUserAgent())
		// The Host header keeps the original host, so the target still sees its own name through
		// the tunnel.
		connection.setRequestProperty("Host", requestHost ?: url!!.host)

		if (!serviceHost) {
			return connection
		}

		if (cookie != null) {
			connection.setRequestProperty("x-garnelia-cookie", cookie)
		}

		// Amazon uses accesskey:secretkey, non-OAuth servers with a login use login:password, both
		// Base64-encoded, and OAuth servers send their access token as Bearer.
		if (serverInfo.getStringProperty("type").equals("amazon", ignoreCase = true)) {
			val s = keychainItem!!["accesskey"].asString + ":" + keychainItem!!["secretkey"].asString
			val data = s.toByteArray(Charsets.UTF_8)
			val base64 = Base64.encodeToString(data, Base64.NO_WRAP)

			connection.setRequestProperty("Authorization", "BASIC $base64")
		} else if (!isOAuthConnection() && keychainItem?.has("login") == true) {
			val s: String = keychainItem!!["login"].asString + ":" + keychainItem!!["password"].asString
			val data = s.toByteArray(Charsets.UTF_8)
			val basicAuth = ("Basic " + Base64.encodeToString(data, Base64.NO_WRAP)).trim { it <= ' ' }

			connection.setRequestProperty("Authorization", basicAuth)
		} else if (isOAuthConnection() && serverInfo.getStringProperty("access_token") != null) {
			val ot = serverInfo.getStringProperty("access_token")

			connection.setRequestProperty("Authorization", "Bearer $ot")
		}

		connection.url.toString()

		return connection
	}

	/**
	 * Sends the action to its url resolved against itemURL, or to itemURL if it has no url. The
	 * method is the action's method upper-cased, POST by default. 401 and 403 retry the same
	 * action with the same form data after authentication. Unlike refresh, a failure here keeps
	 * the screen open.
	 */
	fun doAction(action: JsonObject, formData: String?) {
		hideSoftKeyboard()
		showProgressBar()

		ITmanUtils.runInBackground {
			try {
				val method = if (action.has("method")) action["method"].asString.uppercase(Locale.ROOT) else "POST"

				var url = itemURL

				if (action.has("url")) {
					url = URL(itemURL, action["url"].asString)
				}

				// Form data goes into the query string unless it is sent as the request body
				if (method != "POST" && method != "PUT" && formData != null) {
					url = URL(url.toString() + (if (url.toString().contains("?")) "&" else "?") + formData)
				}

				val connection = createRequest(url)
				connection.requestMethod = method

				if (method == "POST" || method == "PUT") {
					connection.doOutput = true
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

					if (formData != null) {
						connection.outputStream.write(formData.toByteArray(Charsets.UTF_8))
					}
				}

				// The status text shows while the response is awaited; reading responseCode below
				// blocks until the response arrives.
				if (action.has("status")) {
					showStatus(action["status"].asString)
				}

				ITmanUtils.log(connection)

				if (connection.responseCode == 401) {
					showAuth { doAction(action, formData) }
				} else if (connection.responseCode == 403) {
					showMessage("You must re-authenticate your connection.\n" + ITmanUtils.readStreamFully(connection.errorStream)) {
						forceReAuth { doAction(action, formData) }
					}
				} else if (connection.responseCode == 200) {
					val json = InputStreamReader(connection.inputStream).use { JsonParser.parseReader(it) }.asJsonObject

					// Setting REFRESH_PARENT makes the parent reload when this screen closes.
					if (json.has("refresh") && json["refresh"].asBoolean) {
						setResult(REFRESH_PARENT)
					}

					// Response keys are handled in order: message (then close or refresh after it
					// is dismissed), close, refresh, filename (save dialog), and for GET a new
					// screen.
					if (json.has("message")) {
						showMessage(json["message"].asString) {
							if (json.has("close") && json["close"].asBoolean) {
								finish()
							} else if (json.has("refresh") && json["refresh"].asBoolean) {
								refresh()
							}
						}
					} else if (json.has("close") && json["close"].asBoolean) {
						finish()
					} else if (json.has("refresh") && json["refresh"].asBoolean) {
						refresh()
					} else if (json.has("filename")) {
						chooseFile(json)
					} else if (method == "GET") {
						hideStatus()

						val urlString = url.toString()

						runOnUiThread {
							val intent = Intent(this, CustomServiceActivity::class.java)
								.putExtra("serverInfo", serverInfo)
								.putExtra("item", json.toString())
								.putExtra("baseURL", urlString)

							keychainItem?.let { intent.putExtra("keychainItem", it.toString()) }

							intent.putExtra("cookie", cookie)

							launchActivity(intent) { resultCode, data ->
								if (resultCode == REFRESH_PARENT) {
									refresh()
								}
							}
						}
					}
				} else {
					hideStatus()
					showMessage("HTTP Error: " + connection.responseCode)
				}
			} catch (e: Exception) {
				Log.e(CUSTOM_LOG_TAG, Log.getStackTraceString(e))
				showMessage(getString(R.string.error, e.toString()))
			}
		}
	}

	/**
	 * Builds "name=value" pairs in field order, both sides URL-encoded and joined by "&". For
	 * example, "User Name" with "a b" gives "User+Name=a+b". No fields gives "". A list sends the
	 * selected entry's text, and a checkbox sends "true" or "false". Fields not marked
	 * "editable": true are skipped.
	 */
	fun getFormData(required: Boolean): String? {
		val fields = getCustomJson()["fields"].asJsonArray
		var s = ""

		for (j in 0 until fields.size()) {
			val field = fields[j].asJsonObject
			if (!field.has("editable") || !field["editable"].asBoolean) {
				continue
			}

			val type = field["datatype"].asString
			val name = field["name"].asString
			val widget = inputFields[name]

			val value: String

			if (type == "list") {
				val spinner = widget as Spinner
				val items = arrayOfNulls<String>(field["items"].asJsonArray.size())

				for (i in items.indices) {
					items[i] = field["items"].asJsonArray[i].asString
				}

				// selectedItemPosition indexes an array built from the same JSON items as the
				// spinner's entries, so the sent text matches what is shown.
				val itemIndex = spinner.selectedItemPosition
				value = items[itemIndex].toString()
			} else if (type == "checkbox") {
				val checkBox = widget as CheckBox
				val checked: Boolean = checkBox.isChecked()
				value = if (checked) "true" else "false"
			} else {
				if (field.has("editable") && !field["editable"].asBoolean) {
					continue
				}

				val isRequired = field.has("required") && field["required"].asBoolean

				val etText = widget as EditText
				value = etText.text.toString()

				// A value of only whitespace counts as empty. The call fails only when the field
				// is required and the caller passes required true; the field is then marked on the
				// main thread and null is returned.
				if (value.trim { it <= ' ' }.isEmpty() && isRequired && required) {
					runOnUiThread {
						etText.setError("$name is required")
						etText.requestFocus()
					}
					return null
				}
			}

			try {
				s = s + (if (s.isNotEmpty()) "&" else "") + URLEncoder.encode(name, "utf-8") + "=" + URLEncoder.encode(value, "utf-8")
			} catch (e: UnsupportedEncodingException) {
			}
		}

		return s
	}

	/**
	 * Hides the keyboard of the focused view; with nothing focused it does nothing.
	 */
	fun hideSoftKeyboard() {
		if (getCurrentFocus() != null) {
			val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()!!.windowToken, 0)
		}
	}

	/**
	 * Throws if called before customJson is set, which is why buildUI and onCreateOptionsMenu
	 * check isInitialized first.
	 */
	fun getCustomJson(): JsonObject {
		return customJson
	}

	fun setCustomJson(customJson: JsonObject) {
		this.customJson = customJson
	}

	fun getServerInfo(): Service {
		return serverInfo
	}

	/**
	 * forceReAuth calls this with the Service returned by AddOAuthActivity, so later requests use
	 * its tokens.
	 */
	fun setServerInfo(serverInfo: Service) {
		this.serverInfo = serverInfo
	}

	fun getKeychainItem(): JsonObject? {
		return keychainItem
	}

	fun setKeychainItem(keychainItem: JsonObject?) {
		this.keychainItem = keychainItem
	}

	fun getItemURL(): URL? {
		return itemURL
	}

	fun setItemURL(itemURL: URL?) {
		this.itemURL = itemURL
	}

	fun getItems(): JsonArray? {
		return items
	}

	fun setItems(items: JsonArray?) {
		this.items = items
	}

	fun getMoreURL(): String? {
		return moreURL
	}

	fun setMoreURL(moreURL: String?) {
		this.moreURL = moreURL
	}

	fun getImageCache(): Hashtable<URL, Any> {
		return imageCache
	}

	fun setImageCache(imageCache: Hashtable<URL, Any>) {
		this.imageCache = imageCache
	}

	fun getLoadingMore(): Boolean {
		return loadingMore
	}

	fun setLoadingMore(loadingMore: Boolean) {
		this.loadingMore = loadingMore
	}

	fun getCookie(): String? {
		return cookie
	}

	fun setCookie(cookie: String?) {
		this.cookie = cookie
	}
}
