/*
 * States of a task, from pending through loading to a completed, failed or cancelled end.
 */
package app.player.support

enum class TaskState {
    PENDING,
    LOADING,
    COMPLETED,
    FAILED,
    CANCELLED
}
