package com.syvirio.ui

/**
 * One home for the server's HTTP paths and JSON keys. The app's clients (com.syvirio.auth,
 * [ConfigProgramsService]) and the server replacement both read them from here.
 */
object NetworkContract {
    const val SIGNAL_PATH = "/signal"
    const val HEADER_AUTH = "Authorization"
    const val BEARER = "Bearer "

    /** Error text of any failed call. */
    const val KEY_ERROR = "error"

    object Setup {
        const val STATUS = "/api/setup/status"
        const val KEY_NEEDS_SETUP = "needs_setup"
        /** Loopback callers only. */
        const val ADMINS = "/api/setup/admins"
        const val KEY_ADMINS = "admins"
        /** Loopback callers only. */
        const val RESET = "/api/setup/reset"
        const val KEY_NEW_PASSWORD = "new_password"
    }

    object Bootstrap {
        const val PATH = "/api/setup/bootstrap"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_CALLSIGN = "callsign"
        const val KEY_ORG_NAME = "org_name"
        const val KEY_SEED_EMERGENCY = "seed_emergency_channel"
        const val KEY_OK = "ok"
        const val KEY_TOKEN = "directory_token"
        const val KEY_SCOPE = "directory_scope"
        /** Error code of a refused bootstrap, read by [friendlyBootstrapError]. */
        const val KEY_ERR = "error"
        const val ERR_WEAK_PASSWORD = "weak_password"
        const val ERR_MISSING_FIELDS = "missing_fields"
        const val ERR_ALREADY_SET_UP = "already_set_up"
        const val MIN_PASSWORD = 8
    }

    object Auth {
        const val LOGIN = "/api/auth/login"
        const val INVITE = "/api/auth/invite"
        const val GUEST_PASS = "/api/auth/guest-pass"
        const val GUEST = "/api/auth/guest"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_CALLSIGN = "callsign"
        const val KEY_CODE = "code"
    }

    object Me {
        const val CHANNELS = "/api/me/channels"
        const val STARS = "/api/me/stars"
        const val TAB_ALIASES = "/api/me/tab-aliases"
        const val JOIN = "/api/me/join"
        const val INVITE_SUFFIX = "/invite"
        const val KEY_CHANNELS = "channels"
        const val KEY_CHANNEL_ID = "channel_id"
        const val KEY_CHANNEL_IDS = "channel_ids"
        const val KEY_STARRED = "starred"
        const val KEY_NAME = "name"
        const val KEY_MODE = "mode"
        const val KEY_KEY = "key"
        const val KEY_ALIAS = "alias"
        const val KEY_CODE = "code"
    }

    /** POST <CLIPS>/<channel id> with a WAV body. */
    const val CLIPS = "/api/clips"
}
