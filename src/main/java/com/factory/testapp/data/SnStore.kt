/*
 * Caches one device SN in a Preferences DataStore named "sn_store"; save overwrites it and get
 * reads the latest snapshot.
 */
package com.factory.testapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * SN 本地缓存
 */
object SnStore {
    private val KEY_SN = stringPreferencesKey("device_sn")

    /**
     * The delegate yields a single store per name, so get and save see the same data.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "sn_store")

    /**
     * Returns null until save has run.
     */
    suspend fun get(context: Context): String? =
        context.dataStore.data.first()[KEY_SN]

    suspend fun save(context: Context, sn: String) {
        context.dataStore.edit { it[KEY_SN] = sn }
    }
}
