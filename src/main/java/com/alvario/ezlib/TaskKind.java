package com.alvario.ezlib;

/**
 * Kind of a task queued on TaskRunner.
 */
public enum TaskKind {
    OPEN
}
