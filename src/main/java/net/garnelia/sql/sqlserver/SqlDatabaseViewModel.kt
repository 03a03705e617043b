/*
 * Holds one database's display fields as LiveData for observers; each holder is created lazily on
 * first access, and every value is a string except the user count, which is an Int.
 */
package net.garnelia.sql.sqlserver

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SqlDatabaseViewModel : ViewModel() {
    val name by lazy { MutableLiveData<String>() }
    val status by lazy { MutableLiveData<String>() }
    val size by lazy { MutableLiveData<String>() }
    val owner by lazy { MutableLiveData<String>() }
    val space by lazy { MutableLiveData<String>() }
    val users by lazy { MutableLiveData<Int>() }
    val backupDate by lazy { MutableLiveData<String>() }
    val logBackupDate by lazy { MutableLiveData<String>() }
    val instanceDirectory by lazy { MutableLiveData<String>() }
    val sqlInstanceName by lazy { MutableLiveData<String>() }
}
