/*
 * Keeps login details, organization lists, subscription counts, machine and component names and a
 * dark-mode flag in one preferences file, encrypted when possible. Every accessor reopens the
 * store through getSharedPrefs, so this object keeps no handle of its own. Machine and component
 * names entered locally build up as string sets. Organization lists are stored whole as
 * newline-joined strings, and each save replaces the previous list.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

object SecureStorage {
    private const val PREFS_NAME = "secure_vibra_prefs"
    private const val KEY_EMAIL = "email"
    private const val KEY_PASSWORD = "password"
    private const val KEY_ORGANIZATION = "organization"
    private const val KEY_MACHINES = "machines"
    private const val KEY_COMPONENTS = "components"
    private const val KEY_ORG_MACHINES = "org_machines"
    private const val KEY_ORG_COMPONENTS = "org_components"

    private const val KEY_SUBSCRIPTION_TIER = "subscription_tier"
    private const val KEY_EQUIPAMENTOS_CADASTRADOS = "equipamentos_cadastrados"
    private const val KEY_LIMITE_EQUIPAMENTOS = "limite_equipamentos"

    fun saveSubscriptionTier(context: Context, tier: String) {
        getSharedPrefs(context).edit().putString(KEY_SUBSCRIPTION_TIER, tier).apply()
    }

    fun getSubscriptionTier(context: Context): String {
        // The "FREE" default covers a missing key. The elvis repeats it only because getString is
        // typed as nullable.
        return getSharedPrefs(context).getString(KEY_SUBSCRIPTION_TIER, "FREE") ?: "FREE"
    }

    fun saveEquipamentosCadastrados(context: Context, count: Int) {
        getSharedPrefs(context).edit().putInt(KEY_EQUIPAMENTOS_CADASTRADOS, count).apply()
    }

    fun getEquipamentosCadastrados(context: Context, defaultVal: Int): Int {
        return getSharedPrefs(context).getInt(KEY_EQUIPAMENTOS_CADASTRADOS, defaultVal)
    }

    fun saveLimiteEquipamentos(context: Context, count: Int) {
        getSharedPrefs(context).edit().putInt(KEY_LIMITE_EQUIPAMENTOS, count).apply()
    }

    fun getLimiteEquipamentos(context: Context, defaultVal: Int): Int {
        return getSharedPrefs(context).getInt(KEY_LIMITE_EQUIPAMENTOS, defaultVal)
    }

    fun saveMachine(context: Context, machine: String) {
        // The current set is copied into a mutable set, extended and written back. Adding a name
        // that is already present leaves the stored set unchanged.
        val trimmed = machine.trim()
        // Blank or whitespace-only input such as "  " is dropped without writing.
        if (trimmed.isBlank()) return
        val machines = getMachines(context).toMutableSet()
        machines.add(trimmed)
        getSharedPrefs(context).edit().putStringSet(KEY_MACHINES, machines).apply()
    }

    fun getMachines(context: Context): Set<String> {
        return getSharedPrefs(context).getStringSet(KEY_MACHINES, null) ?: emptySet()
    }

    /**
     * Same rules as saveMachine, kept in a separate set under its own key.
     */
    fun saveComponent(context: Context, component: String) {
        val trimmed = component.trim()
        if (trimmed.isBlank()) return
        val components = getComponents(context).toMutableSet()
        components.add(trimmed)
        getSharedPrefs(context).edit().putStringSet(KEY_COMPONENTS, components).apply()
    }

    fun getComponents(context: Context): Set<String> {
        return getSharedPrefs(context).getStringSet(KEY_COMPONENTS, null) ?: emptySet()
    }

    fun saveOrgMachines(context: Context, machines: List<String>) {
        // A list such as ["A","B"] is stored as "A\nB", which keeps its order, unlike the sets
        // above. A name containing a newline reads back as two entries.
        getSharedPrefs(context).edit().putString(KEY_ORG_MACHINES, machines.joinToString("\n")).apply()
    }

    fun getOrgMachines(context: Context): List<String> {
        val str = getSharedPrefs(context).getString(KEY_ORG_MACHINES, null) ?: return emptyList()
        // Blank pieces are filtered out, so a saved empty list (stored as "") reads back as empty
        // rather than as [""].
        return str.split("\n").filter { it.isNotBlank() }
    }

    fun saveOrgComponents(context: Context, components: List<String>) {
        getSharedPrefs(context).edit().putString(KEY_ORG_COMPONENTS, components.joinToString("\n")).apply()
    }

    fun getOrgComponents(context: Context): List<String> {
        val str = getSharedPrefs(context).getString(KEY_ORG_COMPONENTS, null) ?: return emptyList()
        return str.split("\n").filter { it.isNotBlank() }
    }

    /**
     * Each call builds a fresh instance. If the encrypted store cannot be created, the same file
     * name is opened as ordinary private preferences, so reads and writes still go through without
     * encryption; saveLogin then leaves the email and password out.
     */
    private fun getSharedPrefs(context: Context): SharedPreferences {
        return try {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                PREFS_NAME,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e("SecureStorage", "Failed to create EncryptedSharedPreferences, fallback to normal", e)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * All three values go into one edit, email and password only when the store is encrypted.
     * apply() writes to disk asynchronously.
     */
    fun saveLogin(context: Context, email: String, password: String, organization: String) {
        val prefs = getSharedPrefs(context)
        prefs.edit().apply {
            if (prefs is EncryptedSharedPreferences) {
                putString(KEY_EMAIL, email)
                putString(KEY_PASSWORD, password)
            }
            putString(KEY_ORGANIZATION, organization)
        }.apply()
    }

    fun getEmail(context: Context): String? = getSharedPrefs(context).getString(KEY_EMAIL, null)
    fun getPassword(context: Context): String? = getSharedPrefs(context).getString(KEY_PASSWORD, null)
    fun getOrganization(context: Context): String? = getSharedPrefs(context).getString(KEY_ORGANIZATION, null)

    /**
     * Only the login values and the organization lists are removed. Subscription tier, counts,
     * local machine and component sets and dark mode stay.
     */
    fun clear(context: Context) {
        getSharedPrefs(context).edit().apply {
            remove(KEY_EMAIL)
            remove(KEY_PASSWORD)
            remove(KEY_ORGANIZATION)
            remove(KEY_ORG_MACHINES)
            remove(KEY_ORG_COMPONENTS)
        }.apply()
    }

    fun isLoggedIn(context: Context): Boolean {
        // Needs all three values non-blank. saveLogin skips email and password on the unencrypted
        // fallback, so there a fresh login alone does not make this true.
        return !getEmail(context).isNullOrBlank() &&
               !getPassword(context).isNullOrBlank() &&
               !getOrganization(context).isNullOrBlank()
    }

    fun saveDarkMode(context: Context, isDark: Boolean) {
        // The key is a literal, not a constant, so getDarkMode must use the same string.
        getSharedPrefs(context).edit().putBoolean("dark_mode", isDark).apply()
    }

    fun getDarkMode(context: Context): Boolean {
        return getSharedPrefs(context).getBoolean("dark_mode", false)
    }
}
