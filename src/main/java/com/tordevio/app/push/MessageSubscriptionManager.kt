/*
 * Stores the messaging registration token in a private SharedPreferences file under one fixed key,
 * so the token that MessagingService receives can be read back later. Both functions are on the
 * companion and need only a Context.
 */
package com.tordevio.app.push

import android.content.Context

class MessageSubscriptionManager {

    companion object {
        protected val PREFERENCES = "ELEOS_GCM_PREFERENCES"
        protected val REGISTRATION_ID = "GCM_REGISTRATION_ID"

        fun saveToken(context: Context, token: String?) {
            val settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val editor = settings.edit()
            // Putting a null token removes the key, so getToken then returns null.
            editor.putString(REGISTRATION_ID, token)
            editor.apply()
        }

        fun getToken(context: Context): String?  {
            val settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val token = settings.getString(REGISTRATION_ID, null)

            return token
        }
    }
}
