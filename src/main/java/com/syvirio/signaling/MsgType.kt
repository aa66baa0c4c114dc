/*
 * Gathers the signaling protocol's message type strings as compile-time constants in an object
 * with no state or methods, split into two blocks by a blank line.
 */
package com.syvirio.signaling

/** Message type values of the signaling protocol. */
object MsgType {
    const val HELLO = "Hello"
    const val JOIN = "JoinChannel"
    const val LEAVE = "LeaveChannel"
    const val SET_MUTE = "SetMute"
    const val REQUEST_TALK = "RequestTalk"
    const val OFFER = "Offer"
    const val ANSWER = "Answer"
    const val ICE = "IceCandidate"
    const val CHAT = "ChatMessage"
    const val SOS = "EmergencySos"
    const val LINK_STATE = "LinkState"
    const val ATTACHMENT = "Attachment"

    /**
     * Several constant names differ from their strings, such as JOIN holding JoinChannel, so
     * compare against the constant rather than its name.
     */
    const val WELCOME = "Welcome"
    const val ROSTER = "RosterUpdate"
    const val TALK_GRANTED = "TalkGranted"
    const val TALK_DENIED = "TalkDenied"
    const val TALK_RELEASED = "TalkReleased"
    const val ERROR = "Error"
}
