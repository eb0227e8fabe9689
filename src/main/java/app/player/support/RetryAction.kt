/*
 * SourceHolder.nextAction's result: move to the next URL, or stop retrying.
 */
package app.player.support

enum class RetryAction {
    SWITCH_SOURCE,
    GIVE_UP
}
