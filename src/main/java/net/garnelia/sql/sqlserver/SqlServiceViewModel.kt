package net.garnelia.sql.sqlserver

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The state of one SQL Server instance as SqlServerActivity shows it. Every field is a lazily
 * created LiveData, like SqlDatabaseViewModel.
 */
class SqlServiceViewModel : ViewModel() {
    val name by lazy { MutableLiveData<String>() }
    val displayName by lazy { MutableLiveData<String>() }
    val version by lazy { MutableLiveData<String>() }
    val displayStatus by lazy { MutableLiveData<String>() }
    val memory by lazy { MutableLiveData<String>() }
    val processors by lazy { MutableLiveData<String>() }
    val directory by lazy { MutableLiveData<String>() }
    val status by lazy { MutableLiveData<String>() }
    val agentStatus by lazy { MutableLiveData<String>() }
}
