package top.evrarel.app

/**
 * The mic stays off unless the user wants it and no suppression, pending suppression or server
 * mute applies.
 */
fun resolveMicEnabledWhenUndeafened(
    micUserIntent: Boolean,
    micOperationallySuppressed: Boolean,
    micOperationalSuppressionPending: Boolean = false,
    serverMuted: Boolean = false,
): Boolean {
    return micUserIntent &&
        !micOperationallySuppressed &&
        !micOperationalSuppressionPending &&
        !serverMuted
}
