/*
 * Keeps the offline state, the customer and driver sessions and device keys as JSON files in the
 * app's private files folder. Reads and writes throw on failure; callers decide what to do.
 */
package com.jalritec.app.data

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.util.UUID

class OfflineStore(context: Context) {
    private val folder = File(context.applicationContext.filesDir, "offline").apply { mkdirs() }
    private val gson = Gson()

    /** The stored state, or an empty one when nothing was saved yet. */
    fun read(): OfflineState = load("state.json", OfflineState::class.java) ?: OfflineState()

    fun write(state: OfflineState) = save("state.json", state)

    /** The customer session saved under this profile's storage key, if any. */
    fun readCustomerSession(key: String): Session? =
        load("customer-session.json", StoredSession::class.java)?.takeIf { it.key == key }?.session

    fun writeCustomerSession(key: String, session: Session) =
        save("customer-session.json", StoredSession(key, session))

    fun removeCustomerSession() = remove("customer-session.json")

    /** A fresh random key identifying this device to the backend. */
    fun newDeviceKey(): String = UUID.randomUUID().toString()

    fun readDriverSession(): Session? = load("driver-session.json", Session::class.java)

    fun writeDriverSession(session: Session) = save("driver-session.json", session)

    fun removeDriverSession() = remove("driver-session.json")

    private class StoredSession(val key: String, val session: Session)

    private fun <T> load(name: String, type: Class<T>): T? {
        val file = AtomicFile(File(folder, name))
        if (!file.baseFile.exists()) return null
        return gson.fromJson(String(file.readFully(), Charsets.UTF_8), type)
    }

    private fun save(name: String, value: Any) {
        val file = AtomicFile(File(folder, name))
        val out = file.startWrite()
        try {
            out.write(gson.toJson(value).toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out)
            throw e
        }
    }

    private fun remove(name: String) = AtomicFile(File(folder, name)).delete()
}
