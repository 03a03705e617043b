package net.garnelia.utils

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import java.util.Locale

abstract class ItemListActivity<T>(private val itemLayoutId: Int) : BaseActivity(), SearchView.OnQueryTextListener {

    companion object {
        const val REFRESH_CODE = 99
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private val recyclerViewAdapter = Adapter()
    var showSearch: Boolean = true
    var localSearch: Boolean = true
    var searchText: String = ""
    var items: List<T>? = null
        set(value) {
            // Assigning items always shows the full unfiltered list, so any local filter in the
            // search box is dropped until the text changes again. The list and its notify are posted to
            // the UI thread so the setter can be called from any thread.
            field = value
            runOnUiThread {
                recyclerViewAdapter.setList(value)
                recyclerViewAdapter.notifyDataSetChanged()
            }
        }
    private var loadingMore = false
    var hasMore = false
    var sortMethods: Array<String>? = null
    var sortField = 0

    abstract fun onBindView(view: View, item: T)
    abstract suspend fun refresh()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_recyclerview)

        // setup recycler view
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this@ItemListActivity)
        recyclerView.adapter = recyclerViewAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // setup swipe to refresh
        swipeRefreshLayout = findViewById(R.id.swipeLayout)
        swipeRefreshLayout.setOnRefreshListener {
            // The listener only acts while the spinner is showing. The spinner is reset in
            // doneRefreshing.
            if (swipeRefreshLayout.isRefreshing) {
                showProgressBar()
                CoroutineScope(Dispatchers.Main).launch {
                    refresh()
                }
            }
        }

        // This is the initial load. The "Loading..." status stays visible until refresh calls
        // doneRefreshing.
        CoroutineScope(Dispatchers.Main).launch {
            showStatus("Loading...")
            showProgressBar()
            refresh()
        }
    }

    // handle local search behavior
    open fun doLocalSearch(searchString: String) {
        // reset list, based on filter string
        when (searchString) {
            "" -> recyclerViewAdapter.setList(this.items!!)
            else -> recyclerViewAdapter.setList(this.items!!.filter { searchFilter(it, searchString) })
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    // handling submitting a string on keyboard press
    open fun doRemoteSearch(searchString: String) {
        // override this for customization
    }

    // handle filtering locally (filtering contains by default)
    open fun searchFilter(item: T, searchString: String): Boolean {
        // Matching is a case-insensitive substring test on toString(). For example, "Printer-01"
        // matches "print". Locale.ROOT keeps the case mapping the same on every device locale.
        return item.toString().lowercase(Locale.ROOT).contains(searchString.lowercase(Locale.ROOT))
    }

    // searching query text listeners
    override fun onQueryTextChange(searchString: String?): Boolean {
        // don't process until list has been initialized
        if (this.items == null) {
            // Returning false leaves the text change to the SearchView's default handling.
            // Filtering would fail here because doLocalSearch requires items to be non-null.
            return false
        }

        if (localSearch) {
            // local filtering of search results as you type
            this.searchText = searchString!!
            doLocalSearch(searchString)
        } else {
            // for remote, delay till user indicates desire to submit search (enter key or clicking search button)
            if (searchString == "") {
                // In remote mode, typing does nothing. Clearing the box reloads the full list
                // once, and only if the previous search text was not already empty.
                if (searchString != this.searchText) {
                    this.searchText = searchString
                    CoroutineScope(Dispatchers.Main).launch {
                        showProgressBar()
                        refresh()
                    }
                }
            }
        }
        return true
    }

    // do remote search when query is submitted
    override fun onQueryTextSubmit(searchString: String?): Boolean {
        if (!localSearch) {
            // The text is stored before launching, so refresh and doRemoteSearch can read it from
            // searchText. An empty submit reloads the list instead of searching.
            this.searchText = searchString!!
            CoroutineScope(Dispatchers.Main).launch {
                showProgressBar()
                if (searchString != "") {
                    doRemoteSearch(searchString)
                } else {
                    refresh()
                }
            }
        }
        return true
    }

    // create menu bar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // add search bar, if desired
        if (this.showSearch) {
            val inflater = menuInflater
            inflater.inflate(R.menu.menu_search, menu)
            onOptionsMenuCreated(menu)

            // set this class as a listener for onQueryTextChange method
            val searchItem = menu.findItem(R.id.search)
            var searchView: SearchView? = null
            if (searchItem?.actionView is SearchView) {
                searchView = searchItem.actionView as SearchView
            }
            searchView?.setOnQueryTextListener(this)
        }

        //sort button
        if (sortMethods != null) {
            val item: MenuItem = menu.add(Menu.NONE, R.id.action_sort, Menu.NONE, "Sort")
            item.setIcon(R.drawable.action_sort)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true
    }

    // called after the search menu is inflated; override to customize the menu
    open fun onOptionsMenuCreated(menu: Menu) {
    }

    // setup menu action clicks
    @Override
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // perform list sort
        if (item.itemId == R.id.action_sort) {
            //create new dialog box for field selection
            val icons:IntArray = IntArray(sortMethods!!.size)
            // mark every sort field icon as unselected
            for(i in 0..sortMethods!!.size-1){
                // Every entry starts unselected, and then the entry at sortField is filled.
                // sortField must therefore be below sortMethods.size.
                icons[i] = R.drawable.radio
            }
            // mark the sort field icon as selected
            icons[sortField] = R.drawable.radio_filled
            val listDialog = AlertDialog.Builder(this)
                .setTitle("Select Sort Field")
                .setAdapter(
                    StringIconAdapter(baseContext, sortMethods, icons)
                ) { _, which ->
                    sortField = which
                    // sortField is updated before sortItems runs, so an override can read the
                    // chosen index.
                    sortItems()
                }
                .create()
            listDialog.show()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    open fun sortItems() {
        // do whatever to sort field
    }

    open suspend fun loadMore() {
        // do whatever to load more items
    }

    open fun onItemLongClick(item: T) {
        // do whatever when a list item is long clicked
    }

    open fun onItemClick(item: T) {
        // do whatever when a list item is clicked
    }

    // class for managing all items on screen
    inner class Adapter(private var list: List<T>? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val loading = 1

        /**
         * This does not notify the RecyclerView, so callers must call notifyDataSetChanged
         * afterwards.
         */
        fun setList(list: List<T>?) {
            this.list = list
        }

        fun getList(): List<T>? {
            return list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == loading) {
                val v = layoutInflater.inflate(R.layout.row_loading, parent, false)
                ViewHolder(v)
            } else {
                val v = layoutInflater.inflate(itemLayoutId, parent, false)
                ViewHolder(v)
            }
        }

        @SuppressLint("SuspiciousIndentation")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // return if the list is not initialized yet
            if (list == null) {
                // This is the placeholder row, which has no item to bind.
                return
            }

            // add item listeners
            holder.itemView.setOnClickListener {
                onItemClick(list!![position])
            }
            holder.itemView.setOnLongClickListener { view ->
                onItemLongClick(list!![position])
                true
            }

            // populate the view details
            onBindView(holder.itemView, list!![position])

            // if we're at the end of the list, attempt to load more items
            if (position == list!!.size - 1 && hasMore && !loadingMore) {
                // The flag is set before launching, so later binds of the last row do not start
                // overlapping loads. Only doneRefreshing clears it, so loadMore must end by
                // calling doneRefreshing or no further pages are requested.
                loadingMore = true
                CoroutineScope(Dispatchers.Main).launch {
                    showStatus("Loading more...")
                    showProgressBar()
                    loadMore()
                }
            }
        }

        override fun getItemCount(): Int {
            // A null list still reports one row, which shows the loading placeholder. An empty
            // list reports zero rows.
            return if (list == null) 1 else list!!.size
        }

        override fun getItemViewType(position: Int): Int {
            // View type 1 is the placeholder row, and 2 is a normal item row.
            return if (list == null) loading else loading + 1
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataSetChanged() {
        recyclerViewAdapter.notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun notifyItemChanged(index: Int) {
        recyclerViewAdapter.notifyItemChanged(index)
    }

    fun getItemLayoutId(): Int { return itemLayoutId }

    fun launchActivityForRefresh(intent: Intent) {
        // The list is reloaded when the launched activity returns with this request code.
        launchActivity(intent, REFRESH_CODE) {
            CoroutineScope(Dispatchers.Main).launch {
                refresh()
            }
        }
    }

    /**
     * Both refresh and loadMore must call this when they finish. It is the only place that hides
     * the progress bar, hides the status and stops the swipe spinner.
     */
    open fun doneRefreshing() {
        // call this only from refresh function when done
        this.runOnUiThread {
            loadingMore = false
            hideProgressBar()
            hideStatus()
            recyclerViewAdapter.notifyDataSetChanged()
            swipeRefreshLayout.isRefreshing = false
            // Rebuilds the menu, so changes to showSearch or sortMethods made during a refresh
            // take effect; not while a search shows, as the rebuild collapses the search box and clears it.
            if (searchText == "") invalidateOptionsMenu()
        }
    }
}
