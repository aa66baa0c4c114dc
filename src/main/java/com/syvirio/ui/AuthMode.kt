package com.syvirio.ui

/** 登入模式：正式帳號／邀請碼／訪客通行證／臨時訪客。 */
enum class AuthMode { ACCOUNT, INVITE, GUEST_PASS, GUEST }
